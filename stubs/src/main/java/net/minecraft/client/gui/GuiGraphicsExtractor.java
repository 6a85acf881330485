// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Records what is drawn: text lines and fills, so the stand-in can print them. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>(); public final List<int[]> fills = new ArrayList<>(); public final List<String> images = new ArrayList<>();
    private final int width, height;
    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new int[]{x1, y1, x2, y2, color}); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    /**
     * Only the string is kept; position, color and shadow are ignored.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(text); }
    /**
     * Keeps only texture, position and size.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th) { images.add(texture + " at " + x + "," + y + " " + w + "x" + h); }
}
