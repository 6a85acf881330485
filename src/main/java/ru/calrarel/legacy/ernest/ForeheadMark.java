/*
 * The sweep count and the remembered server are static and start over when a different server
 * object is passed in or clear is called. Failures for a single level, or for the whole sweep, are
 * silently dropped.
 */
package ru.calrarel.legacy.ernest;

import java.lang.reflect.Method;

/**
 * Every 100 ticks, removes item displays tagged `calrarel_ernest_forehead63` from every level of
 * the server.
 */
public final class ForeheadMark {
    static Object last;
    static int ticks;

    /**
     * Matches by name and argument count only; an IllegalArgumentException from a type mismatch
     * moves on to the next candidate, public methods first, then those declared on the object's
     * own class.
     */
    static Object call(Object o, String n, Object... a) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(n) && m.getParameterCount() == a.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, a);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(n) && m.getParameterCount() == a.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, a);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(n);
    }

    public static void tick(Object runner, Object server) {
        // Identity comparison: a new server object restarts the count.
        if (server != last) {
            last = server;
            ticks = 0;
        }
        // Post-increment means the tick with counter 0 runs, so the first tick after a reset
        // sweeps, then every 100th.
        if (ticks++ % 100 != 0) return;
        try {
            for (Object level : (Iterable<?>) call(server, "getAllLevels")) {
                try {
                    // One source per level so the selector targets entities in that level.
                    Object src = call(runner, "source", level);
                    call(runner, "run", src, "kill @e[type=minecraft:item_display,tag=calrarel_ernest_forehead63]");
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void clear(Object runner) {
        last = null;
        ticks = 0;
    }
}
