// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** Every line this player was sent, for tests: chat as-is, action-bar lines prefixed "[actionbar] ". */
    public final List<String> received = new ArrayList<>();
    /** Where chat goes when this is the local player: the client's receive events. */
    public BiConsumer<Component, Boolean> client;
    private final int permission;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permission) { super(EntityTypes.PLAYER, level, profile); this.permission = permission; }

    @Override protected int getPermissionLevel() { return permission; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public void setGameMode(GameType type) { gameMode.changeGameModeForPlayer(type); }
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        // Unlike Minecraft, which sends the message to the client over the connection, this stub
        // records the text in received and then passes it to client or prints it to standard
        // output.
        received.add(overlay ? "[actionbar] " + message.getString() : message.getString());
        if (client != null) client.accept(message, overlay);
        else System.out.println((overlay ? "[actionbar " : "[chat ") + getScoreboardName() + "] " + message.getString());
    }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
}
