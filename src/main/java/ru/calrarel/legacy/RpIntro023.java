/*
 * Runs an operator-only cinematic. A command records where each participant stands and moves
 * everyone into a fixed scene dimension. A per-tick handler then drives the host down a timed
 * descent while the audience watches from seats, with displays, particles, sounds and client
 * messages keyed to the scene age. Return points are kept in the returns map and written to a
 * properties journal in the world folder before anyone moves. After a stop, an error or a restart,
 * each recorded player is sent back to their dimension, position, facing, game mode and gravity
 * flag. Static state is reset whenever a different server object appears, and all world changes
 * run as silenced commands.
 */
package ru.calrarel.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;

public final class RpIntro023 implements ModInitializer {
    static final String DIM = "calrarel_legacy:rp_intro";
    static final String SOUND = "calrarel_legacy:rp_intro_story";
    /**
     * Timeline in ticks: narration and the descent start at AUDIO_AT and last DESCENT ticks, so
     * the descent ends at tick 220. FLOOR is the stage floor's y level.
     */
    static final int DESCENT = 140, AUDIO_AT = 80, FLOOR = 63;
    static Object server; static Path journal; static boolean active;
    /**
     * While active, tick is the scene age. While idle it keeps counting and paces recovery retries
     * every 20 ticks.
     */
    static int tick, duration, narration; static UUID host;
    /**
     * An entry leaves only after its player is verified restored, so anything still here is
     * retried later.
     */
    static final Map<UUID, Return> returns = new LinkedHashMap<>();
    static final Map<UUID, Seat> seats = new LinkedHashMap<>();
    static final String FX_TAG = "calrarel_intro036_portal";

    record Return(String dim, double x, double y, double z, float yaw, float pitch, String mode, boolean gravity) {}
    record Seat(double x, double z) {}

    static Object call(Object target, String name, Object... args) throws Exception { return PartyUltimate.call(target, name, args); }
    static double n(Object target, String name) throws Exception { return ((Number) call(target, name)).doubleValue(); }
    static String dim(Object player) throws Exception { return HeritageRitual.dim(call(player, "level")); }
    /**
     * Refuses offline players and any name outside 1 to 16 letters, digits and underscores, so
     * only those characters are spliced into command text.
     */
    static String sel(UUID uuid) throws Exception {
        Object player = player(uuid);
        if (player == null) throw new IllegalStateException("Player offline");
        String name = PartyUltimate.name(player);
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalStateException("Invalid player name");
        return name;
    }
    static List<?> players() throws Exception { return (List<?>) call(call(server, "getPlayerList"), "getPlayers"); }
    static Object player(UUID id) throws Exception {
        for (Object item : players()) if (PartyUltimate.id(item).equals(id)) return item;
        return null;
    }
    static Object world(String id) throws Exception {
        for (Object level : (Iterable<?>) call(server, "getAllLevels")) if (HeritageRitual.dim(level).equals(id)) return level;
        return null;
    }
    /**
     * Commands run from the scene dimension's source with output suppressed. A missing dimension
     * throws and aborts the calling step.
     */
    static Object source(String id) throws Exception {
        Object level = world(id); if (level == null) throw new IllegalStateException("Missing dimension " + id);
        return call(call(call(server, "createCommandSourceStack"), "withLevel", level), "withSuppressedOutput");
    }
    static void cmd(String command) throws Exception {
        call(call(server, "getCommands"), "performPrefixedCommand", source(DIM), command);
    }
    static String xyz(double x, double y, double z) { return HeritageRitual.fmt(x, y, z); }
    /**
     * The source is fixed to the scene dimension, so "execute in" chooses the destination, which
     * lets the same helper send players home.
     */
    static void tp(UUID id, String d, double x, double y, double z, float yaw, float pitch) throws Exception {
        cmd("execute in " + d + " run tp " + sel(id) + " " + xyz(x, y, z) + " " + HeritageRitual.n(yaw) + " " + HeritageRitual.n(pitch));
    }
    static String mode(Object player) throws Exception {
        return ((Enum<?>) call(PartyUltimate.f(player, "gameMode"), "getGameModeForPlayer")).name().toLowerCase(Locale.ROOT);
    }
    /**
     * The value goes straight to setNoGravity, so passing true holds the player in the air.
     * Velocity is zeroed and the fall-distance reset is attempted; a failure of that reset is
     * ignored.
     */
    static void gravity(Object player, boolean value) throws Exception {
        call(player, "setNoGravity", value);
        call(player, "setDeltaMovement", HeritageRitual.vec(0, 0, 0));
        try { call(player, "resetFallDistance"); } catch (Exception ignored) {}
    }
    static Return capture(Object player) throws Exception {
        return new Return(dim(player), n(player, "getX"), n(player, "getY"), n(player, "getZ"),
                (float) n(player, "getYRot"), (float) n(player, "getXRot"), mode(player),
                (Boolean) call(player, "isNoGravity"));
    }

    /**
     * Rewrites the whole journal as one property per UUID holding eight space-separated fields in
     * Return order. Writing a temp sibling and moving it over the journal leaves the earlier
     * journal intact if the write fails.
     */
    static void save() throws Exception {
        Files.createDirectories(journal.getParent());
        Properties p = new Properties();
        for (Map.Entry<UUID, Return> e : returns.entrySet()) {
            Return r = e.getValue();
            p.setProperty(e.getKey().toString(), r.dim + " " + r.x + " " + r.y + " " + r.z + " "
                    + r.yaw + " " + r.pitch + " " + r.mode + " " + r.gravity);
        }
        Path temp = journal.resolveSibling("rp_intro.tmp");
        try (OutputStream out = Files.newOutputStream(temp)) { p.store(out, "CALRAREL RP intro return journal"); }
        try { Files.move(temp, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException atomicFailed) { Files.move(temp, journal, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Drops any running scene and rebuilds only the return points, so players stranded by an
     * earlier run are restored by update's idle retry. A record that does not split into exactly
     * eight fields aborts with IOException.
     */
    static void load(Object nextServer) throws Exception {
        server = nextServer; active = false; returns.clear(); seats.clear();
        Object root = Class.forName("net.minecraft.world.level.storage.LevelResource").getField("ROOT").get(null);
        journal = ((Path) call(nextServer, "getWorldPath", root)).resolve("calrarel_rp_intro/returns.properties");
        if (!Files.exists(journal)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(journal)) { p.load(in); }
        for (String key : p.stringPropertyNames()) {
            String[] r = p.getProperty(key).split(" ");
            if (r.length != 8) throw new IOException("Invalid return journal");
            returns.put(UUID.fromString(key), new Return(r[0], Double.parseDouble(r[1]),
                    Double.parseDouble(r[2]), Double.parseDouble(r[3]), Float.parseFloat(r[4]),
                    Float.parseFloat(r[5]), r[6], Boolean.parseBoolean(r[7])));
        }
    }

    /**
     * A missing resource, a bad number or a value outside 1..18000 all give 0. That disables
     * narration and leaves the scene at the 280-tick minimum.
     */
    static int audioTicks() {
        try (InputStream in = RpIntro023.class.getResourceAsStream("/assets/calrarel_legacy/rp_intro.properties")) {
            if (in == null) return 0; Properties p = new Properties(); p.load(in);
            int value = Integer.parseInt(p.getProperty("ticks", "0"));
            return value < 1 || value > 18000 ? 0 : value;
        } catch (Exception ignored) { return 0; }
    }

    // Smoothstep easing over the descent window.
    static double descent(int age) {
        // Age 70 gives 0.5, then 0.5*0.5*(3-1) = 0.5. Age 140 or more gives 1.
        double value = Math.max(0, Math.min(1, age / (double) DESCENT));
        return value * value * (3 - 2 * value);
    }
    static double motion(int age) { return descent(age - AUDIO_AT); }
    /**
     * The host falls from 103 to 64. At tick 150, motion is descent(70) = 0.5, so the height is
     * 103 - 19.5 = 83.5.
     */
    static double actorY(int age) { return 103 - 39 * motion(age); }
    /**
     * Integer scaling squeezes the full opening into the first 80 ticks. Age 40 maps to 40*140/80
     * = 70, giving a radius of 1 + 8*0.5 = 5.
     */
    static double aperture(int age) { return 1 + 8 * descent(Math.max(0, age) * DESCENT / AUDIO_AT); }
    /**
     * Rows of eleven seats 2.2 blocks apart: index 0 is (-11, 3), index 10 is (11, 3), and index
     * 11 starts the next row at (-11, 5.2).
     */
    static Seat seat(int index) { return new Seat((index % 11 - 5) * 2.2, 3 + (index / 11) * 2.2); }
    /**
     * Faces the landing column at x 0, z -19. For seat (0, 3) this is atan2(0, -22) = 180 degrees.
     */
    static float yaw(Seat seat) { return (float) Math.toDegrees(Math.atan2(seat.x, -19 - seat.z)); }
    /**
     * Aims one block above the host from a viewer height of 65.62. Seat (0, 3) at age 0 gets about
     * -60 degrees, from a rise of 38.38 over 22 blocks.
     */
    static float pitch(Seat seat, int age) {
        return (float) -Math.toDegrees(Math.atan2(actorY(age) + 1 - 65.62, Math.hypot(seat.x, seat.z + 19)));
    }
    /**
     * No narration gives 280 ticks, while 400 narration ticks give 80 + 400 + 60 = 540.
     */
    static int endAt(int actorTicks) { return Math.max(280, AUDIO_AT + actorTicks + 60); }

    /**
     * Each coloured pad is overlaid with barriers two blocks in from its edge, leaving a two-block
     * visible rim around a solid surface.
     */
    static void stage() throws Exception {
        cmd("forceload add -32 -48 31 31");
        cmd("fill -14 " + FLOOR + " -2 14 " + FLOOR + " 30 minecraft:dark_prismarine");
        cmd("fill -12 " + FLOOR + " 0 12 " + FLOOR + " 28 minecraft:barrier");
        cmd("fill -5 " + FLOOR + " -24 5 " + FLOOR + " -14 minecraft:polished_deepslate");
        cmd("fill -3 " + FLOOR + " -22 3 " + FLOOR + " -16 minecraft:barrier");
    }

    /**
     * Only the scale varies. Locale.ROOT keeps a dot as the decimal separator so the command
     * parses.
     */
    static String transform(double x, double y, double z) {
        return String.format(Locale.ROOT, "{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                + "scale:[%.3ff,%.3ff,%.3ff],right_rotation:[0f,0f,0f,1f]}", x, y, z);
    }

    static void display(String tag, String model, double x, double y, double z,
            double sx, double sy, double sz) throws Exception {
        // FX_TAG lets clearFx remove every display at once, and the second tag lets one display be
        // targeted later.
        cmd("summon minecraft:item_display " + xyz(x, y, z) + " {Tags:[\"" + FX_TAG + "\",\"" + tag + "\"],"
                + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:"
                + model + "\"}},item_display:\"none\",billboard:\"fixed\",brightness:{sky:15,block:15},"
                + "view_range:4f,width:64f,height:64f,transformation:" + transform(sx, sy, sz) + "}");
    }

    static void clearFx() throws Exception {
        cmd("kill @e[type=minecraft:item_display,tag=" + FX_TAG + "]");
    }

    static void stageFx() throws Exception {
        // Clearing first avoids duplicate displays when a scene restarts before the earlier
        // effects were removed.
        clearFx();
        display("intro036_audience", "seal_niks", 0, FLOOR + 1.05, 12, 26, 1, 26);
        display("intro036_landing", "seal_niks", 0, FLOOR + 1.05, -19, 12, 1, 12);
        display("intro036_sky", "heritage_rift_niks", 0, 101, -19, 1, 1, 1);
    }

    static void openFx() throws Exception {
        // Grows the sky display from scale 1 to 18 over 70 ticks, which roughly tracks the
        // aperture reaching 9 at tick 80.
        cmd("data merge entity @e[type=minecraft:item_display,tag=intro036_sky,limit=1] "
                + "{start_interpolation:0,interpolation_duration:70,transformation:" + transform(18, 18, 1) + "}");
    }

    /**
     * The host enters in creative at the top of the descent, others in spectator on their seat
     * facing it. seat may be null only for the host.
     */
    static void enter(Object player, UUID id, boolean heroView, Seat seat) throws Exception {
        try { call(player, "stopRiding"); } catch (Exception ignored) {}
        cmd("gamemode " + (heroView ? "creative" : "spectator") + " " + sel(id));
        tp(id, DIM, heroView ? 0 : seat.x, heroView ? 103 : FLOOR + 1, heroView ? -19 : seat.z,
                heroView ? 0 : yaw(seat), heroView ? 0 : pitch(seat, 0));
        // Throwing here keeps a failed move from being treated as entered.
        if (!DIM.equals(dim(player))) throw new IllegalStateException("Teleport failed: " + id);
        gravity(player, true);
    }

    static void sound(Object player, String sound) throws Exception {
        cmd("execute as " + sel(PartyUltimate.id(player)) + " at @s run playsound " + sound + " voice @s ~ ~ ~ 1 1 1");
    }

    static void stopSound(UUID id) throws Exception {
        cmd("stopsound " + sel(id) + " voice " + SOUND);
    }

    static void rifts(Object player, int age) {
        // Three groups of four numbers, the first being the sky rift's centre and current
        // aperture, followed by zero padding.
        String data = "0 101 -19 " + aperture(age) + " 0 64.1 12 -12 0 64.1 -19 -6 "
                + "0 0 0 0 ".repeat(6) + "0 0";
        SceneDirector.send(player, "[CALRAREL CINEMA] RIFTS99 " + data);
    }

    static void ring(double x, double y, double z, double radius, boolean vertical, int age) throws Exception {
        for (int i = 0; i < 24; i++) {
            // The ring turns 0.025 radians per scene tick. A vertical ring lies in the x-y plane
            // at fixed z, otherwise the ring lies in the x-z plane at fixed y.
            double angle = i * Math.PI * 2 / 24 + age * 0.025;
            String pos = vertical
                    ? xyz(x + radius * Math.cos(angle), y + radius * Math.sin(angle), z)
                    : xyz(x + radius * Math.cos(angle), y, z + radius * Math.sin(angle));
            cmd("particle minecraft:sculk_soul " + pos + " 0.12 0.12 0.12 0.01 1 force");
        }
    }

    /**
     * Called every tenth tick, so each ring moves 0.25 radians per call. The extra dust above the
     * host covers only the descent, ticks 80 to 220.
     */
    static void fx(int age) throws Exception {
        ring(0, FLOOR + 1.30, 12, 12, false, age);
        ring(0, FLOOR + 1.30, -19, 6, false, age);
        ring(0, 101, -19, aperture(age), true, age);
        cmd("particle minecraft:dust{color:[1.0,0.017,0.035],scale:1.1} 0 "
                + actorY(age) + " -19 0.8 1.2 0.8 0.015 22 force");
        if (age >= AUDIO_AT && age <= 220) {
            cmd("particle minecraft:dust{color:[1.0,0.017,0.035],scale:1.1} 0 "
                    + (actorY(age) + 3) + " -19 0.5 1.5 0.5 0.03 18 force");
        }
    }

    /**
     * A preview brings only the host; otherwise every online player comes. A return point already
     * held (a second start, or a player not yet returned) is kept, and every non-host entry gets a seat.
     */
    static void start(Object player, boolean previewOnly) throws Exception {
        // Narration length is read once here, so duration is fixed for the whole run.
        host = PartyUltimate.id(player); active = true; tick = 0; narration = audioTicks(); duration = endAt(narration);
        List<?> cast = previewOnly ? List.of(player) : players();
        for (Object item : cast) returns.putIfAbsent(PartyUltimate.id(item), capture(item));
        // Indices run over every held entry in insertion order, so leftovers from an unrecovered
        // earlier run also take seats.
        int index = 0; for (UUID id : returns.keySet()) if (!id.equals(host)) seats.put(id, seat(index++));
        // Saving before anyone moves means a crash during staging or teleporting still leaves the
        // return points on disk.
        save(); stage(); stageFx();
        for (Object item : cast) { UUID id = PartyUltimate.id(item); enter(item, id, id.equals(host), seats.get(id)); }
    }

    /**
     * True only if the player ends within 0.01 blocks per axis in the saved dimension and game
     * mode. Offline players or vanished dimensions give false and keep the entry.
     */
    static boolean restore(UUID id, Return saved) throws Exception {
        Object player = player(id);
        if (player == null || world(saved.dim) == null) return false;
        SceneDirector.send(player, "[CALRAREL CINEMA] RIFTS99 OFF");
        SceneDirector.send(player, "[CALRAREL CINEMA] END");
        stopSound(id);
        try { cmd("execute as " + sel(id) + " run spectate"); } catch (Exception ignored) {}
        tp(id, saved.dim, saved.x, saved.y, saved.z, saved.yaw, saved.pitch);
        if (!saved.dim.equals(dim(player)) || Math.abs(n(player, "getX") - saved.x) > .01
                || Math.abs(n(player, "getY") - saved.y) > .01
                || Math.abs(n(player, "getZ") - saved.z) > .01) return false;
        gravity(player, saved.gravity);
        cmd("gamemode " + saved.mode + " " + sel(id));
        return mode(player).equals(saved.mode);
    }

    static void recover() {
        // Loops over a copy because successes remove entries. The journal is rewritten after each
        // removal, and a failure is logged without stopping the others.
        for (Map.Entry<UUID, Return> entry : new ArrayList<>(returns.entrySet())) {
            try {
                if (restore(entry.getKey(), entry.getValue())) { returns.remove(entry.getKey()); save(); }
            } catch (Exception e) { System.err.println("[CALRAREL intro return] " + e); }
        }
    }

    static void finish() {
        // Players not restored stay in returns, and the idle branch of update keeps retrying them.
        active = false; recover(); seats.clear();
        try { clearFx(); cmd("forceload remove -32 -48 31 31"); }
        catch (Exception ignored) {}
    }

    static void update(Object nextServer) {
        try {
            if (server != nextServer) load(nextServer);
            if (!active) {
                // Every 20 idle ticks, pending returns are retried. Once none remain, the displays
                // and chunk loading are removed.
                if (++tick % 20 == 0 && !returns.isEmpty()) {
                    recover();
                    if (returns.isEmpty()) {
                        try { clearFx(); cmd("forceload remove -32 -48 31 31"); }
                        catch (Exception ignored) {}
                    }
                }
                return;
            }
            // Without its host the scene cannot continue, so it ends for everyone.
            if (player(host) == null) { finish(); return; }
            int age = tick++;
            for (Map.Entry<UUID, Return> entry : returns.entrySet()) {
                UUID id = entry.getKey(); Object player = player(id); if (player == null) continue;
                if (!DIM.equals(dim(player))) enter(player, id, id.equals(host), seats.get(id));
                // The host is pinned to the descent every tick. The audience is re-placed every
                // fourth tick with a pitch that follows the host's height.
                if (id.equals(host)) { tp(id, DIM, 0, actorY(age), -19, 0, 0); gravity(player, true); }
                else if (age % 4 == 0) {
                    Seat seat = seats.get(id); tp(id, DIM, seat.x, FLOOR + 1, seat.z,
                            yaw(seat), pitch(seat, age)); gravity(player, true);
                }
                if (age % 5 == 0) rifts(player, age);
                if (id.equals(host) && age == 40) {
                    SceneDirector.send(player, "[CALRAREL CINEMA] RITUAL_START 0 101 -19");
                }
                // From tick 40, every 20 ticks, the host is sent a target one block above its
                // current height.
                if (id.equals(host) && age >= 40 && age % 20 == 0) {
                    SceneDirector.send(player, "[CALRAREL CINEMA] RITUAL_TARGET 0 "
                            + (actorY(age) + 1) + " -19 18 180 0");
                }
                if (age == 0) sound(player, "calrarel_legacy:vir_open");
                // Narration plays only when audioTicks found a valid length.
                if (age == AUDIO_AT && narration > 0) sound(player, SOUND);
                if (age == 220) PartyUltimate.msg(player,
                        "\u00a74\u00a7l\u041a\u0420\u0410\u0421\u041d\u042b\u0419 \u0411\u0410\u0420\u041e\u041d "
                        + "\u00a77\u2014 \u0410\u043b\u044b\u0439 \u0440\u0435\u0437\u043e\u043d\u0430\u043d\u0441");
            }
            // These run once per tick, independent of how many players are in the cast.
            if (age == 1) openFx(); if (age % 10 == 0) fx(age);
            if (age >= duration) RpIntroCircle.complete();
        } catch (Exception e) {
            System.err.println("[CALRAREL intro] " + e); e.printStackTrace();
            // Ending an active scene on any error sends players home rather than leaving them
            // inside.
            if (active) finish();
        }
    }

    static boolean allowed(Object source) {
        // Non-player sources throw from getPlayerOrException and are refused.
        try { return NiksCombat016.owner(call(source, "getPlayerOrException")); }
        catch (Exception denied) { return false; }
    }

    static int action(Object context, String command) throws Exception {
        Object source = call(context, "getSource"), player = call(source, "getPlayerOrException");
        // The permission is checked again here, and state is rebound if the command comes from a
        // server not yet seen by the tick handler.
        if (!allowed(source)) return 0;
        Object nextServer = call(source, "getServer");
        if (server != nextServer) load(nextServer);
        try {
            switch (command) {
                case "start" -> RpIntroCircle.gather(player, false);
                case "preview" -> start(player, true);
                case "stop" -> finish();
                default -> PartyUltimate.msg(player, "\u00a7b\u0421\u0446\u0435\u043d\u0430: "
                        + (active ? "\u0438\u0434\u0451\u0442" : "\u043e\u0436\u0438\u0434\u0430\u0435\u0442")
                        + " | \u0430\u0443\u0434\u0438\u043e: " + audioTicks()
                        + " \u0442\u0438\u043a\u043e\u0432 | \u0432\u043e\u0437\u0432\u0440\u0430\u0442: "
                        + returns.size());
            }
            return 1;
        } catch (Exception e) { PartyUltimate.msg(player, "\u00a7c" + e.getMessage()); return 0; }
    }

    static void register(Object dispatcher) throws Exception {
        Object root = PartyUltimate.literal("archeonintro");
        call(root, "requires", (Predicate<Object>) RpIntro023::allowed);
        for (String name : List.of("start", "preview", "stop", "status")) {
            call(root, "then", PartyUltimate.handler(PartyUltimate.literal(name), c -> action(c, name)));
        }
        call(dispatcher, "register", root);
    }

    @Override public void onInitialize() {
        try {
            Class<?> type = Class.forName("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback");
            Object event = type.getField("EVENT").get(null);
            // The callback is a dynamic proxy. Object methods get identity hashCode and equals,
            // and a fixed label for anything else. register receives the dispatcher as its first
            // argument.
            Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) return switch (m.getName()) {
                    case "hashCode" -> System.identityHashCode(p); case "equals" -> p == a[0];
                    default -> "CALRAREL RP intro callback";
                };
                if (m.getName().equals("register")) register(a[0]); return null;
            });
            call(event, "register", listener);
            // The tick hook passes the event's first argument to update as the server. On server
            // stop, an active scene is finished so players are restored.
            NiksCombat016.event(Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents"),
                    "END_SERVER_TICK", "EndTick", (p, m, a) -> { update(a[0]); return null; });
            NiksCombat016.event(Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents"),
                    "SERVER_STOPPING", "ServerStopping", (p, m, a) -> { if (active) finish(); return null; });
        } catch (Exception e) { throw new IllegalStateException("CALRAREL RP intro registration", e); }
    }
}
