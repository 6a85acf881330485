// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui.screens.options.controls;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Options > Controls > Key Binds: one row per registered key mapping with its key. */
public class KeyBindsScreen extends Screen {
    public KeyBindsScreen(Screen parent, Options options) { super(Component.literal("Key Binds")); }
    @Override protected void init() {
        // Only mod mappings, with inert buttons; the game lists every key and rebinds one on
        // click.
        int y = 20; for (var k : KeyMappingHelper.MAPPINGS) { addRenderableWidget(Button.builder(Component.literal(k.getName() + ": " + k.getTranslatedKeyMessage().getString()), b -> {}).bounds(60, y, 300, 18).build()); y += 20; }
    }
}
