// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = ""; private int maxLength = 32; private Component hint;
    public EditBox(Font font, int x, int y, int w, int h, Component message) { super(x, y, w, h, message); }
    public String getValue() { return value; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) value = value.substring(0, length); }
    public void setHint(Component hint) { this.hint = hint; }
}
