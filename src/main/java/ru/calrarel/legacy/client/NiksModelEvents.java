/*
 * Tracks per-player model animation clips announced in chat messages and hides those messages. A
 * listener on Fabric's game-message allow event, built by reflection, passes each message's text
 * to receive; its result decides whether the message is shown. receive validates a "<uuid> <clip>
 * <ticks>" line and stores the clip with its start time and length. active returns the running
 * clip, replacing a finished ultimate with an overload clip and dropping other finished clips.
 * Both methods synchronize on the class, which guards the shared map.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;

public final class NiksModelEvents implements ClientModInitializer {
    /**
     * start is a System.nanoTime reading and seconds the clip length.
     */
    record Event(String clip, long start, float seconds) {
    }

    static final Map<UUID, Event> events = new HashMap<>();
    /** Length of the overload clip that follows an expired ultimate. */
    static final float OVERLOAD_SECONDS = 2.4f;

    public static synchronized Event active(UUID player) {
        Event current = events.get(player);
        // Elapsed nanoseconds are compared with seconds × 1e9: a 40-tick clip lasts 2.0 s.
        if (current != null && System.nanoTime() - current.start > (long) (current.seconds * 1E09)) {
            if (current.clip.equals("ultimate")) {
                // The overload starts now rather than at the ultimate's end, and it replaces the
                // ultimate's entry.
                Event next = new Event("overload", System.nanoTime(), OVERLOAD_SECONDS);
                events.put(player, next);
                return next;
            }
            events.remove(player);
            return null;
        }
        return current;
    }

    static synchronized boolean receive(String text) {
        if (text.startsWith("[CALRAREL NIKS DAMAGE] ")) {
            // Damage lines report whether the text ends with "true" and are hidden from chat.
            HeritageAdmin.damageStatus(text.endsWith("true"));
            return false;
        }
        if (!text.startsWith("[CALRAREL MODEL] ")) return true;
        try {
            // The 16-character cut leaves the prefix's trailing space, which trim removes; fields
            // are then split on runs of spaces.
            String[] parts = text.substring(16).trim().split(" +");
            if (parts.length != 3) return false;
            if (!Set.of("attack", "cast", "ultimate", "step", "leap", "land",
                    "roar", "pillars", "overload").contains(parts[1])) return false;
            int ticks = Integer.parseInt(parts[2]);
            // Accepts 1..300 ticks, so at 20 ticks a second a clip lasts at most 15 s.
            if (ticks <= 0 || ticks > 300) return false;
            long now = System.nanoTime();
            // Expired entries are purged on every model message; an ultimate is kept for the overload's
            // length longer, so active() can still put its overload after it.
            events.entrySet().removeIf(entry -> now - entry.getValue().start > (long) ((entry.getValue().seconds
                + (entry.getValue().clip.equals("ultimate") ? OVERLOAD_SECONDS : 0)) * 1E09));
            // One entry per player, so a new message replaces that player's previous clip.
            events.put(UUID.fromString(parts[0]), new Event(parts[1], now, ticks / 20.0f));
        } catch (RuntimeException ignored) {
        }
        // A malformed model line, such as a bad UUID or number, is still hidden but records
        // nothing.
        return false;
    }

    @Override
    public void onInitializeClient() {
        try {
            // The chat filter is registered through reflection.
            Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents");
            Class<?> allowClass = Class.forName(eventsClass.getName() + "$AllowGame");
            Method getString = Class.forName("net.minecraft.network.chat.Component").getMethod("getString");
            Object listener = Proxy.newProxyInstance(allowClass.getClassLoader(), new Class<?>[]{allowClass},
                (proxy, method, args) -> {
                    // Object methods on the proxy get identity hashing and equality, and any other
                    // one, such as toString, returns a fixed label.
                    if (method.getDeclaringClass() == Object.class) switch (method.getName()) {
                        case "hashCode" -> {
                            return System.identityHashCode(proxy);
                        }
                        case "equals" -> {
                            return proxy == args[0];
                        }
                        default -> {
                            return "CALRAREL model animation filter";
                        }
                    }
                    // A call with no arguments allows the message.
                    return args == null || args.length == 0
                        || receive((String) getString.invoke(args[0]));
                });
            Object allowGame = eventsClass.getField("ALLOW_GAME").get(null);
            Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class)
                .invoke(allowGame, listener);
        } catch (Exception | LinkageError error) {
            System.err.println("[CALRAREL model] animation event registration: " + error);
        }
    }
}
