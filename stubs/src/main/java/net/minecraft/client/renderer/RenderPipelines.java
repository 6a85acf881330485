// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines { public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured"); }
