// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>(Command.class);
    public interface Command { void onSendCommandMessage(String command); }
}
