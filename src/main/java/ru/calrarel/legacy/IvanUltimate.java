/*
 * Runs a timed area ability for one player, reaching all game objects through reflection helpers
 * and server commands rather than compiled game types. start checks the caster and registers a
 * Cast, tick must run once per server tick to advance every active cast and end it when needed,
 * and frame plays a fixed timeline: visuals and sounds, periodic damage to eligible mobs and
 * healing of allies, then a final blast at frame 220. The static maps and clock hold shared state
 * that stop resets. Each cast tags its display entities so frame can expire them one by one and
 * end can kill whatever is left.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Timed quarantine ultimate: infects hostile mobs in range, heals allied players and ends with a final blast.
 */
public final class IvanUltimate {
    /**
     * Casts in progress keyed by caster UUID; tick iterates and removes from it, and start refuses
     * new casts once it holds two.
     */
    static final Map<UUID, Cast> active = new HashMap<>();
    /**
     * Clock value at which each player may cast again; end overwrites it with clock + 60, so the
     * wait counts from when the cast finishes.
     */
    static final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Counts tick calls since load or the last stop and is only compared against cooldown values.
     */
    static long clock;
    /**
     * Radius of the sphere tested by inside and the amount the caster's bounding box is inflated
     * by to form the search box.
     */
    static final double R = 24.0;
    static final int MAX = 40;

    /** Invokes the first public or declared method with the given name whose parameters accept the arguments. */
    static Object call(Object o, String name, Object... a) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == a.length
                    && compatible(m.getParameterTypes(), a)) {
                m.setAccessible(true);
                return m.invoke(o, a);
            }
        }
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == a.length
                    && compatible(m.getParameterTypes(), a)) {
                m.setAccessible(true);
                return m.invoke(o, a);
            }
        }
        throw new NoSuchMethodException(o.getClass() + " " + name);
    }

    /**
     * Boxes int, float, double, long and boolean parameter types so autoboxed arguments pass
     * isInstance; other primitive types stay unboxed and never match. A null argument matches any
     * type. Example: call(pos, "add", 1.0, 2.0, 3.0) turns double parameters into Double, which
     * the Double arguments satisfy.
     */
    static boolean compatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isPrimitive()) {
                t = t == int.class ? Integer.class : t == float.class ? Float.class :
                        t == double.class ? Double.class : t == long.class ? Long.class :
                                t == boolean.class ? Boolean.class : t;
            }
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared on the exact runtime class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Calls a no-argument getter and widens its Number result, used for vector x, y and z.
     */
    static double n(Object o, String m) throws Exception {
        return ((Number) call(o, m)).doubleValue();
    }

    static String fmt(String s, Object... a) {
        // Locale.ROOT keeps '.' as the decimal separator, so formatted numbers stay valid in
        // commands whatever the server locale.
        return String.format(Locale.ROOT, s, a);
    }

    static String pos(Object v) throws Exception {
        // Produces three coordinates with three decimals, e.g. (1, 64.5, -2) becomes "1.000 64.500
        // -2.000".
        return fmt("%.3f %.3f %.3f", n(v, "x"), n(v, "y"), n(v, "z"));
    }

    static Object at(Cast c, double x, double y, double z) throws Exception {
        // Offsets are taken from the center captured when the cast began, so effects stay where
        // the player stood rather than following them.
        return call(c.center, "add", x, y, z);
    }

    static void cmd(Cast c, String raw) throws Exception {
        // The command is rewritten by ShootingAudio.command first and HeroFx.augment receives the
        // rewritten text, before it runs with the cast's command source.
        raw = ShootingAudio.command(raw);
        HeroFx.augment(c, raw);
        call(call(c.server, "getCommands"), "performPrefixedCommand", c.source, raw);
    }

    static void msg(Object p, String s) {
        try {
            // Any exception while building or sending the message is swallowed, so a failed
            // message never aborts the caller.
            Object component = Class.forName("net.minecraft.network.chat.Component")
                    .getMethod("literal", String.class).invoke(null, s);
            call(p, "sendSystemMessage", component);
        } catch (Exception ignored) {
        }
    }

    static void sound(Cast c, String id, float volume, float pitch) throws Exception {
        // The trailing 0 is the minimum volume for listeners outside the audible range.
        cmd(c, "playsound calrarel_legacy:" + id + " player @a[distance=..64] "
                + pos(c.center) + " " + volume + " " + pitch + " 0");
    }

    static void particle(Cast c, String what, Object p, double dx, double dy, double dz, int count) throws Exception {
        // force mode shows particles at long range; 0.03 is the particle speed.
        cmd(c, fmt("particle minecraft:%s %s %.3f %.3f %.3f 0.03 %d force @a[distance=..64]",
                what, pos(p), dx, dy, dz, count));
    }

    static String tr(double sx, double sy, double sz, boolean floor) {
        // floor=true rotates 90 degrees about X (quaternion x = w = 0.7071068) so a flat model
        // lies on the ground; otherwise the rotation is identity.
        return fmt("{translation:[0f,0f,0f],left_rotation:[%.6ff,0f,0f,%.6ff],scale:["
                        + "%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f]}",
                floor ? 0.7071068 : 0.0, floor ? 0.7071068 : 1.0, sx, sy, sz);
    }

    static void display(Cast c, String key, Object p, double sx, double sy, double sz,
                        double ex, double ey, double ez, boolean floor, int ttl) throws Exception {
        // Each display carries the cast tag, used by end for bulk cleanup, and a unique tag from
        // seq, used by frame. The recorded Fx expires at c.t + ttl; when end scale equals start
        // scale no transform is stored and no interpolation is sent. Interpolation lasts ttl - 2
        // capped at 12, e.g. ttl 22 gives 12 and ttl 8 gives 6.
        String model = HeroFx.mark(key, floor);
        String tag = c.tag + "_" + c.seq++;
        cmd(c, fmt("summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:"
                        + "\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":"
                        + "\"calrarel_legacy:%s\"}},item_display:\"none\",billboard:\"%s\","
                        + "brightness:{sky:15,block:15},view_range:3f,width:64f,height:64f,"
                        + "shadow_radius:0f,transformation:%s}", pos(p), c.tag, tag, model,
                floor ? "fixed" : "vertical", tr(sx, sy, sz, floor)));
        c.fx.add(new Fx(tag, c.t + ttl, c.t,
                sx == ex && sy == ey && sz == ez ? null : tr(ex, ey, ez, floor), Math.min(ttl - 2, 12)));
    }

    static void banner(Cast c, String act) throws Exception {
        // act is inserted into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        cmd(c, "title " + QuietCommands.player(c.id) + " actionbar {\"text\":\"" + act + "\",\"color\":\"gold\"}");
    }

    static void wave(Cast c, double y, double startScale, double endScale, int ttl) throws Exception {
        // Flat ring at the ground that grows from startScale to endScale over its lifetime.
        display(c, "ivan67_wave", at(c, 0, y, 0), startScale, startScale, 1, endScale, endScale, 1, true, ttl);
    }

    static void line(Cast c, Object a, Object b, int phase) throws Exception {
        // Draws 11 spark bursts from a to b, offset sideways by arc, which is zero at both ends
        // (sin 0 and sin π) and largest midway. phase changes the wobble so repeated lines differ;
        // at i = 5, k = 0.5 and arc = sin(9.5 + phase) * 0.36.
        double ax = n(a, "x"), ay = n(a, "y"), az = n(a, "z");
        double dx = n(b, "x") - ax, dy = n(b, "y") - ay, dz = n(b, "z") - az;
        for (int i = 0; i <= 10; i++) {
            double k = i / 10.0;
            double arc = Math.sin(k * Math.PI) * Math.sin(i * 1.9 + phase) * 0.36;
            particle(c, "electric_spark", call(a, "add", dx * k + arc, dy * k + arc * .4, dz * k - arc), .04, .04, .04, 2);
        }
    }

    static void ring(Cast c, double r, int ttl) throws Exception {
        // Floor ring growing from 0.6r to 2r, while beam below widens 1.4 times at a fixed height.
        display(c, "ivan66_ring", at(c, 0, .18, 0), r * .6, r * .6, 1, r * 2, r * 2, 1, true, ttl);
    }

    static void beam(Cast c, Object p, double h, double r, int ttl) throws Exception {
        display(c, "ivan66_beam", p, r, h, 1, r * 1.4, h, 1, false, ttl);
    }

    static boolean live(Object o) throws Exception {
        // Any result other than true counts as dead.
        return Boolean.TRUE.equals(call(o, "isAlive"));
    }

    static boolean inside(Cast c, Object e) throws Exception {
        // Distance is measured from the fixed center including height, so the affected area is a
        // sphere of radius R inside the search box.
        Object p = call(e, "position");
        double dx = n(p, "x") - n(c.center, "x");
        double dy = n(p, "y") - n(c.center, "y");
        double dz = n(p, "z") - n(c.center, "z");
        return dx * dx + dy * dy + dz * dz <= R * R;
    }

    @SuppressWarnings("unchecked")
    static List<Object> entities(Cast c, String type) throws Exception {
        // Uses the box fixed at cast start and an accept-all predicate; callers do the filtering.
        Class<?> cls = Class.forName(type);
        return (List<Object>) call(c.level, "getEntitiesOfClass", cls, c.box, (Predicate<Object>) x -> true);
    }

    static boolean ally(Cast c, Object e) throws Exception {
        // The caster is always an ally; everyone else is tested with isAlliedTo.
        return e == c.p || Boolean.TRUE.equals(call(c.p, "isAlliedTo", e));
    }

    static void damage(Cast c, Object e, float amount) throws Exception {
        // Damage is attributed to the caster as a player attack.
        Object source = call(call(c.level, "damageSources"), "playerAttack", c.p);
        call(e, "hurtServer", c.level, source, amount);
    }

    static void effect(Cast c, Object e, String id, int seconds, int amplifier) throws Exception {
        // Duration is in seconds; the trailing true hides effect particles.
        cmd(c, "effect give " + call(e, "getUUID") + " minecraft:" + id + " " + seconds + " " + amplifier + " true");
    }

    static void heal(Cast c, Object e, float amount) throws Exception {
        // Restores health, clears four harmful effects and grants 3 seconds of Resistance at
        // amplifier 0.
        call(e, "heal", amount);
        for (String bad : List.of("poison", "wither", "weakness", "slowness")) {
            cmd(c, "effect clear " + call(e, "getUUID") + " minecraft:" + bad);
        }
        effect(c, e, "resistance", 3, 0);
    }

    /**
     * Returns 1 on success and 0 otherwise. It refuses dead or spectating players, players with a
     * cast here or in the module's active or previews maps, players on cooldown, and any request
     * while two casts run. The cooldown message rounds up: 21 ticks left gives (21 + 19) / 20 = 2
     * seconds.
     */
    public static int start(Object module, Object ctx) {
        Object p = null;
        try {
            Object src = call(ctx, "getSource");
            p = call(src, "getPlayerOrException");
            UUID id = (UUID) call(p, "getUUID");
            if (!live(p) || Boolean.TRUE.equals(call(p, "isSpectator"))) {
                return 0;
            }
            // module must declare maps named active and previews directly on its class, since
            // field does not search superclasses.
            if (active.containsKey(id) || ((Map<?, ?>) field(module, "active")).containsKey(id)
                    || ((Map<?, ?>) field(module, "previews")).containsKey(id)) {
                msg(p, "§cСначала завершите активную способность.");
                return 0;
            }
            long left = cooldown.getOrDefault(id, 0L) - clock;
            if (left > 0) {
                msg(p, "§cКарантин восстанавливается: " + ((left + 19) / 20) + " с.");
                return 0;
            }
            if (active.size() >= 2) {
                msg(p, "§cНа сервере уже два карантина.");
                return 0;
            }
            Object server = call(src, "getServer");
            Cast c = new Cast(p, src, server);
            active.put(id, c);
            // Blocks recasting while this cast runs; end replaces it with a value counted from the
            // cast's end.
            cooldown.put(id, clock + 60L);
            msg(p, "§2§lГЛЕБ ОРЛОВ §8• §aЧёрный карантин");
            SceneDirector.markAt(p, "IVAN", c.center);
            return 1;
        } catch (Exception e) {
            System.err.println("[Ivan66 start] " + e);
            if (p != null) {
                msg(p, "§cНе удалось запустить карантин. Проверьте latest.log.");
            }
            return 0;
        }
    }

    public static void cancel(Object ctx) {
        try {
            Object p = call(call(ctx, "getSource"), "getPlayerOrException");
            // Removing before end means tick will not end the same cast again.
            Cast c = active.remove((UUID) call(p, "getUUID"));
            if (c != null) {
                end(c);
            }
        } catch (Exception e) {
            System.err.println("[Ivan66 cancel] " + e);
        }
    }

    public static void stop() {
        // Ends every cast before clearing; cooldowns are cleared with the clock, so resetting
        // clock to 0 leaves no stale expiry values.
        for (Cast c : active.values()) {
            end(c);
        }
        active.clear();
        cooldown.clear();
        clock = 0;
    }

    static void end(Cast c) {
        // end does not remove the cast from active; every caller does that itself.
        cooldown.put(c.id, clock + 60L);
        try {
            // Kills every display with the cast tag, including those still listed in fx.
            cmd(c, "execute if entity @e[type=minecraft:item_display,tag=" + c.tag
                    + "] run kill @e[type=minecraft:item_display,tag=" + c.tag + "]");
        } catch (Exception e) {
            System.err.println("[Ivan66 cleanup] " + e);
        }
        SceneDirector.mark(c.p, "IVAN", true);
    }

    public static void tick(Object server) {
        // Advances clock even when no cast is active.
        clock++;
        Iterator<Cast> it = active.values().iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            try {
                // Ends the cast when the caster is dead, in a different level, no longer the same
                // instance in the player list, or has run 270 frames; frame increments t, so frame
                // 270 is the last one played.
                if (!live(c.p) || call(c.p, "level") != c.level
                        || call(call(server, "getPlayerList"), "getPlayer", c.id) != c.p
                        || c.t >= 270) {
                    end(c);
                    it.remove();
                    continue;
                }
                frame(c);
            } catch (Exception | LinkageError e) {
                System.err.println("[Ivan66 tick] " + e);
                end(c);
                it.remove();
            }
        }
    }

    static void frame(Cast c) throws Exception {
        HeroFx.cast(c, "IVAN");
        // t counts from 1. Timeline: 1 intro, 20 quarantine starts, every 10 frames up to 200
        // ambient visuals, every 20 frames from 20 to 200 infection and healing, 190 windup, 200
        // and 210 energy lines, 220 blast, 226 and 238 aftershock waves, 250 closing banner.
        int t = ++c.t;
        // Kills displays whose lifetime ran out and, on the frame after a display's summon, starts
        // interpolation toward its stored end transform.
        for (Iterator<Fx> it = c.fx.iterator(); it.hasNext(); ) {
            Fx f = it.next();
            String selector = "@e[type=minecraft:item_display,tag=" + f.tag + ",limit=1]";
            if (t >= f.until) {
                cmd(c, "execute if entity " + selector + " run kill " + selector);
                it.remove();
            } else if (t == f.born + 1 && f.transform != null) {
                cmd(c, "data merge entity " + selector + " {start_interpolation:0,"
                        + "interpolation_duration:" + f.duration + ",transformation:" + f.transform + "}");
            }
        }
        if (t == 1) {
            sound(c, "ivan66_intro", 2, 1);
            banner(c, "ЧЁРНЫЙ КАРАНТИН • Подготовка");
            display(c, "ivan66_vial", at(c, 0, 1.6, 0), 1, 1, 1, 1.4, 1.4, 1.4, false, 22);
            // Lifetime 219 lets the boundary last until frame 220, the blast.
            display(c, "ivan67_boundary", at(c, 0, .11, 0), 10, 10, 1, 57.2, 57.2, 1, true, 219);
        }
        if (t == 20) {
            sound(c, "ivan66_glass", 2.5f, 1);
            sound(c, "ivan66_quarantine", 2, 1);
            particle(c, "flash", at(c, 0, 1, 0), 0, 0, 0, 1);
            wave(c, .18, 2, 50, 22);
            msg(c.p, "§aКАРАНТИН §7• Враги заражаются, союзники восстанавливают здоровье. Взрыв через 10 секунд.");
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                beam(c, at(c, Math.cos(a) * 22, 2, Math.sin(a) * 22), 4, 1.2, 24);
            }
        }
        if (t >= 20 && t <= 200 && t % 10 == 0) {
            // Seconds until the blast, rounded up: at t = 20, (200 + 19) / 20 = 10; at t = 200, 39
            // / 20 = 1.
            banner(c, "КАРАНТИН • " + Math.max(1, (220 - t + 19) / 20) + " с • Заряд " + c.charge + "/100");
            particle(c, "spore_blossom_air", at(c, 0, 1.1, 0), 12, .6, 12, 25);
            if (t % 20 == 0) {
                wave(c, .2, 3, R * 2, 20);
            }
            for (int i = 0; i < 8; i++) {
                // Eight points on a radius-23 circle that turns 0.018 radians per frame.
                double a = i * Math.PI / 4 + t * .018;
                particle(c, "witch", at(c, Math.cos(a) * 23, .45, Math.sin(a) * 23), .22, .35, .22, 4);
            }
        }
        // Runs at frames 20, 40, …, 200: ten pulses.
        if (t >= 20 && t <= 200 && t % 20 == 0) {
            int seen = 0;
            for (Object e : entities(c, "net.minecraft.world.entity.Mob")) {
                // seen counts only mobs that were affected, so up to MAX eligible mobs are hit per
                // pulse.
                if (seen >= MAX) {
                    break;
                }
                if (live(e) && inside(c, e) && HostileTargets.eligible(e, c.p)) {
                    seen++;
                    UUID id = (UUID) call(e, "getUUID");
                    // stacks counts pulses per mob, though only key presence is read later; charge
                    // rises by one per affected mob per pulse and stops at 100.
                    c.stacks.merge(id, 1, Integer::sum);
                    c.charge = Math.min(100, c.charge + 1);
                    damage(c, e, 3);
                    effect(c, e, "slowness", 2, 1);
                    Object at = call(e, "position");
                    display(c, "ivan67_infected", call(at, "add", 0.0, .12, 0.0), 1.5, 1.5, 1, 2.6, 2.6, 1, true, 18);
                    display(c, "ivan67_infected", call(at, "add", 0.0, 2.4, 0.0), .85, .85, 1, .85, .85, 1, false, 18);
                    particle(c, "witch", call(at, "add", 0.0, 1.0, 0.0), .3, .5, .3, 5);
                }
            }
            for (Object player : entities(c, "net.minecraft.server.level.ServerPlayer")) {
                if (live(player) && inside(c, player) && ally(c, player)) {
                    heal(c, player, 2);
                    Object at = call(player, "position");
                    display(c, "ivan67_heal", call(at, "add", 0.0, .12, 0.0), 1.4, 1.4, 1, 3, 3, 1, true, 18);
                    particle(c, "happy_villager", call(at, "add", 0.0, 1.0, 0.0), .35, .6, .35, 6);
                }
            }
        }
        if (t == 190) {
            sound(c, "ivan66_rise", 2.5f, 1);
            display(c, "ivan67_core", at(c, 0, 4, 0), 2, 2, 1, 7, 7, 1, false, 30);
            display(c, "ivan67_boundary", at(c, 0, .24, 0), 22, 22, 1, 7, 7, 1, true, 29);
            msg(c.p, "§6Диагноз поставлен. §aФинальный выброс через 1,5 секунды!");
        }
        if (t == 200 || t == 210) {
            // Countdown shows 2 at frame 200 and 1 at frame 210.
            banner(c, "ФИНАЛЬНЫЙ ВЫБРОС • " + ((220 - t) / 10) + " • Заряд " + c.charge + "/100");
            int lines = 0;
            for (Object e : entities(c, "net.minecraft.world.entity.Mob")) {
                if (live(e) && inside(c, e) && HostileTargets.eligible(e, c.p)
                        && c.stacks.containsKey((UUID) call(e, "getUUID")) && lines++ < 12) {
                    line(c, call(call(e, "position"), "add", 0.0, 1.0, 0.0), at(c, 0, 4, 0), t + lines);
                }
            }
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                line(c, at(c, Math.cos(a) * 20, .8, Math.sin(a) * 20), at(c, 0, 4, 0), i);
            }
        }
        if (t == 220) {
            SceneDirector.release(c.p);
            display(c, "stellar69_ivan", at(c, 0, 5, 0), 7, 7, 7, 25, 25, 25, false, 22);
            display(c, "shock69_ivan", at(c, 0, .33, 0), 6, 1, 6, 56, 1, 56, false, 24);
            display(c, "blast67_ivan", at(c, 0, 5, 0), 5, 5, 5, 27, 27, 27, false, 27);
            sound(c, "ivan66_final", 4, 1);
            banner(c, "ЛЕКАРСТВО ОТ СМЕРТИ • ВЫБРОС");
            particle(c, "flash", at(c, 0, 2, 0), 0, 0, 0, 1);
            wave(c, .28, 5, 64, 28);
            beam(c, at(c, 0, 16, 0), 32, 6, 32);
            display(c, "ivan67_core", at(c, 0, 4, 0), 4, 4, 1, 15, 15, 1, false, 28);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                display(c, "ivan67_spark", at(c, Math.cos(a) * 15, 3, Math.sin(a) * 15), 2, 6, 1, 4, 12, 1, false, 23);
            }
            for (Object e : entities(c, "net.minecraft.world.entity.Mob")) {
                if (live(e) && inside(c, e) && HostileTargets.eligible(e, c.p)
                        && c.stacks.containsKey((UUID) call(e, "getUUID"))) {
                    display(c, "ivan67_infected", call(call(e, "position"), "add", 0.0, .2, 0.0), 2, 2, 1, 5, 5, 1, true, 16);
                    // Damage is 20 + min(40, 0.4 × charge): charge 100 gives 60, charge 25 gives
                    // 30.
                    damage(c, e, 20 + Math.min(40, c.charge * .4f));
                }
            }
            for (Object player : entities(c, "net.minecraft.server.level.ServerPlayer")) {
                if (live(player) && inside(c, player) && ally(c, player)) {
                    // Healing is min(20, 8 + 0.12 × charge): charge 100 gives 20, charge 50 gives
                    // 14.
                    heal(c, player, Math.min(20, 8 + c.charge * .12f));
                    display(c, "ivan67_heal", call(call(player, "position"), "add", 0.0, .12, 0.0), 2, 2, 1, 5, 5, 1, true, 25);
                }
            }
        }
        if (t == 226 || t == 238) {
            // The first aftershock wave grows to 56, the second to 48.
            wave(c, .3, 6, t == 226 ? 56 : R * 2, 24);
            particle(c, "spore_blossom_air", at(c, 0, 2, 0), 12, 1.4, 12, 48);
        }
        if (t == 250) {
            banner(c, "КАРАНТИН ЗАВЕРШЁН");
        }
    }

    /**
     * Per-cast state: t is the frame counter, charge runs 0 to 100, seq numbers display tags,
     * stacks maps infected mob UUIDs to pulse counts, and fx lists displays still alive.
     */
    static class Cast {
        Object p, level, source, center, server, box;
        UUID id;
        String tag;
        int t, charge, seq;
        Map<UUID, Integer> stacks = new HashMap<>();
        List<Fx> fx = new ArrayList<>();

        /**
         * Captures level, center and search box once, so later movement of the caster does not
         * move the area; the tag is the UUID without hyphens.
         */
        Cast(Object p, Object source, Object server) throws Exception {
            this.p = p;
            this.source = QuietCommands.source(PartyUltimate.castSource(source, p, server));
            this.server = server;
            level = call(p, "level");
            center = call(p, "position");
            box = call(call(p, "getBoundingBox"), "inflate", R);
            id = (UUID) call(p, "getUUID");
            tag = "ivan66_" + id.toString().replace("-", "");
        }
    }

    /**
     * until is the frame that kills the display, born the summon frame, transform null when
     * nothing animates, and duration the interpolation length in ticks.
     */
    record Fx(String tag, int until, int born, String transform, int duration) {
    }
}
