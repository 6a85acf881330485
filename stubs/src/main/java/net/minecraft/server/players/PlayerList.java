// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p; return null; }
}
