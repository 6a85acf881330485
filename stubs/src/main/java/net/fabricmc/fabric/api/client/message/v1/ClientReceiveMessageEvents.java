// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(AllowGame.class);
    public static final Event<Game> GAME = new Event<>(Game.class);
    public interface AllowGame { boolean allowReceiveGameMessage(Component message, boolean overlay); }
    public interface Game { void onReceiveGameMessage(Component message, boolean overlay); }
}
