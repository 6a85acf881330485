// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(EndTick.class);
    public interface EndTick { void onEndTick(Minecraft client); }
}
