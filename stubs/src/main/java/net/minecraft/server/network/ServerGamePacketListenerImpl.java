// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }
    /**
     * Moves the player at once, while Minecraft also sends a position packet and waits for the
     * client to confirm it.
     */
    public void teleport(double x, double y, double z, float yaw, float pitch) { player.snapTo(x, y, z, yaw, pitch); }
}
