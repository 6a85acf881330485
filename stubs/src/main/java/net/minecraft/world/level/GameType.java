// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
