// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen. */
public class Gui {
    private final Minecraft minecraft; private Screen screen;
    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
    public Screen screen() { return screen; }
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        // Always 427 by 240; the game passes the scaled window size.
        if (next != null) next.init(minecraft, 427, 240);
    }
}
