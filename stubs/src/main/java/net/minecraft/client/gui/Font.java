// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** A fixed-width font: 6 pixels a character, 9 a line. */
public class Font {
    public final int lineHeight = 9;
    public int width(String text) { return text == null ? 0 : text.replaceAll("§.", "").length() * 6; }
    public int width(Component text) { return width(text.getString()); }
}
