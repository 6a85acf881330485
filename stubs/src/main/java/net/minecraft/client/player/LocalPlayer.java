// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The client's view of the local player: reads the integrated server's player. */
public class LocalPlayer {
    public final ServerPlayer server;
    public LocalPlayer(ServerPlayer server) { this.server = server; }
    public Component getName() { return server.getName(); }
    public UUID getUUID() { return server.getUUID(); }
    public GameProfile getGameProfile() { return server.getGameProfile(); }
    public double getX() { return server.getX(); }
    public double getY() { return server.getY(); }
    public double getZ() { return server.getZ(); }
    public Vec3 position() { return server.position(); }
    public Vec3 getEyePosition() { return server.getEyePosition(); }
    public Vec3 getEyePosition(float partial) { return server.getEyePosition(partial); }
    public float getYRot() { return server.getYRot(); }
    public float getXRot() { return server.getXRot(); }
    public boolean isAlive() { return server.isAlive(); }
    public void displayClientMessage(Component message, boolean actionBar) { server.displayClientMessage(message, actionBar); }
}
