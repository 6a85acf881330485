// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
