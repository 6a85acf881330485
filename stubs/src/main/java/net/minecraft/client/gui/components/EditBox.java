// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = ""; private int maxLength = 32; private Component hint; private Consumer<String> responder;
    public EditBox(Font font, int x, int y, int w, int h, Component message) { super(x, y, w, h, message); }
    public String getValue() { return value; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; if (responder != null) responder.accept(value); }
    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) value = value.substring(0, length); }
    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
}
