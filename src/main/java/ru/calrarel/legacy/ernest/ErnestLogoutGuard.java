/*
 * Queues a lethal penalty for a player who disconnects while they are the victim of a caster's
 * scene, keeps the queue in a text file, and carries it out once that player is online again. On
 * each tick, onServerTick loads the file on its first run, adds an offline victim's UUID to the
 * shared PENDING set and rewrites the file, then tries every pending entry. Game objects are
 * reached by reflection on method and field names. Any failure ends that tick's work and prints an
 * error, at most one every 15 seconds.
 */
package ru.calrarel.legacy.ernest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public final class ErnestLogoutGuard {
    /**
     * Relative path, so it resolves against the process working directory; the file holds one UUID
     * per line.
     */
    private static final Path FILE = Path.of("config", "calrarel", "ernest_logout_penalties.txt");
    /**
     * A set, so repeated disconnects of the same player queue only one death.
     */
    private static final Set<UUID> PENDING = new HashSet<>();
    private static boolean loaded;
    /**
     * Earliest System.currentTimeMillis value at which the next error may be printed.
     */
    private static long nextErrorLog;

    private ErnestLogoutGuard() {}

    public static void onServerTick(Object caster, Object server) {
        if (server == null) return;
        try {
            loadOnce();
            Object list = invokeNoArgs(server, "getPlayerList");
            if (list == null) return;
            Object scene = getField(caster, "scene");
            Object victim = scene == null ? null : getField(scene, "victim");
            if (victim != null && isServerPlayer(victim)) {
                UUID id = (UUID) invokeNoArgs(victim, "getUUID");
                // PENDING.add returns false for a UUID already queued, so the save and log run
                // once even though this check repeats every tick while the victim stays offline.
                if (id != null && getPlayer(list, id) == null && PENDING.add(id)) {
                    save();
                    System.out.println("[CALRAREL Ernest] Target disconnected during cast; death queued for " + id);
                }
            }
            // Pending entries are retried on every tick until each one succeeds.
            if (!PENDING.isEmpty()) applyPending(server, list);
        } catch (Throwable t) {
            // Throttles output: an error at 1000 ms prints and suppresses further errors until
            // 16000 ms.
            long now = System.currentTimeMillis();
            if (now >= nextErrorLog) {
                nextErrorLog = now + 15000L;
                System.err.println("[CALRAREL Ernest] logout guard: " + t);
            }
        }
    }

    private static boolean isServerPlayer(Object e) throws ClassNotFoundException { return Class.forName("net.minecraft.server.level.ServerPlayer").isInstance(e); }
    /**
     * A null result is treated as offline by both callers.
     */
    private static Object getPlayer(Object list, UUID id) throws Exception { return list.getClass().getMethod("getPlayer", UUID.class).invoke(list, id); }
    /**
     * getDeclaredField searches only the object's own runtime class, not superclasses, so the
     * field must be declared on that exact class.
     */
    private static Object getField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    /**
     * getMethod finds only public methods, inherited ones included.
     */
    private static Object invokeNoArgs(Object o, String name) throws Exception { return o.getClass().getMethod(name).invoke(o); }

    /**
     * An entry stays queued while its player is offline, has a name outside the pattern, or the
     * kill reports no effect; removal goes through the iterator so the set can change during the
     * loop, and the file is rewritten once afterwards.
     */
    private static void applyPending(Object server, Object list) throws Exception {
        boolean changed = false;
        for (Iterator<UUID> it = PENDING.iterator(); it.hasNext();) {
            UUID id = it.next();
            Object online = getPlayer(list, id);
            if (online == null) continue;
            Object profile = invokeNoArgs(online, "getGameProfile");
            String name = String.valueOf(invokeNoArgs(profile, "getName"));
            // The name is appended directly to command text, so only plain names of 1 to 16
            // letters, digits or underscores are allowed through.
            if (!name.matches("[a-zA-Z0-9_]{1,16}")) continue;
            if (killViaServerCommand(server, name)) {
                System.out.println("[CALRAREL Ernest] Applied queued ultimate death to " + name + " (" + id + ")");
                it.remove();
                changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Returns false only for a numeric result of 0 or less, leaving the entry queued for the next
     * tick; a null or non-numeric result counts as success.
     */
    private static boolean killViaServerCommand(Object server, String name) throws Exception {
        Object source = invokeNoArgs(server, "createCommandSourceStack");
        Object commands = invokeNoArgs(server, "getCommands");
        for (Method m : commands.getClass().getMethods()) {
            // The isInstance test on the first parameter picks an overload that accepts this
            // source object.
            if (m.getName().equals("performPrefixedCommand") && m.getParameterCount() == 2 && m.getParameterTypes()[1] == String.class && m.getParameterTypes()[0].isInstance(source)) {
                Object result = m.invoke(commands, source, "kill " + name);
                return !(result instanceof Number n) || n.intValue() > 0;
            }
        }
        // Reaching here aborts the whole tick through the caller's catch.
        throw new NoSuchMethodException("Commands.performPrefixedCommand(CommandSourceStack,String)");
    }

    /**
     * Lines that are not valid UUIDs are skipped; trim strips surrounding whitespace such as a
     * trailing carriage return.
     */
    private static void loadOnce() throws IOException {
        if (loaded) return;
        // Set before reading, so a failed read is not attempted again on later ticks.
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) try { PENDING.add(UUID.fromString(line.trim())); } catch (IllegalArgumentException ignored) {}
    }

    private static void save() throws IOException {
        Files.createDirectories(FILE.getParent());
        StringBuilder b = new StringBuilder();
        for (UUID id : PENDING) b.append(id).append('\n');
        // The whole set is rewritten and the old contents truncated, so removed entries disappear
        // from the file.
        Files.writeString(FILE, b.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
}
