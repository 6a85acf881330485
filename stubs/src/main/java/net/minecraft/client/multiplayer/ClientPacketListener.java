// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The connection to the integrated server: commands run there as the local player. */
public class ClientPacketListener {
    private final MinecraftServer server; private final ServerPlayer player;
    public ClientPacketListener(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }
    public void sendCommand(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
    /** The commands the player may use, as the server sends them: only the nodes they can use, all the way down. */
    public CommandDispatcher<CommandSourceStack> getCommands() {
        CommandDispatcher<CommandSourceStack> out = new CommandDispatcher<>();
        copy(server.getCommands().getDispatcher().getRoot(), out.getRoot(), player.createCommandSourceStack());
        return out;
    }
    private static void copy(CommandNode<CommandSourceStack> from, CommandNode<CommandSourceStack> to, CommandSourceStack source) {
        for (CommandNode<CommandSourceStack> node : from.getChildren()) if (node.canUse(source)) {
            CommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(node.getName(), node.getCommand(), node::canUse);
            to.addChild(copy); copy(node, copy, source);
        }
    }
    public Collection<PlayerInfo> getOnlinePlayers() { List<PlayerInfo> out = new ArrayList<>(); for (ServerPlayer p : server.getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile())); return out; }
}
