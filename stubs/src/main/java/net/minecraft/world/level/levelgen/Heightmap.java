// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
