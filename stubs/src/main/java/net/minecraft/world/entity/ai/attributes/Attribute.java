// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {}
