// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
