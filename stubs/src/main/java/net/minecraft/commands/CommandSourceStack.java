// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with which permission level; output goes to the player or the console. */
public class CommandSourceStack {
    private final MinecraftServer server; private final ServerLevel level; private final Vec3 position; private final Entity entity; private final int permission; private final boolean silent;
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permission, boolean silent) {
        this.server = server; this.level = level; this.position = position; this.entity = entity; this.permission = permission; this.silent = silent;
    }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw new CommandSyntaxException("A player is required to run this command here"); }
    public Entity getEntityOrException() throws CommandSyntaxException { if (entity != null) return entity; throw new CommandSyntaxException("An entity is required to run this command here"); }
    public boolean hasPermission(int level) { return permission >= level; }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(server, l, position, entity, permission, silent); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(server, level, p, entity, permission, silent); }
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(server, level, position, e, permission, silent); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, level, position, entity, permission, true); }
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { if (!silent) send(message.get()); }
    public void sendFailure(Component message) { if (!silent) send(message); }
    public void sendSystemMessage(Component message) { send(message); }
    private void send(Component message) { if (entity instanceof ServerPlayer p) p.sendSystemMessage(message); else if (entity == null) System.out.println("[server] " + message.getString()); }
}
