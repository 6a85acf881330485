/*
 * Runs a Fabric server mod that gives one bound player, the owner, a rage meter and a long
 * scripted execution move. All game and Fabric APIs are reached by reflection, through the call
 * helper and through proxies for listener and command interfaces. The mod persists its state to a
 * properties file. Damage events build marks against a single target. The cast command validates
 * that target and creates a Scene. The server tick then steps the Scene frame by frame, emitting
 * vanilla commands until cleanup discards it. The shared fields owner, target, server, scene and
 * rage link these paths, and server is only known after the first tick.
 */
package ru.calrarel.legacy.ernest;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;

import ru.calrarel.legacy.HeroFx;
import ru.calrarel.legacy.PartyUltimate;
import ru.calrarel.legacy.QuietCommands;
import ru.calrarel.legacy.RhythmAudio;
import ru.calrarel.legacy.ShootingAudio;
import ru.calrarel.legacy.PartyExtras;

/**
 * Mod entry point. A single static instance is kept so that the static boostFinale hook can reach
 * the live state.
 */
public final class Ernest implements ModInitializer {
    /**
     * Relative to the server working directory, the file holds owner, cooldown and blocked as
     * string properties.
     */
    private static final Path CONFIG = Path.of("config", "calrarel-legacy-ernest.properties");
    /**
     * Fabric holder class whose AfterDamage and AfterDeath nested interfaces are proxied in
     * onInitialize.
     */
    private static final String EVENTS = "net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents";
    /**
     * Assigned in onInitialize and read by boostFinale; it stays null if the loader never
     * initialised this class.
     */
    private static Ernest instance;
    /**
     * Holds marks, the marked target UUID and the blocked and cooldown timestamps, in epoch
     * milliseconds as shown by the seconds(... - now) uses.
     */
    private final Rage rage = new Rage();
    /**
     * Live finale blasts; tickBlasts removes them when they expire and clearBlasts removes them
     * all at shutdown.
     */
    private final List<Blast> blasts = new ArrayList<>();
    /**
     * owner is the persisted player UUID. target is the live entity last marked, checked against
     * rage.target before a cast. server is refreshed every tick. scene is non-null only while a
     * cast is running.
     */
    private UUID owner; private Object target; private Object server; private Scene scene;
    /**
     * damageReady gates damage handling and cast. nextError is the earliest time at which guard
     * may log again.
     */
    private boolean damageReady; private long nextError;

    /**
     * Registers every listener by reflection. Any failure is caught so that the mod degrades
     * instead of crashing the loader.
     */
    @Override public void onInitialize() {
        instance = this;
        try {
            // load runs before any listener exists, so persisted cooldown and blocked values are
            // in place before the first event arrives.
            load(); PartyUltimate.rememberErnest(this);
            // damageReady becomes true only after AFTER_DAMAGE registers. If a later registration
            // throws, the catch resets it, which disables both damage handling and cast.
            event(EVENTS, "AFTER_DAMAGE", "AfterDamage", args -> guard(() -> damage(args))); damageReady = true;
            event(EVENTS, "AFTER_DEATH", "AfterDeath", args -> guard(() -> death(args[0])));
            event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents", "END_SERVER_TICK", "EndTick", args -> guard(() -> tick(args[0])));
            // Shutdown order matters: the forehead mark and the scene are cleared while server is
            // still set, so their kill and teleport commands can run. Blasts are removed, the
            // state is saved, and then references are dropped.
            event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STOPPING", "ServerStopping", args -> guard(() -> { ForeheadMark.clear(this); cleanup(); clearBlasts(); save(); server = null; rage.clear(); target = null; }));
            // Uses the interface itself, with no nested name, because CommandRegistrationCallback
            // is its own listener type.
            event("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback", "EVENT", null, args -> guard(() -> commands(args[0])));
            System.out.println("[CALRAREL Ernest] damage and command listeners registered");
        } catch (Exception | LinkageError error) { damageReady = false; System.err.println("[CALRAREL Ernest] Initialization failed: " + error); }
    }

    /**
     * guard swallows every Exception and LinkageError from event work, so one bad event does not
     * propagate into Fabric's dispatch.
     */
    interface Action { void run() throws Exception; } private void guard(Action action) {
        // Rate limit: after a logged error, further errors within 5000 ms are dropped silently
        // rather than flooding the log.
        try { action.run(); } catch (Exception | LinkageError error) { if (System.currentTimeMillis() > nextError) { nextError = System.currentTimeMillis() + 5000L; System.err.println("[CALRAREL Ernest] " + error); error.printStackTrace(); } }
    }

    /**
     * Resolves the event field on the owner class and builds a proxy for the listener interface.
     * It then invokes Event.register reflectively, so no compile-time link to Fabric's event
     * classes is needed.
     */
    private static void event(String owner, String field, String nestedName, Consumer<Object[]> handler) throws Exception {
        Class<?> eventOwner = Class.forName(owner); Class<?> type = nestedName == null ? eventOwner : Class.forName(owner + "$" + nestedName);
        // The proxy answers Object methods itself. Every other method call forwards its argument
        // array to the handler and returns null, which suits these void listener interfaces.
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> { if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args); handler.accept(args); return null; });
        // getField(field).get(null) reads a static field, so field must name a public static event
        // on the owner class.
        Object event = eventOwner.getField(field).get(null); Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(event, listener);
    }

    /**
     * Gives proxies identity-based equals and hashCode, so registries that hash or compare
     * listeners behave consistently.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) { return switch (method.getName()) { case "hashCode" -> System.identityHashCode(proxy); case "equals" -> proxy == args[0]; case "toString" -> "CALRAREL Ernest listener"; default -> null; }; }

    /**
     * Maps int, long, double, float and boolean to their wrapper classes, so that isInstance can
     * test boxed arguments against primitive parameters. For example, a Double argument matches a
     * double parameter.
     */
    private static Class<?> wrap(Class<?> type) { if (!type.isPrimitive()) return type; return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class : type == float.class ? Float.class : type == boolean.class ? Boolean.class : type; }

    /**
     * Calls the first public method with a matching name and arity whose parameter types accept
     * every non-null argument. A null argument matches any parameter type.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue; Class<?>[] types = method.getParameterTypes(); boolean ok = true;
            // Overloads are tried in getMethods order. When two overloads share an arity and both
            // accept the arguments, whichever appears first wins.
            for (int i = 0; i < types.length; i++) if (args[i] != null && !wrap(types[i]).isInstance(args[i])) { ok = false; break; }
            // An IllegalAccessException moves on to the next candidate. Exceptions thrown by the
            // target are unwrapped from InvocationTargetException and rethrown with their original
            // type, so callers see the real cause.
            if (ok) { try { return method.invoke(target, args); } catch (IllegalAccessException ignored) { } catch (InvocationTargetException error) { Throwable cause = error.getCause(); if (cause instanceof Exception exception) throw exception; if (cause instanceof Error fatal) throw fatal; throw error; }
            }
        }
        // Reached when no candidate matched or every candidate was inaccessible. The message names
        // the class, the method and the argument count.
        throw new NoSuchMethodException(target.getClass() + "." + name + "/" + args.length);
    }

    /**
     * Creates a brigadier literal builder through the game's Commands.literal factory.
     */
    private static Object literal(String name) throws Exception { return Class.forName("net.minecraft.commands.Commands").getMethod("literal", String.class).invoke(null, name); }
    interface Cmd { int run(Object context) throws Exception; }
    /**
     * Attaches a literal child under parent whose executor is a Command proxy. Each handler
     * receives the command source, not the CommandContext.
     */
    private static Object node(Object parent, String name, Cmd command) throws Exception {
        // Handler failures are logged and reported to the sending player, and the command returns
        // 0. The inner catch covers senders that are not players.
        Object self = literal(name); Class<?> type = Class.forName("com.mojang.brigadier.Command"); Object executor = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> { if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args); Object source = call(args[0], "getSource"); try { return command.run(source); } catch (Exception | LinkageError error) { System.err.println("[CALRAREL Ernest] Command: " + error); error.printStackTrace(); try { say(call(source, "getPlayerOrException"), "§cКара Божья: ошибка API, смотри latest.log."); } catch (Exception ignored) { } return 0; } }); call(self, "executes", executor); call(parent, "then", self); return self;
    }

    /**
     * Builds the legacyernest command tree with five subcommands, then registers the root literal
     * with the dispatcher.
     */
    private void commands(Object dispatcher) throws Exception {
        Object root = literal("legacyernest");
        // bind reuses the permission check of the dispatcher's gamemode node instead of declaring
        // its own requirement. It clears any running scene, resets rage, timers and target, then
        // persists the new owner.
        node(root, "bind", context -> { Object mode = call(call(dispatcher, "getRoot"), "getChild", "gamemode"); if (mode == null || !(boolean) call(mode, "canUse", context)) return 0; Object player = call(context, "getPlayerOrException"); cleanup(); owner = id(player); rage.clear(); rage.blocked = 0; rage.cooldown = 0; target = null; save(); return say(player, "§cЭрнест назначен: " + owner); });
        // rage.expire runs first so the reported mark count matches what a cast would see.
        // Negative remaining times display as 0.
        node(root, "status", context -> { Object player = call(context, "getPlayerOrException"); if (!isOwner(player)) return say(player, "Ты не Эрнест."); long now = System.currentTimeMillis(); rage.expire(now); return say(player, "§cКара Божья · Ярость " + rage.marks + "/5 · сбитый прицел " + seconds(rage.blocked - now) + " с · откат " + seconds(rage.cooldown - now) + " с"); });
        node(root, "cast", context -> cast(call(context, "getPlayerOrException")));
        // Plays the bell at the owner only, as a standalone test of the sound the verdict uses.
        node(root, "bell", context -> { Object player = call(context, "getPlayerOrException"); if (!isOwner(player)) return say(player, "Ты не Эрнест."); run(source(call(player, "level")), "execute as " + id(player) + " at @s run playsound minecraft:block.bell.use master @s ~ ~ ~ 4 0.72 1"); return say(player, "§cТест колокола приговора."); });
        node(root, "cancel", context -> { Object player = call(context, "getPlayerOrException"); if (!isOwner(player)) return say(player, "Ты не Эрнест."); cleanup(); return say(player, "Приговор отменён."); });
        // Subcommands were attached with node before registration, so the whole tree is registered
        // in one call.
        call(dispatcher, "register", root);
    }

    /**
     * Rounds milliseconds up to whole seconds and clamps at zero. For example, 1500 gives
     * (1500+999)/1000 = 2, and -300 gives 699/1000 = 0.
     */
    private static long seconds(long milliseconds) { return Math.max(0, (milliseconds + 999) / 1000); }
    private static UUID id(Object entity) throws Exception { return (UUID) call(entity, "getUUID"); }
    /**
     * Returns false whenever no owner is bound, so every owner-only path stays inert until bind is
     * used.
     */
    private boolean isOwner(Object entity) throws Exception { return entity != null && owner != null && owner.equals(id(entity)); }
    /**
     * An entity counts as alive only if isAlive holds and it is not removed. A null entity returns
     * false.
     */
    private static boolean alive(Object entity) throws Exception { return entity != null && (boolean) call(entity, "isAlive") && !(boolean) call(entity, "isRemoved"); }
    private static boolean player(Object entity) throws Exception { return entity != null && Class.forName("net.minecraft.server.level.ServerPlayer").isInstance(entity); }
    /**
     * Returns 1 so that command handlers can return say(...) as their success result.
     */
    private static int say(Object player, String text) throws Exception { Object component = Class.forName("net.minecraft.network.chat.Component").getMethod("literal", String.class).invoke(null, text); call(player, "sendSystemMessage", component); return 1; }

    /**
     * The Fabric AfterDamage arguments are entity, source, base damage, damage taken and blocked.
     */
    private void damage(Object[] args) throws Exception {
        // Ignores zero damage, blocked hits, damage with no causing entity, and self-inflicted
        // damage, which is compared by UUID.
        if (owner == null || !damageReady || args.length < 5 || ((Number) args[3]).floatValue() <= 0F || (boolean) args[4]) return; Object victim = args[0]; Object attacker = call(args[1], "getEntity"); if (attacker == null || id(attacker).equals(id(victim))) return; long now = System.currentTimeMillis();
        // When the owner is hit, rage.hurt receives whether the attacker was a player, and the
        // marked target is dropped. A scene that has not reached its execution stage is cancelled
        // by the hit.
        if (isOwner(victim)) { rage.hurt(player(attacker), now); target = null; save(); if (scene != null && !scene.executing) { cleanup(); say(victim, "§cПриговор сорван попаданием."); } say(victim, "§cПрицел сбит: " + seconds(rage.blocked - now) + " с."); return; }
        // Marks accrue only while no scene runs and the current time has passed rage.blocked. The
        // hit entity becomes the live target that cast later checks against rage.target.
        if (isOwner(attacker) && scene == null && alive(victim) && now >= rage.blocked) { rage.hit(id(victim), now); target = victim; say(attacker, "§cЯрость: " + rage.marks + "/5" + (rage.ready(now) ? " · КАРА БОЖЬЯ ГОТОВА" : "")); }
    }

    /**
     * Rage resets when the owner dies or when the entity whose UUID rage marked dies.
     */
    private void death(Object entity) throws Exception { if (isOwner(entity) || (rage.target != null && rage.target.equals(id(entity)))) { rage.clear(); target = null; } }

    /**
     * A missing file leaves all defaults. An empty owner property leaves owner null, and missing
     * timers parse from "0".
     */
    private void load() throws Exception {
        if (!Files.exists(CONFIG)) return; Properties p = new Properties(); try (InputStream in = Files.newInputStream(CONFIG)) { p.load(in); }
        // A malformed UUID or number throws, which aborts onInitialize's registration through its
        // catch.
        String value = p.getProperty("owner", ""); if (!value.isEmpty()) owner = UUID.fromString(value); rage.cooldown = Long.parseLong(p.getProperty("cooldown", "0")); rage.blocked = Long.parseLong(p.getProperty("blocked", "0"));
    }

    /**
     * The whole file is rewritten on every save. A null owner is stored as an empty string, which
     * load reads back as unbound.
     */
    private void save() throws Exception { Files.createDirectories(CONFIG.getParent()); Properties p = new Properties(); p.setProperty("owner", owner == null ? "" : owner.toString()); p.setProperty("cooldown", Long.toString(rage.cooldown)); p.setProperty("blocked", Long.toString(rage.blocked)); try (OutputStream out = Files.newOutputStream(CONFIG)) { p.store(out, "CALRAREL Ernest"); } }

    // dist returns the squared distance
    record P(double x, double y, double z) { P add(double px, double py, double pz) { return new P(x + px, y + py, z + pz); } double dist(P o) { return Math.pow(x - o.x, 2) + Math.pow(y - o.y, 2) + Math.pow(z - o.z, 2); } }
    /**
     * Reads Vec3 coordinates reflectively into a P.
     */
    private static P pos(Object entity) throws Exception { Object p = call(entity, "position"); return new P(((Number) call(p, "x")).doubleValue(), ((Number) call(p, "y")).doubleValue(), ((Number) call(p, "z")).doubleValue()); }
    /**
     * Translates the entity's bounding box by the offset to destination and asks the level whether
     * that box is free of collisions, without moving the entity.
     */
    private static boolean safe(Object entity, Object level, P destination) throws Exception { P from = pos(entity); Object box = call(call(entity, "getBoundingBox"), "move", destination.x - from.x, destination.y - from.y, destination.z - from.z); return (boolean) call(level, "noCollision", entity, box); }

    /**
     * Uses the server's command source retargeted to the given level, with output suppressed so
     * that issued commands do not echo to chat.
     */
    private Object source(Object level) throws Exception { return call(call(call(server, "createCommandSourceStack"), "withLevel", level), "withSuppressedOutput"); }
    /**
     * Every scene and blast command passes through these helpers, and then runs prefixed through
     * the server command dispatcher.
     */
    private void run(Object source, String command) throws Exception { command = ShootingAudio.command(PartyExtras.quiet(command)); call(call(server, "getCommands"), "performPrefixedCommand", QuietCommands.source(source), command); }

    /**
     * Checks are ordered: ownership, then that events and the server are available, then no
     * running scene, ready rage, a valid target, range, sight, a dismounted target and headroom.
     */
    private int cast(Object player) throws Exception {
        // Runs before the ownership check, so it is invoked for any player who uses cast.
        PartyExtras.prepareErnest(this, player);
        long now = System.currentTimeMillis(); if (!isOwner(player)) return say(player, "Ты не Эрнест.");
        if (damageReady && server != null) {
            if (scene != null) return say(player, "Приговор уже исполняется."); if (!rage.ready(now)) return say(player, "§cНужно 5 отметок. /legacyernest status");
            // The live target must still be alive and still be the UUID rage marked. Otherwise
            // rage and target are reset.
            if (!alive(target) || !id(target).equals(rage.target)) { rage.clear(); target = null; return say(player, "Цель потеряна."); }
            // 324 is the squared 18-block range
            Object level = call(player, "level"); P ground = pos(target); if (call(target, "level") != level || pos(player).dist(ground) > 324.0 || !(boolean) call(player, "hasLineOfSight", target)) return say(player, "Цель должна быть видна в пределах 18 блоков."); if ((boolean) call(target, "isPassenger") || (boolean) call(target, "isVehicle")) return say(player, "Цель должна спешиться.");
            // Probes positions 1 to 6 blocks straight up, because the tick loop lifts the victim
            // along that column. scene, cooldown and save are set only after every probe passes.
            for (int i = 1; i <= 6; i++) if (!safe(target, level, ground.add(0, i, 0))) return say(player, "Для приговора нужно 6 свободных блоков над целью."); scene = new Scene(player, target, level, ground, source(level)); rage.cast(now); rage.cooldown = now + 17_000; target = null; save(); say(player, "§4§lКАРА БОЖЬЯ §r§c· Приговор вынесен"); return 1;
        }
        return say(player, "Боевые события недоступны.");
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so command text parses under any server
     * locale. For example, 1.5 becomes "1.5000".
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%.4f", value); }
    private static String xyz(P p) { return fmt(p.x) + " " + fmt(p.y) + " " + fmt(p.z); }
    private static String fmtFloat(double value) { return fmt(value) + "f"; }
    /**
     * Builds a display transformation NBT in which left_rotation is an axis-angle turn about the z
     * axis.
     */
    private static String transform(P scale, double angle) { return "{translation:[0f,0f,0f],scale:[" + fmtFloat(scale.x) + "," + fmtFloat(scale.y) + "," + fmtFloat(scale.z) + "],left_rotation:{angle:" + fmtFloat(angle) + ",axis:[0f,0f,1f]},right_rotation:[0f,0f,0f,1f]}"; }

    /**
     * Each piece gets the scene tag plus a unique tag that is its index in scene.pieces, so it can
     * be addressed alone or killed with the whole scene.
     */
    private Piece piece(Scene scene, P ground, double sx, double sy, double sz, String block, boolean scythe, int side, double angle, double lift) throws Exception {
        String tag = scene.tag + "_" + scene.pieces.size(); Piece piece = new Piece(tag, ground, sx, sy, sz, block, scythe, side, angle); scene.pieces.add(piece);
        // spawned above the ground position; descends later via teleport interpolation
        P spawn = ground.add(0, lift, 0);
        // teleport_duration:40 makes later tp commands glide over 40 ticks, which is how lifted
        // pieces descend at tick 60.
        run(scene.source, "summon minecraft:block_display " + xyz(spawn) + " {Tags:[\"" + scene.tag + "\",\"" + tag + "\"],block_state:{Name:\"minecraft:" + block + "\"},brightness:{sky:15,block:15},view_range:3f,teleport_duration:40,width:24f,height:40f,shadow_radius:0f,transformation:" + transform(new P(sx, sy, sz), angle) + "}");
        return piece;
    }

    /**
     * Per-cast state. It lives from cast until cleanup and is advanced once per server tick.
     */
    final class Scene {
        /**
         * t counts ticks since the cast. executing flips at tick 220 and changes how aborts and
         * cleanup treat the victim. verdictKilled records whether the victim died.
         */
        final Object caster, victim, level, source; final P center; final Body victimBody; final String tag = "al_ernest_" + UUID.randomUUID().toString().replace("-", ""); final List<Piece> pieces = new ArrayList<>(); final List<Blade> blades = new ArrayList<>(); int t; boolean executing; boolean verdictKilled;
        Scene(Object caster, Object victim, Object level, P center, Object source) { this.caster = caster; this.victim = victim; this.level = level; this.center = center; this.source = source; victimBody = body(victim); }
    }
    record Piece(String tag, P ground, double sx, double sy, double sz, String block, boolean scythe, int side, double angle) { }
    record Blade(Piece piece, int index) { }
    /**
     * Victim proportions and a block palette, chosen once when the scene is built.
     */
    record Body(double h, double w, String skin, String torso, String legs, String kind) { }
    /**
     * until is an epoch-millisecond deadline checked by tickBlasts.
     */
    record Blast(Object source, String tag, long until) { }

    /**
     * Falls back to 1.9 by 0.6 when the size calls fail, then clamps height to 0.5–5 and width to
     * 0.35–4. Name checks run in order, so a class named WitherSkeleton matches "skeleton" before
     * "wither".
     */
    private static Body body(Object entity) { String name = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT); double h = 1.9, w = .6; try { h = ((Number) call(entity, "getBbHeight")).doubleValue(); w = ((Number) call(entity, "getBbWidth")).doubleValue(); } catch (Exception ignored) { } h = Math.max(.5, Math.min(5.0, h)); w = Math.max(.35, Math.min(4.0, w)); if (name.contains("zombie") || name.contains("husk")) return new Body(h, w, "green_terracotta", "cyan_terracotta", "blue_terracotta", "humanoid"); if (name.contains("skeleton")) return new Body(h, w, "bone_block", "smooth_quartz", "bone_block", "humanoid"); if (name.contains("creeper")) return new Body(h, w, "green_concrete", "lime_terracotta", "green_concrete", "creeper"); if (name.contains("warden")) return new Body(h, w, "sculk", "dark_prismarine", "sculk", "warden"); if (name.contains("spider")) return new Body(h, w, "black_terracotta", "blackstone", "black_terracotta", "spider"); if (name.contains("enderman")) return new Body(h, w, "black_concrete", "black_concrete", "black_concrete", "humanoid"); if (name.contains("dragon")) return new Body(h, w, "blackstone", "black_concrete", "blackstone", "dragon"); if (name.contains("wither")) return new Body(h, w, "blackstone", "polished_blackstone", "blackstone", "wither"); return new Body(h, w, "gray_terracotta", "gray_concrete", "dark_oak_planks", "humanoid"); }
    /**
     * Draws two crossed rows of slabs through a point at 48% of the victim's height.
     */
    private void verdict(Scene scene, P base, Body body) throws Exception {
        P center = base.add(0, body.h * .48, 0);
        // For i from -5 to 5, x = 0.95i and y = ±0.22x, so at i = 5 the slab sits 4.75 across and
        // ±1.045 up, tilted by atan(±0.22). That gives 11 × 2 sides × 2 layers = 44 pieces.
        for (int side : new int[]{-1, 1}) for (int i = -5; i <= 5; i++) { double x = i * .95; P at = center.add(x, side * x * .22, 0); double angle = Math.atan(side * .22); carved(scene, at, 1.25, .23, .30, "red_stained_glass", 0, angle, 0); carved(scene, at, 1.24, .075, .09, "air", 0, angle, 0); }
    }

    /**
     * Positions the command at the scene center so the distance=..80 selector is measured from
     * there. force mode shows the particles at long range.
     */
    private void particle(Scene scene, String id, P at, double dx, double dy, double dz, int count) throws Exception { run(scene.source, "execute positioned " + xyz(scene.center) + " run particle minecraft:" + id + " " + xyz(at) + " " + fmt(dx) + " " + fmt(dy) + " " + fmt(dz) + " 0.03 " + count + " force @a[distance=..80]"); }

    private static double smooth(double x) { return ScytheRig.smooth(x); }
    /**
     * Rotates the local x/y offset about the z axis and adds the result to origin. z passes
     * through unchanged, matching transform's z-axis rotation.
     */
    private static P rotate(P origin, P local, double angle) { return origin.add(local.x*Math.cos(angle)-local.y*Math.sin(angle), local.x*Math.sin(angle)+local.y*Math.cos(angle), local.z); }
    private static P toP(ScytheRig.V v) { return new P(v.x(), v.y(), v.z()); }
    /**
     * Turns a rig segment from a to b into a display transformation: the rotation aligns the
     * segment axis, and the y scale is the segment length.
     */
    private static String rigTransform(ScytheRig.Part part) {
        ScytheRig.V axis=part.b().sub(part.a()); ScytheRig.Q rotation=part.normal()==null?ScytheRig.align(axis):ScytheRig.align(axis, part.normal());
        // The shift recentres the box's width and depth around the segment line, because a block
        // display's model starts at its corner.
        ScytheRig.V shift=rotation.rotate(new ScytheRig.V(-part.width()/2, 0, -part.depth()/2));
        return "{translation:["+fmtFloat(shift.x())+","+fmtFloat(shift.y())+","+fmtFloat(shift.z())+"],scale:["+fmtFloat(part.width())+","+fmtFloat(axis.len())+","+fmtFloat(part.depth())+"],left_rotation:["+fmtFloat(rotation.x())+","+fmtFloat(rotation.y())+","+fmtFloat(rotation.z())+","+fmtFloat(rotation.w())+"],right_rotation:[0f,0f,0f,1f]}";
    }
    /**
     * Summons one display per rig part in its initial pose, lifted 34 blocks, and records each as
     * a Blade so swing can re-pose it by index.
     */
    private void rig(Scene scene, int side, P origin) throws Exception {
        List<?> parts = ScytheRig.pose(side, 0, scene.victimBody.h * .48);
        // The index i pairs each Blade with the same position in later ScytheRig.pose lists, which
        // swing relies on.
        for (int i = 0; i < parts.size(); i++) { ScytheRig.Part part = (ScytheRig.Part) parts.get(i); P start = toP(part.a()); Piece piece = piece(scene, origin.add(start.x, start.y, start.z), part.width(), part.b().sub(part.a()).len(), part.depth(), part.block(), true, side, 0, 34); scene.blades.add(new Blade(piece, i)); run(scene.source, "data merge entity @e[tag=" + piece.tag + ",limit=1] {transformation:" + rigTransform(part) + "}"); }
    }
    /**
     * Offsets corner by half the box, rotated by angle, so the given point becomes the visual
     * center of the rotated box.
     */
    private void carved(Scene scene, P corner, double width, double height, double depth, String material, int side, double angle, double entityOffset) throws Exception {
        piece(scene, rotate(corner, new P(-width / 2, -height / 2, -depth / 2), angle), width, height, depth, material, false, side, angle, entityOffset);
    }
    private void angelPart(Scene scene, P origin, int side, double dx, double dy, double dz, double width, double height, double depth, String material, double angle) throws Exception { carved(scene, origin.add(dx, dy, dz), width, height, depth, material, side, angle, 34); }
    private void statue(Scene scene, int side) throws Exception { AngelModel.spawn(this, scene, side); }
    /**
     * Re-poses every blade from the pose for this tick. It updates the transformation with a
     * 2-tick interpolation and teleports the entity to its new part start.
     */
    private void swing(Scene scene, int tick) throws Exception {
        for (int side : new int[]{-1, 1}) {
            List<?> parts = ScytheRig.pose(side, tick, scene.victimBody.h * .48); P origin = scene.center.add(side * 6.5, 0, 0);
            // Each side's origin is 6.5 blocks from the center on x, and only blades of the
            // matching side are updated from that pose.
            for (Blade blade : scene.blades) { Piece piece = blade.piece; if (piece.side != side) continue; ScytheRig.Part part = (ScytheRig.Part) parts.get(blade.index); P start = toP(part.a()); P at = origin.add(start.x, start.y, start.z);
                run(scene.source, "data merge entity @e[tag=" + piece.tag + ",limit=1] {teleport_duration:2,start_interpolation:0,interpolation_duration:2,transformation:" + rigTransform(part) + "}");
                run(scene.source, "tp @e[tag=" + piece.tag + ",limit=1] " + xyz(at)); }
        }
    }
    /**
     * Bare names get the minecraft: namespace. The sound plays at the center for players within 96
     * blocks, with 0.45 minimum volume.
     */
    private void sound(Scene scene, String name, double volume, double pitch) throws Exception { String id = name.contains(":") ? name : "minecraft:" + name; run(scene.source, "execute positioned " + xyz(scene.center) + " run playsound " + id + " master @a[distance=..96] " + xyz(scene.center) + " " + fmt(volume) + " " + fmt(pitch) + " 0.45"); }
    /**
     * Stops the looping custom tracks for nearby players before ringing the bell at each of them.
     */
    private void verdictBell(Scene scene) throws Exception {
        String prefix = "execute positioned "+xyz(scene.center)+" as @a[distance=..96] at @s run ";
        for (String path : List.of("ernest_choir", "ernest_draw", "ernest_descent", "ernest_land")) run(scene.source, prefix+"stopsound @s master calrarel_legacy:"+path);
        run(scene.source, prefix+"playsound minecraft:block.bell.use master @s ~ ~ ~ 4 0.72 1");
        // Also rings for the caster if they are more than 96 blocks from the center, where the
        // first selector would miss them.
        run(scene.source, "execute positioned "+xyz(scene.center)+" as "+id(scene.caster)+" unless entity @s[distance=..96] at @s run playsound minecraft:block.bell.use master @s ~ ~ ~ 4 0.72 1");
        System.out.println("[CALRAREL Ernest] Verdict bell dispatched at tick "+scene.t);
    }
    private void scytheTrail(Scene scene, int tick) throws Exception { ErnestFx.trail(this, scene, tick); }
    private void features(Scene scene, String sound, double pitch) throws Exception {
        String caster=id(scene.caster).toString();
        run(scene.source,"execute as "+caster+" at @s run playsound calrarel_legacy:"+sound+" master @s ~ ~ ~ 4 "+fmt(pitch)+" 1");
        // Nearby players other than the caster, matched by UUID NBT, hear the track at volume 1.5.
        // The caster gets a separate louder copy at their own position.
        run(scene.source,"execute positioned "+xyz(scene.center)+" as @a[distance=..96] unless entity @s[nbt={UUID:"+uuidNbt(id(scene.caster))+"}] at @s run playsound calrarel_legacy:"+sound+" master @s ~ ~ ~ 1.5 "+fmt(pitch)+" 0.7");
    }
    /**
     * Splits the UUID into four big-endian signed ints in NBT int-array form. For example,
     * most-significant bits 0x0000000100000002 yield 1,2 as the first two entries.
     */
    private static String uuidNbt(UUID id) { long high=id.getMostSignificantBits(), low=id.getLeastSignificantBits(); return "[I;"+(int)(high>>>32)+","+(int)high+","+(int)(low>>>32)+","+(int)low+"]"; }
    private void shockwave(Scene scene) throws Exception { ErnestFx.shock(this, scene); }
    /**
     * The y argument is used as the rotation angle about the vertical axis. Thickness scales x and
     * radius scales both y and z.
     */
    private String ringTransform(double thickness, double y, double radius) { return "{translation:[0f,0f,0f],scale:["+fmtFloat(thickness)+","+fmtFloat(radius)+","+fmtFloat(radius)+"],left_rotation:{angle:"+fmtFloat(y)+",axis:[0f,1f,0f]},right_rotation:[0f,0f,0f,1f]}"; }
    private void ring(Scene scene, int index, double y, double thickness, double radius, String material) throws Exception { ErnestFx.ring(this, scene, index, y, thickness, radius, material); }

    /**
     * Each server tick advances the scene, and abort checks run before any effect. Ticks here are
     * 1/20 s, so the full scene spans 280 ticks, or 14 s.
     */
    private void tick(Object server) throws Exception {
        ErnestLogoutGuard.onServerTick(this, server);
        // server is refreshed first, because every command helper depends on it. Rage expiry runs
        // every tick even with no scene.
        this.server = server; ForeheadMark.tick(this, server); tickBlasts(); long now = System.currentTimeMillis(); rage.expire(now); Scene s = scene; if (s == null) return; try {
        // Aborts if the caster relogged, so the player list returns a different object, or if the
        // caster died or changed level. Before execution, it also aborts if the victim died or
        // left the level.
        if (call(call(server, "getPlayerList"), "getPlayer", id(s.caster)) != s.caster || !alive(s.caster) || call(s.caster, "level") != s.level || (!s.executing && (!alive(s.victim) || call(s.victim, "level") != s.level))) { cleanup(); return; }
        // aura rises 6 × smooth(t/40) above the center and is where the victim is held.
        int t = ++s.t; ErnestFx.frame(this, s); HeroFx.ernest(this, s); P aura = s.center.add(0,6*smooth(t/40.0),0);
        // Until execution, the victim is pinned at aura each tick with motion and fall distance
        // reset. If the teleport is blocked or lands more than √0.5 blocks away, the scene is
        // abandoned.
        if (!s.executing) { if (!safe(s.victim, s.level, aura)) { cleanup(); say(s.caster, "§cПриговор прерван: траектория заблокирована."); return; } run(s.source, "tp "+id(s.victim)+" "+xyz(aura)); try { Object zero = Class.forName("net.minecraft.world.phys.Vec3").getField("ZERO").get(null); call(s.victim, "setDeltaMovement", zero); call(s.victim, "resetFallDistance"); } catch (Exception ignored) { } if (pos(s.victim).dist(aura)>0.5) { cleanup(); say(s.caster, "§cПриговор прерван: телепорт цели отклонён."); return; } }
        // The tall red column spawned at tick 1 has side 0, so it is excluded from the tick-60
        // descent and included in the tick-256 shrink.
        if (t==1) { features(s,"ernest_choir",1.0); features(s,"ernest79_introtrack",.85); sound(s,"block.bell.resonate",2.0,.65); piece(s, s.center.add(-.6,0,-.6), 1.2, 45, 1.2, "red_stained_glass", false, 0, 0, 0); }
        if (t==20) { sound(s, "entity.wither.spawn", .5, .75); sound(s,"block.bell.resonate",2.0,.7); }
        if (t%4==0 && t < 220) particle(s, "soul_fire_flame", aura.add(0,.8,0), .7, 1.8, .7, 28);
        if (t==40) statue(s,-1); if (t==44) statue(s,1);
        // Pieces with a non-zero side were summoned high above their ground. Teleporting them here
        // uses teleport_duration 40, so they finish landing at tick 100.
        if (t==60) { features(s,"ernest_descent",1.0); for (Piece p : s.pieces) if (p.side!=0) run(s.source,"tp @e[tag="+p.tag+",limit=1] "+xyz(p.ground)); }
        if (t==100) { features(s,"ernest_land",1.0); for (int side : new int[]{-1,1}) { P p = s.center.add(side*6.5,1,0); particle(s,"explosion_emitter",p,0,0,0,1); particle(s,"cloud",p,3,.4,3,70); } }
        if (t==120) { sound(s,"block.bell.resonate",2.0,.55); ring(s,4,.15,3,12,"air"); }
        // Swing runs on even ticks from 140 to 220, which is 41 updates. The trail fires at ticks
        // 212 and 220, where t%8 is 4.
        if (t==140) features(s,"ernest_draw",1.0); if (t>=140&&t<=220&&t%2==0) swing(s,t);
        if (t==190) ring(s,0,.18,2.5,10,"redstone_block"); if (t>=208&&t<=220&&t%8==4) scytheTrail(s,t); if (t==212) sound(s, "calrarel_legacy:ernest78_swish", 1, 1);
        // executing is set before the kill so that later aborts and cleanup stop pulling the
        // victim back. Heavy damage credited to the caster comes first, with kill as a fallback.
        // The caster then receives debuffs whatever the outcome.
        if (t==220) { s.executing=true; verdictBell(s); features(s,"ernest78_cut",.75); if (!s.pieces.isEmpty()) run(s.source,"kill @e[tag="+s.pieces.get(0).tag+"]"); verdict(s,aura,s.victimBody); run(s.source,"damage "+id(s.victim)+" 1000000 minecraft:player_attack by "+id(s.caster)); if (alive(s.victim)) run(s.source,"kill "+id(s.victim)); if (!alive(s.victim)) s.verdictKilled=true; for (String effect : List.of("hunger 60 0","wither 10 0","slowness 60 0","weakness 60 0")) run(s.source,"effect give "+id(s.caster)+" minecraft:"+effect+" true"); say(s.caster, alive(s.victim)?"§cПриговор отклонён сервером.":"§4§lПРИГОВОР ИСПОЛНЕН"); }
        if (t==229&&s.verdictKilled) sound(s,"block.bell.resonate",2.0,.65);
        if (t==238&&s.verdictKilled) features(s,"ernest_judgment",1.0);
        if (t==244) { features(s,"ernest_blast",1.0); particle(s, "flash", aura, 0, 0, 0, 1); particle(s, "soul_fire_flame", aura, 1.2, 1.2, 1.2, 65); ring(s,1,.25,3,24,"redstone_block"); }
        if (t==252) { ring(s,2,.4,5,30,"air"); ring(s,3,8,4,18,"redstone_block"); particle(s, "explosion_emitter", s.center.add(0,7,0), 0, 0, 0, 1); }
        if (t>=240&&t<280&&t%10==0) particle(s,"soul_fire_flame",s.center.add(0,4,0),1.5,1.5,1.5,30);
        // Tick 256 shrinks the side-0 pieces, the column and verdict slashes, over 10 ticks. Tick
        // 260 shrinks every piece over 20 ticks, before the tick-280 cleanup removes them.
        if (t==256) for (Piece p : s.pieces) if (p.side==0) run(s.source,"data merge entity @e[tag="+p.tag+",limit=1] {start_interpolation:0,interpolation_duration:10,transformation:"+transform(new P(.001,.001,.001),p.angle)+"}");
        if (t==260) for (Piece p : s.pieces) run(s.source,"data merge entity @e[tag="+p.tag+",limit=1] {start_interpolation:0,interpolation_duration:20,transformation:"+transform(new P(.001,.001,.001),p.angle)+"}");
        if (t>=280) cleanup();
        } catch (Exception | LinkageError error) { cleanup(); try { say(s.caster, "§cКара Божья остановлена: смотри latest.log."); } catch (Exception ignored) { } throw error; }
    }
    /**
     * Clears scene before any command runs, so a failing command cannot make later ticks reuse a
     * half-removed scene.
     */
    private void cleanup() throws Exception {
        // rage.finish and save run only when a scene existed.
        Scene s = scene; ErnestFx.cleanup(this, s); scene=null; if (s==null) return; rage.finish(System.currentTimeMillis()); save();
        // Without a server, commands cannot run, so display entities from the scene are left as
        // they are.
        if (server==null) return; try {
            if (!s.executing) run(s.source,"execute positioned "+xyz(s.center)+" run stopsound @a[distance=..96] master calrarel_legacy:ernest_choir");
            run(s.source,"kill @e[type=minecraft:block_display,tag="+s.tag+"]");
        } finally { if (!s.executing && alive(s.victim) && call(s.victim, "level") == s.level && safe(s.victim, s.level, s.center)) run(s.source,"tp "+id(s.victim)+" "+xyz(s.center)); }
    }

    /**
     * Kills every blast's displays by its tag and empties the list. It is used on server stop.
     */
    private void clearBlasts() throws Exception { for (Blast blast : blasts) run(blast.source, "kill @e[type=minecraft:block_display,tag=" + blast.tag + "]"); blasts.clear(); }
    /**
     * Uses the iterator so expired blasts can be removed while iterating.
     */
    private void tickBlasts() throws Exception { long now = System.currentTimeMillis(); var iterator = blasts.iterator(); while (iterator.hasNext()) { Blast blast = iterator.next(); if (now < blast.until) continue; run(blast.source, "kill @e[type=minecraft:block_display,tag=" + blast.tag + "]"); iterator.remove(); } }

    /**
     * Spawns a short burst effect at a Vec3: a sound, a flash, three stacked explosions and a ring
     * of bars flying outward.
     */
    private void blast(Object level, Object vec) throws Exception {
        // A limit of four concurrent blasts caps the display entities. Each blast is removed 2500
        // ms after creation by tickBlasts.
        if (blasts.size() >= 4) return; P center = new P(((Number) call(vec, "x")).doubleValue(), ((Number) call(vec, "y")).doubleValue(), ((Number) call(vec, "z")).doubleValue()); Object source = source(level); String tag = "al_niks_" + UUID.randomUUID().toString().replace("-", ""); blasts.add(new Blast(source, tag, System.currentTimeMillis() + 2500));
        run(source, RhythmAudio.blastCommand("execute positioned " + xyz(center) + " run playsound minecraft:entity.warden.sonic_boom master @a[distance=..90] " + xyz(center) + " 4 0.65 0.35"));
        run(source, "execute positioned " + xyz(center) + " run particle minecraft:flash " + xyz(center.add(0, 2, 0)) + " 1 1 1 0 3 force @a[distance=..90]");
        for (int i = 0; i < 3; i++) run(source, "execute positioned " + xyz(center) + " run particle minecraft:explosion_emitter " + xyz(center.add(0, 1 + i * 3, 0)) + " 0 0 0 0 1 force @a[distance=..90]");
        // The 24 bars are 15° apart, spawn at radius 9, and glide to radius 23 over their 18-tick
        // teleport duration.
        for (int i = 0; i < 24; i++) { double angle = i * Math.PI / 12.0, radius = 9.0; P at = center.add(Math.cos(angle) * radius, .3, Math.sin(angle) * radius); String bar = tag + "_" + i; run(source, "summon minecraft:block_display " + xyz(at) + " {Tags:[\"" + tag + "\",\"" + bar + "\"],block_state:{Name:\"minecraft:air\"},brightness:{sky:15,block:15},teleport_duration:18,width:4f,height:4f,transformation:" + transform(new P(.35, .12, 2.4), 0) + "}"); run(source, "tp @e[tag=" + bar + ",limit=1] " + xyz(center.add(Math.cos(angle) * 23.0, 1.2, Math.sin(angle) * 23.0))); }
    }

    /**
     * Static hook for other code. It acts only for the "finale" style, once an instance exists and
     * a tick has set server.
     */
    public static void boostFinale(Object level, Object position, String style) {
        if (!"finale".equals(style) || instance == null || instance.server == null) return;
        // Routes through guard, so a failing blast is logged under the rate limit instead of
        // propagating to the caller.
        instance.guard(() -> instance.blast(level, position));
    }
}
