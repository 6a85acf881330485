// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;
    public GameType getGameModeForPlayer() { return mode; }
    /**
     * Only the stored mode changes here, while Minecraft also updates the player's abilities and
     * tells clients.
     */
    public boolean changeGameModeForPlayer(GameType type) { boolean changed = mode != type; mode = type; return changed; }
}
