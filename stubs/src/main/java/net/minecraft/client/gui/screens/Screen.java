// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    public int width = 427, height = 240; protected Font font; protected Minecraft minecraft; private final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>(); private AbstractWidget focused;
    protected Screen(Component title) { this.title = title; }
    /** Called by the gui when the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) { this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height; rebuildWidgets(); }
    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    protected void clearWidgets() { widgets.clear(); }
    public List<AbstractWidget> children() { return widgets; }
    protected void setInitialFocus(AbstractWidget widget) { focused = widget; }
    public Component getTitle() { return title; }
    public boolean isPauseScreen() { return true; }
    public void onClose() { Minecraft.getInstance().setScreen(null); }
    public void removed() {}
    public void tick() {}
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Records only visible widgets' labels, with no background or widget graphics.
        for (AbstractWidget w : widgets) if (w.visible) graphics.text(font, w.getMessage(), w.getX(), w.getY(), -1, false);
    }
}
