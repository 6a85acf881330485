// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }
    private final OnPress onPress;
    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) { super(x, y, w, h, message); this.onPress = onPress; }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    /**
     * Checks active here; Minecraft's onPress skips that check, leaving it to AbstractWidget's
     * click handling.
     */
    public void onPress() { if (active) onPress.onPress(this); }
    public static class Builder {
        private final Component message; private final OnPress onPress; private int x, y, w = 150, h = 20;
        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }
        public Button build() { return new Button(x, y, w, h, message, onPress); }
    }
}
