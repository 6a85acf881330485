/*
 * Runs four abilities for players that NiksCombat016.owner accepts: a blink step, a vertical leap
 * that ends in a landing shockwave, a roar that stuns nearby players, and a delayed pillar strike
 * that damages and lifts. cast starts the work, and the static maps and effect list hold it
 * between ticks. tick(live) then advances lifts, jumps, stuns and effect frames each server tick
 * and periodically buffs owners and calms mobs around them. load wipes all of this state whenever
 * the server object changes and rereads the mob-damage setting, which persist writes and the
 * registered command changes. install hooks the Fabric damage, death and entity-load events once,
 * by reflection.
 */
package ru.calrarel.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public final class NiksPowers039 {
    /**
     * Four entries, index-aligned with CD.
     */
    static final String[] NAMES = {
            "Шаг Бездны",
            "Падение Глубин",
            "Рёв Владыки",
            "Столпы Глубины"
    };

    /**
     * One value per NAMES entry, in the same order.
     */
    static final int[] CD = {
            5,
            25,
            30,
            35
    };

    /**
     * Keyed by the caster's id. An entry blocks further casts, and blocked reports it. It is
     * removed when jumpTick returns false or throws.
     */
    static final Map<UUID, Jump> jumps = new java.util.HashMap<>();

    /**
     * Keyed by the victim's id. A second roar overwrites the entry, so the 60-tick window restarts
     * from the later cast.
     */
    static final Map<UUID, Stun> stuns = new java.util.HashMap<>();

    /**
     * Running visual effects. tick advances each one every tick and removes it after frame 58 or
     * once its caster is no longer live.
     */
    static final List<Fx> fx = new ArrayList<>();

    /**
     * At most one lift per player id. A new pillar hit replaces an unfinished lift.
     */
    static final Map<UUID, Lift> lifts = new java.util.HashMap<>();

    /**
     * Backed by a WeakHashMap, so dispatchers that are no longer referenced can be collected. add
     * returning false is what makes register a no-op for a dispatcher it has already handled.
     */
    static final Set<Object> dispatchers =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Compared by reference in load. Any other object counts as a new server and resets all state.
     */
    static Object server;

    /**
     * Ticks since the last reset. Stun deadlines and the 4-, 10- and 40-tick periodic work are
     * measured against it.
     */
    static long clock;

    /**
     * Stays true when no settings file exists. A file that lacks the key reads as false, because
     * the property default in load is "false".
     */
    static boolean damageMobs = true;

    /**
     * hook keeps install from registering twice. warned makes warn print only the first throwable;
     * nothing resets it, not even load.
     */
    static boolean hook, warned;

    /**
     * Null when the world path lookup failed, which makes persist throw instead of writing.
     */
    static Path settings;

    /**
     * Short-name delegations to the reflection and position helpers, so the code below stays
     * compact.
     */
    static Object call(Object o, String n, Object... a) throws Exception {
        return PartyUltimate.call(o, n, a);
    }

    static Object opt(Object o, String n, Object... a) {
        return NiksCombat016.opt(o, n, a);
    }

    static double coord(Object o, String axis) throws Exception {
        return NiksCombat016.coord(o, axis);
    }

    static Object add(Object p, double x, double y, double z)
            throws Exception {
        return PartyUltimate.add(p, x, y, z);
    }

    static Object pos(Object e) throws Exception {
        return PartyUltimate.pos(e);
    }

    /**
     * Null and non-Boolean results, such as a failed opt, count as false.
     */
    static boolean yes(Object x) {
        return Boolean.TRUE.equals(x);
    }

    static boolean mob(Object e) {
        return NiksCombat016.is(
                e, "net.minecraft.world.entity.Mob");
    }

    static boolean owner(Object e) {
        return e != null && NiksCombat016.isPlayer(e)
                && NiksCombat016.owner(e);
    }

    static boolean protectedNiks(Object e) {
        return owner(e);
    }

    /**
     * Only an owner caster is limited by the damageMobs setting. Even then, players and targets
     * that Patch048.raidMob accepts stay allowed.
     */
    static boolean allowMob(Object e, Object caster) {
        return !owner(caster) || NiksCombat016.isPlayer(e)
                || damageMobs || Patch048.raidMob(e);
    }

    public static boolean eligible(Object e, Object caster) {
        return allowMob(e, caster)
                && NiksCombat016.eligible(e, caster);
    }

    /**
     * A false base short-circuits, so eligible is only evaluated when the caller's own check
     * passed.
     */
    public static boolean recheck(
            boolean base, Object e, Object caster) {
        return base && eligible(e, caster);
    }

    /**
     * The level must be the same object (a reference comparison). If isSpectator cannot be read,
     * opt yields a non-true value and the player counts as a non-spectator.
     */
    static boolean live(Object p, Object level) throws Exception {
        return p != null && IvanUltimate.live(p)
                && call(p, "level") == level
                && !yes(opt(p, "isSpectator"));
    }

    static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            System.err.println(
                    "[CALRAREL Niks 039] " + e);
            e.printStackTrace();
        }
    }

    /**
     * Called at the start of tick, cast and setting. The same server returns at once, so state
     * survives between ticks; a different one clears every map and the clock before the setting is
     * reread.
     */
    static void load(Object live) {
        if (live == server) return;
        server = live;
        clock = 0;
        jumps.clear();
        stuns.clear();
        lifts.clear();
        fx.clear();
        damageMobs = true;
        try {
            // Reads the static LevelResource.ROOT field so getWorldPath returns the world's root
            // directory, where the properties file lives.
            Object root = Class
                    .forName("net.minecraft.world.level.storage"
                            + ".LevelResource")
                    .getField("ROOT")
                    .get(null);
            Path world = (Path) call(
                    live, "getWorldPath", root);
            settings = world.resolve(
                    "calrarel_niks_powers.properties");
            if (Files.exists(settings)) {
                Properties properties = new Properties();
                try (InputStream in =
                        Files.newInputStream(settings)) {
                    properties.load(in);
                }
                damageMobs = Boolean.parseBoolean(
                        properties.getProperty(
                                "damageMobs", "false"));
            }
        } catch (Exception e) {
            settings = null;
            warn(e);
        }
    }

    /**
     * Writes to a sibling temp file first and then moves it over the real file, so a reader never
     * sees a half-written file. damageMobs changes only after the move succeeds; any IOException
     * leaves the in-memory value as it was.
     */
    static void persist(boolean value)
            throws IOException {
        if (settings == null) {
            throw new IOException(
                    "No world settings path");
        }
        Properties properties = new Properties();
        properties.setProperty("damageMobs",
                Boolean.toString(value));
        Path temp = settings.resolveSibling(
                settings.getFileName() + ".tmp");
        try (OutputStream out =
                Files.newOutputStream(temp)) {
            properties.store(out, "CALRAREL Niks powers");
        }
        // An atomic replace is tried first. File systems that reject ATOMIC_MOVE fall back to a
        // plain replacing move.
        try {
            Files.move(temp, settings,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption
                            .ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, settings,
                    StandardCopyOption
                            .REPLACE_EXISTING);
        }
        damageMobs = value;
    }

    /**
     * True while the entity is stunned or its id has a jump in progress. Any lookup failure
     * answers false, so an error never blocks anyone.
     */
    public static boolean blocked(Object e) {
        try {
            return stunned(e)
                    || jumps.containsKey(
                            PartyUltimate.id(e));
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Sources without a player make getPlayerOrException throw, so console and command-block casts
     * are never blocked here.
     */
    public static boolean blockCast(Object context) {
        try {
            return blocked(call(
                    call(context, "getSource"),
                    "getPlayerOrException"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the literal tree archeonniks → mobdamage → on/off/toggle/status, with each leaf
     * calling setting with its own literal, and registers it on the dispatcher.
     */
    public static void register(
            Object dispatcher) {
        if (!dispatchers.add(dispatcher)) return;
        try {
            Object root = PartyUltimate.literal(
                    "archeonniks");
            Object mobDamage = PartyUltimate.literal(
                    "mobdamage");
            for (String name : List.of(
                    "on", "off", "toggle",
                    "status")) {
                Object option = PartyUltimate.handler(
                        PartyUltimate.literal(name),
                        ctx -> setting(ctx, name));
                call(mobDamage, "then", option);
            }
            call(root, "then", mobDamage);
            call(dispatcher, "register", root);
        } catch (Exception e) {
            warn(e);
        }
    }

    static int setting(Object ctx, String name)
            throws Exception {
        Object source = call(ctx, "getSource");
        Object p = call(
                source, "getPlayerOrException");
        // Non-owner players get result 0 and nothing changes.
        if (!owner(p)) return 0;
        // Loads against the command source's server, so settings points at that world before
        // anything is written.
        load(call(source, "getServer"));
        if (!name.equals("status")) {
            // toggle inverts the current value, on gives true, and off falls through to
            // equals("on"), which gives false. For example, true plus toggle persists false.
            boolean next = name.equals("toggle")
                    ? !damageMobs
                    : name.equals("on");
            // An IOException from persist leaves this method here, so no message is sent.
            persist(next);
        }
        // The raw status line is sent for every option. The coloured hint only follows an actual
        // change.
        SceneDirector.send(p,
                "[CALRAREL NIKS DAMAGE] "
                        + damageMobs);
        if (!name.equals("status")) {
            PartyUltimate.hint(p,
                    "§bУрон способностей по мобам: "
                            + (damageMobs
                                    ? "§aВКЛ"
                                    : "§cВЫКЛ"));
        }
        return 1;
    }

    /**
     * hook is set only once the ALLOW_DAMAGE registration succeeds, so a failure there is retried
     * on every tick, while warn prints just the first error. Failures in the later two hooks do
     * not unset hook, so those are not retried.
     */
    public static void install() {
        if (hook) return;
        try {
            Class<?> types = Class.forName(
                    "net.fabricmc.fabric.api"
                            + ".entity.event.v1"
                            + ".ServerLivingEntityEvents");
            // a[0] is the victim and a[1] the damage source. Calls with fewer arguments are
            // allowed through untouched.
            NiksCombat016.event(
                    types, "ALLOW_DAMAGE",
                    "AllowDamage",
                    (proxy, m, a) -> a == null
                            || a.length < 2
                            || damageAllowed(a[0], a[1]));
            hook = true;
            try {
                NiksCombat016.event(
                        types, "AFTER_DEATH",
                        "AfterDeath",
                        (proxy, m, a) -> {
                            if (a != null
                                    && a.length > 0) {
                                deathScar(a[0]);
                            }
                            return null;
                        });
            } catch (Exception e) {
                warn(e);
            }
            try {
                // Discards leftover effect entities whose effect is no longer running.
                NiksCombat016.event(
                        Class.forName("net.fabricmc.fabric"
                                + ".api.event.lifecycle.v1"
                                + ".ServerEntityEvents"),
                        "ENTITY_LOAD", "Load",
                        (proxy, m, a) -> {
                            if (a == null || a.length < 1) {
                                return null;
                            }
                            Object entity = a[0];
                            // Entities whose tags cannot be read as a Set are left alone.
                            Object value = opt(
                                    entity, "entityTags");
                            if (!(value instanceof Set<?> tags)) {
                                return null;
                            }
                            boolean stale = false;
                            for (Object tag : tags) {
                                // An calrarel_niks039_ tagged entity survives only if some running
                                // effect's tag is in its tag set. With no effects running, every
                                // such entity is discarded on load.
                                if (String.valueOf(tag).startsWith(
                                        "calrarel_niks039_")
                                        && fx.stream()
                                                .noneMatch(
                                                        x -> tags.contains(x.cast.tag))) {
                                    stale = true;
                                    break;
                                }
                            }
                            if (stale) {
                                opt(entity, "discard");
                            }
                            return null;
                        });
            } catch (Exception ignored) {
            }
        } catch (Exception | LinkageError e) {
            warn(e);
        }
    }

    /**
     * The identity check on s.player means an entry left under the same UUID by an earlier entity
     * object does not stun the new one. The stun ends once clock reaches until.
     */
    public static boolean stunned(Object e) {
        try {
            Stun s = stuns.get(PartyUltimate.id(e));
            return s != null && s.player == e
                    && clock < s.until;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * The checks run in order. Stunned victims take no damage at all. Owners are immune to mobs,
     * whether the mob is the attacker, the direct entity, or the owner of that entity (a
     * projectile's shooter). An owner mid-jump additionally ignores fall and falling-stalactite
     * damage. Errors allow the damage.
     */
    static boolean damageAllowed(
            Object victim, Object source) {
        try {
            Object attacker =
                    opt(source, "getEntity");
            Object direct = opt(
                    source, "getDirectEntity");
            if (victim != null
                    && stunned(victim)) {
                return false;
            }
            if (owner(victim)
                    && (mob(attacker)
                            || mob(direct)
                            || mob(opt(
                                    direct,
                                    "getOwner")))) {
                return false;
            }
            if (!owner(victim)
                    || !jumps.containsKey(
                            PartyUltimate.id(
                                    victim))) {
                return true;
            }
            // For example, an owner with a jump entry hit by a source whose id is "fall" gets
            // false; any other id, such as an arrow, gets true.
            Object id = opt(source, "getMsgId");
            return !"fall".equals(id)
                    && !"fallingStalactite"
                            .equals(id);
        } catch (Exception e) {
            warn(e);
            return true;
        }
    }

    /**
     * Stops any mob from choosing an owner as its target.
     */
    public static boolean forbidTarget(
            Object mob, Object target) {
        return mob(mob)
                && protectedNiks(target);
    }

    /**
     * Tests the entity's bounding box shifted by the offset against the level, without moving the
     * entity.
     */
    static boolean safe(
            Object p, Object level,
            double dx, double dy, double dz)
            throws Exception {
        Object box = call(
                call(p, "getBoundingBox"),
                "move", dx, dy, dz);
        return yes(call(level,
                "noCollision", p, box));
    }

    /**
     * Resetting the fall distance after the teleport keeps a downward jump from adding to the fall
     * damage taken later.
     */
    static void move(Object p, Object to)
            throws Exception {
        call(p, "teleportTo",
                coord(to, "x"),
                coord(to, "y"),
                coord(to, "z"));
        opt(p, "resetFallDistance");
    }

    /**
     * Clears velocity as well as fall distance, so nothing carries over after a scripted move.
     */
    static void zero(Object p) {
        opt(p, "setDeltaMovement",
                0.0, 0.0, 0.0);
        opt(p, "resetFallDistance");
    }

    // Longest collision-free travel along the direction, in quarter-block steps.
    static double safeDistance(Object p,
            Object level,
            double dx, double dy, double dz,
            double max) throws Exception {
        // The loop stops at the first colliding step, so free space beyond a wall is never
        // reached. For example, with max 15 and the first collision at 3.5, it returns 3.25. For a
        // max like 1.1, the last tried step is 1.0. The 1e-7 slack keeps max itself included.
        double result = 0.0;
        for (double n = .25;
                n <= max + 1.0E-7
                        && safe(p, level,
                                dx * n, dy * n,
                                dz * n);
                n += .25) {
            result = n;
        }
        return result;
    }

    /**
     * Excludes the caster and players that NiksCombat016.eligible rejects. The distance test
     * compares against range squared (for example 144 for 12), which matches the squared value
     * PartyUltimate.dist is compared with everywhere in this file.
     */
    static List<Object> players(
            IvanUltimate.Cast c,
            Object center, double range)
            throws Exception {
        List<Object> result =
                new ArrayList<>();
        for (Object p : PartyUltimate.players()) {
            if (p == c.p
                    || !NiksCombat016.eligible(
                            p, c.p)) {
                continue;
            }
            if (PartyUltimate.dist(pos(p), center)
                    <= range * range) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Pushes horizontally away from origin. For example, dx 3 and dz 4 give length 5, so a
     * horizontal value of 2 yields a push of (1.2, vertical, 1.6). An entity within 0.01 of origin
     * is pushed along +x.
     */
    static void push(Object entity,
            Object origin,
            double horizontal,
            double vertical) throws Exception {
        Object p = pos(entity);
        double dx = coord(p, "x")
                - coord(origin, "x");
        double dz = coord(p, "z")
                - coord(origin, "z");
        double length = Math.hypot(dx, dz);
        if (length < .01) {
            dx = 1;
            dz = 0;
            length = 1;
        }
        call(entity, "push",
                dx / length * horizontal,
                vertical,
                dz / length * horizontal);
        // Setting hurtMarked flags the entity so the velocity change is sent to clients. A failure
        // to set it is ignored.
        try {
            PartyUltimate.set(
                    entity, "hurtMarked", true);
        } catch (Exception ignored) {
        }
    }

    static void sound(IvanUltimate.Cast c,
            Object p, String name, float volume,
            float pitch) throws Exception {
        // Names without a namespace are taken from calrarel_legacy. Players within 80 blocks hear
        // the sound in the hostile category, which is the category cleanup's stopsound targets.
        String full = name.contains(":")
                ? name
                : "calrarel_legacy:" + name;
        // Volume and pitch are formatted to two decimals, for example 1.3 and 0.8 become "1.30
        // 0.80", followed by a minimum volume of 0.0.
        IvanUltimate.cmd(c,
                IvanUltimate.fmt(
                        "execute positioned %s run "
                                + "playsound %s hostile "
                                + "@a[distance=..80] %s "
                                + "%.2f %.2f 0.0",
                        IvanUltimate.pos(p), full,
                        IvanUltimate.pos(p),
                        volume, pitch));
    }

    static void emit(IvanUltimate.Cast c,
            String type, Object p,
            int amount, double speed)
            throws Exception {
        // The same speed value is used for all three spread arguments, and amount is the particle
        // count.
        ScarletParticles.emit(c, type, p,
                speed, speed, speed, amount);
    }

    static void ring(IvanUltimate.Cast c,
            Object p, double radius,
            double y, int count,
            String type) throws Exception {
        // Places count points evenly around a circle at height y. For example, count 4 at radius 2
        // gives offsets (2,0), (0,2), (-2,0) and (0,-2).
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2
                    / count;
            emit(c, type, add(p,
                    Math.cos(a) * radius,
                    y,
                    Math.sin(a) * radius),
                    1, .025);
        }
    }

    static void layer(IvanUltimate.Cast c,
            String model, Object p,
            double x0, double y0, double z0,
            double x1, double y1, double z1,
            int ticks) throws Exception {
        // Forwards the two triples and the tick count to IvanUltimate.display, always with the
        // true flag.
        IvanUltimate.display(c, model, p,
                x0, y0, z0, x1, y1, z1,
                true, ticks);
    }

    static void startFx(
            IvanUltimate.Cast c,
            int kind, Object start,
            Object end) {
        try {
            // Each effect gets its own cast copy with a fresh tag. This lets cleanup kill exactly
            // its displays, and lets the entity-load hook recognise displays of running effects.
            IvanUltimate.Cast copy =
                    new IvanUltimate.Cast(
                            c.p, c.source,
                            c.server);
            copy.tag =
                    "calrarel_niks039_"
                            + UUID.randomUUID()
                                    .toString()
                                    .replace("-",
                                            "");
            Fx f = new Fx(copy, kind,
                    start, end);
            // The effect is listed before its first frame runs. If that frame throws, the entry
            // stays and tick keeps advancing it from t 1.
            fx.add(f);
            geo(f, "begin", f.geom,
                    copy.source);
            frame(f);
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * Returns false when the caster is stunned, already jumping, not live or riding something, for
     * an unknown id, and when the step finds no room. Returns true once the ability has started.
     */
    public static boolean cast(
            IvanUltimate.Cast c,
            int id) throws Exception {
        // Loading first means a changed server resets state before the stun and jump checks read
        // it.
        load(c.server);
        if (stunned(c.p)
                || jumps.containsKey(c.id)
                || !live(c.p, c.level)
                || yes(opt(
                        c.p, "isPassenger"))) {
            PartyUltimate.hint(c.p,
                    "§cНельзя применить "
                            + "способность сейчас");
            return false;
        }
        Object start = pos(c.p);
        switch (id) {
            case 0 -> {
                Object look = call(
                        c.p, "getLookAngle");
                double dx = coord(look, "x");
                double dy = coord(look, "y");
                double dz = coord(look, "z");
                // The look vector is normalised before use. For example, (0, 0, 2) becomes (0, 0,
                // 1), and a wall 4.1 blocks ahead then gives a step of 4.0.
                double length = Math.sqrt(
                        dx * dx + dy * dy
                                + dz * dz);
                if (length < .01) return false;
                dx /= length;
                dy /= length;
                dz /= length;
                double distance =
                        safeDistance(c.p,
                                c.level,
                                dx, dy, dz,
                                15);
                if (distance == 0) {
                    PartyUltimate.hint(c.p,
                            "§cПуть перекрыт");
                    return false;
                }
                Object end = add(start,
                        dx * distance,
                        dy * distance,
                        dz * distance);
                move(c.p, end);
                // Zeroing after the teleport cancels any momentum the player had before the step.
                zero(c.p);
                NiksModelSignal.send(c.p,
                        c.level, "step", 18);
                startFx(c, 0, start, end);
            }
            case 1 -> {
                if (!yes(opt(
                        c.p, "onGround"))) {
                    PartyUltimate.hint(c.p,
                            "§cДля прыжка "
                                    + "нужна опора");
                    return false;
                }
                // The Jump takes its start point from c.center, and jumpTick measures the 20-block
                // climb from that point's y.
                Jump jump =
                        new Jump(c);
                jumps.put(c.id, jump);
                zero(c.p);
                NiksModelSignal.send(c.p,
                        c.level, "leap", 60);
                startFx(c, 1, start, start);
            }
            case 2 -> {
                for (Object p
                        : players(c, start, 12)) {
                    UUID key =
                            PartyUltimate.id(p);
                    // The stun lasts 60 clock ticks from now and anchors the victim at its current
                    // position. tick holds it there.
                    stuns.put(key,
                            new Stun(p, c.level,
                                    pos(p),
                                    clock + 60));
                    zero(p);
                    IvanUltimate.effect(c,
                            p, "slowness", 3, 9);
                    IvanUltimate.effect(c,
                            p, "mining_fatigue",
                            3, 9);
                    PartyUltimate.hint(p,
                            "§3Оглушение Глубины "
                                    + "— 3 с");
                }
                NiksModelSignal.send(c.p,
                        c.level, "roar", 32);
                startFx(c, 2, start, start);
            }
            case 3 -> {
                // Nothing is damaged yet. The strike comes from frame 30 of effect kind 3, through
                // heart.
                NiksModelSignal.send(c.p,
                        c.level, "pillars", 48);
                startFx(c, 3, start, start);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Each eligible player within 15 blocks takes 8 damage, and survivors are lifted by up to 7
     * blocks of free headroom above their pre-hit y. Mobs are damaged only when damageMobs is on
     * or the caster is not an owner.
     */
    static void heart(IvanUltimate.Cast c,
            Object center) throws Exception {
        for (Object p
                : players(c, center, 15)) {
            Object old = pos(p);
            IvanUltimate.damage(
                    c, p, 8f);
            if (IvanUltimate.live(p)) {
                double top = safeDistance(p,
                        c.level,
                        0, 1, 0, 7);
                if (top > 0) {
                    zero(p);
                    lifts.put(
                            PartyUltimate.id(p),
                            new Lift(p,
                                    c.level,
                                    coord(old,
                                            "y")
                                            + top,
                                    12));
                }
            }
            pillar(c, old);
        }
        if (damageMobs
                || !owner(c.p)) {
            // Moves the caster's bounding box onto the centre and inflates it by 15 to build the
            // search box. The squared-distance test below then trims the box corners, so a mob
            // offset by (14, 0, 6) gives 232 and is skipped.
            Object box = call(
                    call(call(c.p,
                            "getBoundingBox"),
                            "move",
                            coord(center, "x")
                                    - coord(pos(c.p),
                                            "x"),
                            coord(center, "y")
                                    - coord(pos(c.p),
                                            "y"),
                            coord(center, "z")
                                    - coord(pos(c.p),
                                            "z")),
                            "inflate", 15.0);
            for (Object e
                    : (List<?>) call(c.level,
                            "getEntitiesOfClass",
                            Class.forName(
                                    "net.minecraft.world"
                                            + ".entity.Mob"),
                            box,
                            (java.util.function
                                    .Predicate<Object>) e -> true)) {
                if (NiksCombat016.eligible(
                        e, c.p)
                        && IvanUltimate.live(e)
                        && PartyUltimate.dist(
                                pos(e), center)
                                <= 225) {
                    IvanUltimate.damage(
                            c, e, 8.0F);
                }
            }
        }
    }

    /**
     * Draws two growing column displays, soul particles at heights 0.4 to 6.4, and a 14-point
     * flame ring at radius 1.6.
     */
    static void pillar(
            IvanUltimate.Cast c,
            Object base) throws Exception {
        layer(c, "skill034_spike",
                add(base, 0, .2, 0),
                .7, .25, .7, 1.5, 7.0, 1.5,
                20);
        layer(c, "beam_niks",
                add(base, 0, .3, 0),
                .5, .3, .5, 1.1, 8.0, 1.1,
                20);
        for (int i = 0; i < 7; i++) {
            emit(c, "sculk_soul",
                    add(base, 0, i + .4, 0),
                    7, .3);
        }
        ring(c, base, 1.6, .15, 14,
                "soul_fire_flame");
    }

    /**
     * Raises each lifted player by at most 0.85 per tick. The lift ends when the player is within
     * 0.01 of top, the step budget is gone, the step would collide, or the player is no longer
     * live or current. For example, 5 blocks take six ticks: five steps of 0.85, then 0.75.
     */
    static void liftTick() {
        Iterator<Map.Entry<UUID, Lift>> iterator =
                lifts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Lift> row = iterator.next();
            Lift lift = row.getValue();
            try {
                Object p = lift.player;
                if (lift.remaining <= 0
                        || !live(p, lift.level)
                        || PartyUltimate.player(
                                row.getKey()) != p) {
                    iterator.remove();
                    continue;
                }
                Object current = pos(p);
                double need = lift.top
                        - coord(current, "y");
                if (need <= .01) {
                    zero(p);
                    iterator.remove();
                    continue;
                }
                double step = Math.min(.85, need);
                if (!safe(p, lift.level,
                        0, step, 0)) {
                    zero(p);
                    iterator.remove();
                    continue;
                }
                move(p, add(current,
                        0, step, 0));
                zero(p);
                // Lift is immutable, so the entry is replaced with one fewer remaining step.
                row.setValue(new Lift(p,
                        lift.level, lift.top,
                        lift.remaining - 1));
            } catch (Exception e) {
                iterator.remove();
                warn(e);
            }
        }
    }

    /**
     * Builds a cast from the server's own command source, so server must already be set by load.
     */
    static IvanUltimate.Cast personal(
            Object p) throws Exception {
        return new IvanUltimate.Cast(p,
                call(server,
                        "createCommandSourceStack"),
                server);
    }

    /**
     * Only a non-owner player who dies within 15 blocks (squared distance 225) of a live owner in
     * the same level leaves a scar. The first such owner found becomes the author.
     */
    static void deathScar(Object dead) {
        try {
            if (server == null
                    || !NiksCombat016.isPlayer(
                            dead)
                    || owner(dead)) {
                return;
            }
            Object level = call(dead, "level");
            Object spot = pos(dead);
            Object author = null;
            for (Object candidate
                    : PartyUltimate.players()) {
                if (owner(candidate)
                        && live(candidate, level)
                        && PartyUltimate.dist(
                                pos(candidate), spot)
                                <= 225) {
                    author = candidate;
                    break;
                }
            }
            if (author == null) return;
            // oy is the block beneath the feet. For example, y 64.3 gives oy 63, and each column
            // is then scanned from y 64 down to 60.
            int ox = (int) Math.floor(
                    coord(spot, "x"));
            int oy = (int) Math.floor(
                    coord(spot, "y")) - 1;
            int oz = (int) Math.floor(
                    coord(spot, "z"));
            Object sculk = DepthInvasion020.call(
                    DepthInvasion020.field(
                            "net.minecraft.world.level"
                                    + ".block.Blocks",
                            "SCULK"),
                    "defaultBlockState");
            String key = HeritageRitual
                    .dim(level);
            // The x² + z² ≤ 25 test keeps 81 of the 121 columns, forming a disc of radius 5.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    if (x * x + z * z > 25) {
                        continue;
                    }
                    int bx = ox + x;
                    int bz = oz + z;
                    if (!yes(opt(level,
                            "hasChunkAt",
                            DepthInvasion020.blockPos(
                                    bx, oy, bz)))) {
                        continue;
                    }
                    // The scan stops at the first position DepthInvasion020.protectedAt reports.
                    // Otherwise the first block that is in NATURAL, has no block entity and has
                    // open space above becomes sculk, and the column ends there.
                    for (int y = oy + 1;
                            y >= oy - 3; y--) {
                        Object pos =
                                DepthInvasion020
                                        .blockPos(bx, y,
                                                bz);
                        if (DepthInvasion020
                                .protectedAt(key,
                                        DepthInvasion020
                                                .key(
                                                        bx,
                                                        y,
                                                        bz))) {
                            break;
                        }
                        if (!DepthInvasion020.NATURAL
                                .contains(
                                        DepthInvasion020
                                                .idState(
                                                        DepthInvasion020
                                                                .state(level,
                                                                        pos))))
                            continue;
                        if (opt(level,
                                "getBlockEntity",
                                pos) != null)
                            continue;
                        Object above =
                                DepthInvasion020
                                        .blockPos(bx,
                                                y + 1,
                                                bz);
                        if (!DepthInvasion020
                                .open(level,
                                        above))
                            continue;
                        DepthInvasion020.call(level,
                                "setBlockAndUpdate",
                                pos, sculk);
                        break;
                    }
                }
            }
            IvanUltimate.Cast c =
                    personal(author);
            ring(c, spot, 5.0, .15, 32,
                    "sculk_soul");
            sound(c, spot,
                    "minecraft:block.sculk.spread",
                    1.2f, .65f);
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * tick calls this only when clock is a multiple of 4, so the clock % 4 branch always runs and
     * the effects are reapplied every 40 ticks.
     */
    static void livingBody() {
        try {
            for (Object p
                    : PartyUltimate.players()) {
                if (!owner(p)
                        || !IvanUltimate.live(p)
                        || yes(opt(p,
                                "isSpectator"))) {
                    continue;
                }
                IvanUltimate.Cast c =
                        personal(p);
                Object pos = pos(p);
                if (clock % 40 == 0) {
                    IvanUltimate.effect(c,
                            p, "strength",
                            5, 2);
                    IvanUltimate.effect(c,
                            p, "resistance",
                            5, 2);
                    IvanUltimate.effect(c,
                            p, "speed",
                            5, 1);
                }
                if (clock % 4 == 0) {
                    // Three particles 2.094 radians (about a third of a turn) apart orbit the
                    // player, advancing 0.22 radians per clock tick, with a height that oscillates
                    // around 0.7.
                    double a = clock * .22;
                    for (int i = 0; i < 3; i++) {
                        double angle =
                                a + i * 2.094;
                        emit(c, "sculk_soul",
                                add(pos,
                                        Math.cos(angle)
                                                * .65,
                                        .7 + .65
                                                * Math.sin(angle
                                                        * .73),
                                        Math.sin(angle)
                                                * .65),
                                1, .025);
                    }
                    if (yes(opt(p,
                            "isSprinting"))) {
                        Object look = opt(p,
                                "getLookAngle");
                        double dx =
                                coord(look, "x");
                        double dz =
                                coord(look, "z");
                        // A floor of 0.01 avoids dividing by zero when the player looks straight
                        // up or down. The trail is placed behind the look direction at 0.65, 1.3
                        // and 1.95 blocks.
                        double length =
                                Math.max(.01,
                                        Math.hypot(dx,
                                                dz));
                        for (int i = 1;
                                i <= 3; i++) {
                            emit(c,
                                    "soul_fire_flame",
                                    add(pos,
                                            -dx
                                                    / length
                                                    * i
                                                    * .65,
                                            .12,
                                            -dz
                                                    / length
                                                    * i
                                                    * .65),
                                    2, .1);
                        }
                        emit(c, "sculk_soul",
                                add(pos,
                                        -dx / length
                                                * 1.5,
                                        .55,
                                        -dz / length
                                                * 1.5),
                                5, .2);
                    }
                }
            }
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * Launches everything that NiksImpact.impact hits within 12 blocks of the landing point, then
     * starts effect kind 4 there.
     */
    static void land(Jump j) throws Exception {
        Object center = pos(j.cast.p);
        zero(j.cast.p);
        for (Object victim
                : NiksImpact.impact(j.cast,
                        center, 12)) {
            Patch048.launch(victim, center, 3.2, 1.0);
        }
        startFx(j.cast, 4, center, center);
        NiksModelSignal.send(j.cast.p,
                j.cast.level, "land", 20);
    }

    /**
     * Returns false when the jump should be removed, either because it landed or aborted or
     * because the caster is gone. Velocity is zeroed every tick because all motion is done by
     * teleport.
     */
    static boolean jumpTick(Jump j)
            throws Exception {
        Object p = j.cast.p;
        if (!live(p, j.cast.level)
                || PartyUltimate.player(
                        j.cast.id) != p) {
            return false;
        }
        j.t++;
        Object current = pos(p);
        zero(p);
        if (!j.falling) {
            // Rises by the remaining climb to 20 blocks above start, capped at 1.25 per tick, so a
            // free climb takes 16 ticks. Falling starts once 19.99 is reached, the headroom is
            // shorter than asked, or 22 ticks have passed.
            double need = Math.min(
                    Math.max(0,
                            coord(j.start, "y")
                                    + 20
                                    - coord(current,
                                            "y")),
                    1.25);
            double up =
                    safeDistance(p, j.cast.level,
                            0, 1, 0, need);
            if (up > 0) {
                move(p, add(current,
                        0, up, 0));
                j.rise = coord(pos(p),
                        "y") - coord(j.start,
                                "y");
            }
            if (j.rise >= 19.99
                    || up < need
                    || j.t >= 22) {
                j.falling = true;
            }
            return true;
        }
        // Fall speed grows with t and is clamped to 0.5–2.5, then rounded down to a quarter block.
        // For example, t 30 gives 0.5 + 14 × 0.075 = 1.55, so 1.5.
        double want = Math.max(.5,
                Math.min(2.5,
                        .5
                                + (j.t - 16)
                                        * .075));
        double down = safeDistance(p,
                j.cast.level,
                0, -1, 0,
                Math.floor(want * 4) / 4);
        if (down > 0) {
            move(p, add(current,
                    0, -down, 0));
        }
        // Lands once not even one quarter-step down is free. Reaching t 160 while still falling
        // ends the jump without the landing effect.
        if (down < .25) {
            land(j);
            return false;
        }
        if (j.t >= 160) {
            zero(p);
            return false;
        }
        return true;
    }

    static void geo(Fx f, String label,
            Object... args) {
        // Any failure, including a missing class, is swallowed so visuals can never interrupt an
        // ability.
        try {
            SceneDirector.geo(label, args);
        } catch (Exception
                | LinkageError ignored) {
        }
    }

    /**
     * Any kind other than burst or beam draws an orb, and beam adds a fixed 0.7 argument.
     */
    static void shape(Fx f,
            String kind, Object p,
            double scale, int ticks) {
        try {
            Object actor = SceneDirector.hero(
                    "NIKS");
            if (kind.equals("burst")) {
                geo(f, "burst", f.geom,
                        p, actor,
                        scale, ticks);
                return;
            }
            if (kind.equals("beam")) {
                geo(f, "beam", f.geom,
                        p, actor,
                        scale, .7, ticks);
                return;
            }
            geo(f, "orb", f.geom,
                    p, actor,
                    scale, ticks);
        } catch (Exception
                | LinkageError ignored) {
        }
    }

    static void slice(Fx f,
            Object from, Object to, int ticks) {
        try {
            geo(f, "slash", f.geom,
                    from, to,
                    SceneDirector.hero("NIKS"),
                    ticks);
        } catch (Exception
                | LinkageError ignored) {
        }
    }

    /**
     * Runs at t 0 from startFx and at t 1 to 58 from tick. Kind 3 follows the caster's current
     * position each frame; every other kind stays at its fixed start.
     */
    static void frame(Fx f) throws Exception {
        IvanUltimate.Cast c = f.cast;
        c.t = f.t;
        Object origin = f.kind == 3
                ? pos(c.p) : f.start;
        Object goal = f.end;
        switch (f.kind) {
            case 0 -> {
                if (f.t == 0) {
                    Object from = add(origin,
                            0, 1, 0);
                    Object to = add(goal,
                            0, 1, 0);
                    slice(f, from, to, 16);
                    shape(f, "burst", goal,
                            5.0, 22);
                    shape(f, "burst", origin,
                            3.0, 18);
                    slice(f, add(origin,
                            0, 2, 0),
                            add(goal, 0, 2, 0),
                            22);
                    sound(c, origin,
                            "niks044_step_out",
                            1.3f, .8f);
                    sound(c, goal,
                            "niks044_step_in",
                            1.3f, 1f);
                    // Eleven points run evenly from origin to goal, one block up, and cut displays
                    // appear at the six even indices.
                    for (int i = 0;
                            i <= 10; i++) {
                        double t = i / 10.0;
                        Object line = add(origin,
                                (coord(goal, "x")
                                        - coord(origin,
                                                "x"))
                                        * t,
                                1 + (coord(goal,
                                        "y")
                                        - coord(origin,
                                                "y"))
                                        * t,
                                (coord(goal, "z")
                                        - coord(origin,
                                                "z"))
                                        * t);
                        emit(c, "sculk_soul",
                                line, 8, .25);
                        if (i % 2 == 0) {
                            layer(c, "niks78_cut",
                                    line, .45,
                                    1.4, .45,
                                    1.7, 2.7, 1.7,
                                    16);
                        }
                    }
                    layer(c, "shock69_niks",
                            add(goal, 0, .3, 0),
                            1.0, .12, 1.0,
                            5.0, .12, 5.0,
                            18);
                }
            }
            case 1 -> {
                if (f.t == 0) {
                    sound(c, origin,
                            "niks044_leap",
                            1.4f, .9f);
                    layer(c, "seal_niks",
                            add(origin, 0, .15, 0),
                            2, .1, 2,
                            8, .1, 8,
                            22);
                }
                // Pulses at t 0, 4, … 28 (eight times) at wherever the player is during the leap.
                if (f.t <= 28
                        && f.t % 4 == 0) {
                    Object p = pos(c.p);
                    shape(f, "orb",
                            add(p, 0, .6, 0),
                            1.5, 8);
                    emit(c, "sculk_soul",
                            add(p, 0, .2, 0),
                            24, .7);
                    ring(c, p, 2.5, 0,
                            12,
                            "soul_fire_flame");
                }
            }
            case 2 -> {
                if (f.t == 0) {
                    shape(f, "orb",
                            add(origin,
                                    0, 1.4, 0),
                            3.0, 24);
                    shape(f, "burst", origin,
                            12.0, 26);
                    sound(c, origin,
                            "niks044_roar",
                            4f, .8f);
                    sound(c, origin,
                            "niks044_roar_burst",
                            1.4f, .8f);
                    layer(c, "niks78_sigil",
                            add(origin,
                                    0, 1.6, 0),
                            1, 1, 1, 5, 5, 5,
                            28);
                    layer(c, "shock69_niks",
                            add(origin,
                                    0, 1, 0),
                            1, .1, 1,
                            12, .1, 12,
                            22);
                }
                if (f.t % 3 == 0
                        && f.t <= 27) {
                    // The ring radius grows from 1 to 15.04 at t 27.
                    double r =
                            1 + f.t * .52;
                    ring(c, origin, r, 2,
                            32,
                            "soul_fire_flame");
                    ring(c, origin, r, 1.2,
                            24,
                            "sculk_soul");
                    ring(c, origin, r, .3,
                            20, "soul_fire_flame");
                }
            }
            case 3 -> {
                if (f.t == 0) {
                    sound(c, origin,
                            "niks044_pillars_charge",
                            1.4f, .9f);
                    layer(c, "seal_niks",
                            add(origin, 0, .13, 0),
                            1, .08, 1, 15, .08,
                            15, 42);
                    layer(c, "skill034_core",
                            add(origin, 0, 2, 0),
                            .5, .5, .5, 3, 3, 3,
                            32);
                }
                if (f.t <= 24
                        && f.t % 6 == 0) {
                    // The radius grows 3, 5.7, 8.4, 11.1, 13.8, and five beams appear at 8.4 and
                    // 13.8.
                    double r = 3 + f.t * .45;
                    ring(c, origin, r, .3,
                            24, "sculk_soul");
                    if (f.t == 12
                            || f.t == 24) {
                        for (int i = 0;
                                i < 5; i++) {
                            double a = i
                                    * Math.PI * 2
                                    / 5;
                            layer(c,
                                    "beam_niks",
                                    add(origin,
                                            Math.cos(a) * r,
                                            1,
                                            Math.sin(a) * r),
                                    .5, 1, .5,
                                    1, 6, 1, 18);
                        }
                    }
                }
                // The strike needs the effect to reach frame 30. tick drops the effect when its
                // caster is no longer live, so that caster's pillars never hit.
                if (f.t == 30) {
                    c.center = origin;
                    heart(c, origin);
                    shape(f, "burst", origin,
                            15, 24);
                    // Eight pillars stand 45 degrees apart on a radius of 9.
                    for (int i = 0; i < 8;
                            i++) {
                        double a = i
                                * Math.PI / 4;
                        Object b = add(origin,
                                Math.cos(a) * 9,
                                0,
                                Math.sin(a) * 9);
                        pillar(c, b);
                        slice(f, add(b,
                                0, 0, 0),
                                add(b, 0, 8, 0),
                                22);
                    }
                    sound(c, origin,
                            "niks044_pillars_impact",
                            1.5f, .85f);
                    layer(c, "shock69_niks",
                            add(origin,
                                    0, .5, 0),
                            1, .1, 1, 16, .1,
                            16, 22);
                }
            }
            case 4 -> {
                if (f.t == 0) {
                    shape(f, "burst", origin,
                            12, 22);
                    for (int i = 0;
                            i < 3; i++) {
                        // Three slashes cross the centre at 0°, 60° and 120°, each 16 blocks long.
                        double a = i
                                * Math.PI / 3;
                        slice(f, add(origin,
                                Math.cos(a) * 8,
                                .8,
                                Math.sin(a) * 8),
                                add(origin,
                                        -Math.cos(a)
                                                * 8,
                                        .8,
                                        -Math.sin(a)
                                                * 8),
                                18);
                    }
                    sound(c, origin,
                            "niks044_land",
                            2f, .8f);
                    sound(c, origin,
                            "niks044_land_wave",
                            2.5f, .8f);
                    layer(c, "shock69_niks",
                            add(origin,
                                    0, .35, 0),
                            1, .15, 1, 15,
                            .15, 15, 25);
                    layer(c, "seal_niks",
                            add(origin,
                                    0, .12, 0),
                            1, .08, 1, 12,
                            .08, 12, 24);
                    emit(c, "sculk_soul",
                            add(origin,
                                    0, 1, 0),
                            80, 1.6);
                }
                if (f.t <= 24
                        && f.t % 3 == 0) {
                    // Rings expand from radius 1 to 17.8 at t 24.
                    double r = 1.0
                            + f.t * .7;
                    ring(c, origin, r, 1.7,
                            32,
                            "soul_fire_flame");
                    ring(c, origin, r, .4,
                            28,
                            "soul_fire_flame");
                    ring(c, origin, r, 1,
                            20, "sculk_soul");
                }
            }
        }
    }

    /**
     * Clearing server forces the next load to reread settings and reset state, even for the same
     * server object. The hook and registered dispatchers are kept.
     */
    public static void stop() {
        lifts.clear();
        for (Fx f : fx) {
            cleanup(f);
        }
        fx.clear();
        jumps.clear();
        stuns.clear();
        server = null;
    }

    static void cleanup(Fx f) {
        // Below 58, the effect ended early, so its sounds are stopped for every player. The
        // default branch covers kind 4.
        if (f.t < 58) {
            try {
                String[] sounds =
                        switch (f.kind) {
                    case 0 -> new String[]{
                            "step_out",
                            "step_in" };
                    case 1 -> new String[]{
                            "leap" };
                    case 2 -> new String[]{
                            "roar",
                            "roar_burst" };
                    case 3 -> new String[]{
                            "pillars_charge",
                            "pillars_impact" };
                    default -> new String[]{
                            "land",
                            "land_wave" };
                };
                for (String sound : sounds) {
                    IvanUltimate.cmd(f.cast,
                            "stopsound @a hostile "
                                    + "calrarel_legacy:"
                                    + "niks044_" + sound);
                }
            } catch (Exception ignored) {
            }
        }
        geo(f, "clear", f.geom);
        try {
            // Kills every item display carrying this effect's unique tag.
            IvanUltimate.cmd(f.cast,
                    "kill @e[type="
                            + "minecraft:item_display,tag="
                            + f.cast.tag + "]");
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * Inside the owner's bounding box inflated by 48, drops target, last-attacker and warden anger
     * toward that owner. It also erases brain attack memory pointing at the owner and stops
     * navigation after a target or memory is cleared.
     */
    static void mobCalm(Object p)
            throws Exception {
        Object level = call(p, "level");
        Object attackMemory = null;
        try {
            attackMemory = Class.forName(
                    "net.minecraft.world.entity"
                            + ".ai.memory"
                            + ".MemoryModuleType")
                    .getField("ATTACK_TARGET")
                    .get(null);
        } catch (Exception ignored) {
        }
        Object box = call(
                call(p, "getBoundingBox"),
                "inflate", 48.0);
        for (Object e
                : (List<?>) call(level,
                        "getEntitiesOfClass",
                        Class.forName(
                                "net.minecraft.world"
                                        + ".entity.Mob"),
                        box,
                        (java.util.function
                                .Predicate<Object>) v -> true)) {
            if (opt(e,
                    "getTarget") == p) {
                // Wrapping null in an array passes one null argument instead of a null varargs
                // array.
                opt(e, "setTarget",
                        new Object[]{ null });
                NiksCombat016
                        .stopNavigation(e);
            }
            if (opt(e,
                    "getLastHurtByMob") == p) {
                opt(e,
                        "setLastHurtByMob",
                        new Object[]{ null });
            }
            if (NiksCombat016.warden(e)) {
                opt(e, "clearAnger", p);
            }
            if (attackMemory != null) {
                Object brain = opt(e,
                        "getBrain");
                Object memory = opt(brain,
                        "getMemory",
                        attackMemory);
                if (memory instanceof
                        java.util.Optional<?> op
                        && op.orElse(null) == p) {
                    opt(brain,
                            "eraseMemory",
                            attackMemory);
                    NiksCombat016
                            .stopNavigation(e);
                }
            }
        }
    }

    public static void tick(
            Object live) {
        // The clock increments after load, so the first tick after a reset sees clock 1.
        load(live);
        clock++;
        install();
        liftTick();
        if (clock % 4 == 0) livingBody();
        Iterator<Jump> jumpIterator =
                jumps.values().iterator();
        while (jumpIterator.hasNext()) {
            try {
                if (!jumpTick(jumpIterator.next())) {
                    jumpIterator.remove();
                }
            } catch (Exception e) {
                jumpIterator.remove();
                warn(e);
            }
        }
        Iterator<Stun> stunIterator =
                stuns.values().iterator();
        while (stunIterator.hasNext()) {
            Stun s = stunIterator.next();
            try {
                // Also releases creative players and victims whose id now maps to another player
                // object.
                if (clock >= s.until
                        || !live(s.player,
                                s.level)
                        || yes(opt(s.player,
                                "isCreative"))
                        || PartyUltimate.player(
                                PartyUltimate.id(
                                        s.player)) != s.player) {
                    stunIterator.remove();
                    continue;
                }
                // Keeps the stunned player pinned to the anchor point.
                if (PartyUltimate.dist(
                        pos(s.player),
                        s.anchor) > .0012250000000000002) {
                    move(s.player, s.anchor);
                }
                zero(s.player);
            } catch (Exception e) {
                stunIterator.remove();
                warn(e);
            }
        }
        Iterator<Fx> fxIterator =
                fx.iterator();
        while (fxIterator.hasNext()) {
            Fx f = fxIterator.next();
            try {
                f.t++;
                // t increments before the check, so frames run for t 1 to 58 and cleanup happens
                // at t 59.
                if (f.t > 58
                        || !live(f.cast.p,
                                f.cast.level)) {
                    cleanup(f);
                    fxIterator.remove();
                    continue;
                }
                frame(f);
                java.util.Iterator<IvanUltimate.Fx> displayIterator =
                        f.cast.fx.iterator();
                while (displayIterator.hasNext()) {
                    IvanUltimate.Fx display =
                            displayIterator.next();
                    String selector =
                            "@e[type="
                                    + "minecraft:item_display,"
                                    + "tag="
                                    + display.tag()
                                    + ",limit=1]";
                    // Kills each display once the effect's t reaches its until. One tick after its
                    // born frame, a display with a transform gets its interpolation started, with
                    // a duration of at least 1.
                    if (f.t >= display.until()) {
                        IvanUltimate.cmd(f.cast,
                                "kill "
                                        + selector);
                        displayIterator.remove();
                    } else if (f.t
                            == display.born() + 1
                            && display.transform()
                                    != null) {
                        IvanUltimate.cmd(f.cast,
                                "data merge entity "
                                        + selector
                                        + " {start_interpolation"
                                        + ":0,"
                                        + "interpolation_duration:"
                                        + Math.max(1,
                                                display.duration())
                                        + ","
                                        + "transformation:"
                                        + display.transform()
                                        + "}");
                    }
                }
            } catch (Exception e) {
                // A failing effect is cleaned up and dropped, so it cannot throw again on later
                // ticks.
                cleanup(f);
                fxIterator.remove();
                warn(e);
            }
        }
        if (clock % 10 == 0) {
            try {
                for (Object p
                        : PartyUltimate.players()) {
                    if (owner(p)) mobCalm(p);
                }
            } catch (Exception e) {
                warn(e);
            }
        }
    }

    /**
     * until is measured in clock ticks, and anchor is the position where the stun began.
     */
    static record Stun(Object player,
            Object level, Object anchor,
            long until) {
    }

    /**
     * top is an absolute y, and remaining counts the steps still allowed.
     */
    static record Lift(Object player,
            Object level, double top,
            int remaining) {
    }

    /**
     * t counts ticks since the jump began, rise is the height gained above start, and falling
     * marks the descent phase.
     */
    static class Jump {
        final IvanUltimate.Cast cast;
        final Object start;
        int t;
        double rise;
        boolean falling;

        Jump(IvanUltimate.Cast c) {
            cast = c;
            start = c.center;
        }
    }

    static class Fx {
        final IvanUltimate.Cast cast;
        final int kind;
        final Object start, end;
        /**
         * A geometry id for SceneDirector, separate from the cast tag used for display entities.
         */
        final UUID geom =
                UUID.randomUUID();
        int t;

        Fx(IvanUltimate.Cast c, int k,
                Object s, Object e) {
            cast = c;
            kind = k;
            start = s;
            end = e;
        }
    }
}
