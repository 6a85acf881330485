/*
 * Supplies the skill rows of the ability panel and draws 64×64 hero ability textures from the
 * calrarel_legacy namespace onto a GuiGraphicsExtractor, with a filled backing rectangle behind
 * each icon.
 */
package ru.calrarel.legacy.client;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class AbilityIcons
{
    /**
     * Accepted hero keys, each used verbatim as the texture folder name, so a key outside this set
     * never builds a path.
     */
    private static final Set<String> HEROES = Set.of("niks", "vir", "ernest", "ivan", "azrail", "uriel", "bard", "mira");

    /**
     * A skill row of the ability panel: a plain button with the label; hero and ability are not
     * used, so the row has no icon.
     */
    static void button(Object owner, String label, int x, int y, int width, int height, Runnable action, String hero, int ability) throws Exception
    {
        AbilityPanel.button(owner, label, x, y, width, height, action);
    }

    /**
     * Draws nothing for another graphics type, an unknown or null hero, or an ability outside 0–4.
     * Texture files are numbered from 1.
     */
    static void draw(Object graphics, String hero, int ability, int x, int y, int size, int color)
    {
        if (!(graphics instanceof GuiGraphicsExtractor g) || hero == null || !HEROES.contains(hero) || ability < 0 || ability >= 5)
        {
            return;
        }
        // Ability 4 gets an icon 7 smaller and a background that stops 10 short of the bottom. The
        // 64×64 texture is scaled to iconSize.
        int iconSize = ability == 4 ? size - 11 : size - 4;
        if (iconSize <= 0)
        {
            return;
        }
        // For hero "vir" and ability 0 this resolves to
        // calrarel_legacy:textures/gui/abilities/vir/1.png.
        Identifier texture = Identifier.fromNamespaceAndPath("calrarel_legacy", "textures/gui/abilities/" + hero + "/" + (ability + 1) + ".png");
        g.fill(x + 1, y + 1, x + size - 1, ability == 4 ? y + size - 10 : y + size - 1, -15266541);
        // Centres the icon horizontally: with size 24 and ability 0, iconSize is 20 and iconX is
        // x+2; with ability 4, iconSize is 13 and iconX is x+5.
        int iconX = x + (size - iconSize) / 2;
        int iconY = y + (ability == 4 ? 1 : 2);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, 64, 64, 64, 64);
    }
}
