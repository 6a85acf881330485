// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** The client's view of the local player's level. */
public class ClientLevel {
    public final ServerLevel server;
    public ClientLevel(ServerLevel server) { this.server = server; }
    public List<ServerPlayer> players() { return server.players(); }
    public ServerPlayer getPlayerByUUID(UUID id) { for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p; return null; }
    public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }
}
