// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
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
    /** The commands the player may use, as the server sends them. */
    public CommandDispatcher<CommandSourceStack> getCommands() {
        CommandDispatcher<CommandSourceStack> out = new CommandDispatcher<>(); CommandSourceStack source = player.createCommandSourceStack();
        for (CommandNode<CommandSourceStack> node : server.getCommands().getDispatcher().getRoot().getChildren()) if (node.canUse(source)) out.getRoot().addChild(node);
        return out;
    }
    public Collection<PlayerInfo> getOnlinePlayers() { List<PlayerInfo> out = new ArrayList<>(); for (ServerPlayer p : server.getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile())); return out; }
}
