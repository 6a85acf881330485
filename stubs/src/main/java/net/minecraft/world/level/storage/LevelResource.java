// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
