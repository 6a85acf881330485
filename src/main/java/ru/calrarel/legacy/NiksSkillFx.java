/*
 * Plays a timed visual sequence for skills 0 to 3 using particles, sounds and item_display models,
 * advanced once per server tick. start builds a Scene from a cast, gives the cast a unique tag and
 * runs frame 0. tick then advances each scene, runs frame for the new tick, and works through the
 * cast's timed model entries, killing expired displays and sending each end transform once. The
 * static scene list is shared with install's entity-load listener, which discards tagged displays
 * that no live scene owns. The list is tied to one server object and is cleared whenever that
 * object changes.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class NiksSkillFx {

    /**
     * Live scenes in start order; start adds to it, tick removes finished or failed scenes, and
     * stop and server changes clear it.
     */
    static final List<Scene> scenes = new ArrayList<>();
    /**
     * The server the scene list belongs to; stop sets it to null, so the next tick only resets
     * state.
     */
    static Object server;
    static boolean warned;
    static boolean installed;

    /**
     * Fixes the start point (the cast's center), the player's position at start, and the look
     * direction for the whole scene; t counts ticks from 0.
     */
    static final class Scene {
        final IvanUltimate.Cast c;
        final int skill;
        final Object start;
        final Object end;
        final Object dir;
        final double dx, dy, dz;
        int t;

        Scene(IvanUltimate.Cast c, int skill) throws Exception {
            this.c = c;
            this.skill = skill;
            start = c.center;
            end = PartyUltimate.pos(c.p);
            // The look angle is read once, so turning afterwards does not change dx, dy or dz.
            dir = PartyUltimate.call(c.p, "getLookAngle");
            dx = val(dir, "x");
            dy = val(dir, "y");
            dz = val(dir, "z");
        }
    }

    static double val(Object vec, String axis) throws Exception {
        return NiksCombat016.coord(vec, axis);
    }

    static Object add(Object pos, double x, double y, double z) throws Exception {
        return PartyUltimate.add(pos, x, y, z);
    }

    static void emit(Scene s, String particle, Object pos, int count, double radius) throws Exception {
        ScarletParticles.skill(s, particle, pos, count, radius);
    }

    static void snd(Scene s, String id, float volume, float pitch) throws Exception {
        IvanUltimate.sound(s.c, id, volume, pitch);
    }

    /**
     * Tries the two-argument swing first, then the one-argument form.
     */
    static void swing(Scene s, String hand) {
        try {
            Class<?> hands = Class.forName("net.minecraft.world.InteractionHand");
            // The hand constant is read from the enum by name, as "MAIN_HAND" or "OFF_HAND".
            Object h = hands.getField(hand).get(null);
            PartyUltimate.call(s.c.p, "swing", h, true);
        } catch (Exception ignored) {
            try {
                Class<?> hands = Class.forName("net.minecraft.world.InteractionHand");
                Object h = hands.getField(hand).get(null);
                PartyUltimate.call(s.c.p, "swing", h);
            } catch (Exception exception) {
                // The swing animation is optional.
            }
        }
    }

    static String transform(double sx, double sy, double sz) {
        // Only the scale varies; translation and both rotations stay at identity.
        return IvanUltimate.fmt("{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f]}", sx, sy, sz);
    }

    static void model(Scene s, String modelId, Object pos,
                      double sx, double sy, double sz, double ex, double ey, double ez, boolean fixed, int life) throws Exception {
        // The incremented sequence number gives every model its own tag, so its timed entry can
        // target exactly one entity.
        String tag = s.c.tag + "_" + s.c.seq++;
        // The display is summoned at its start scale, and tick applies the end transform later.
        String startTransform = transform(sx, sy, sz), endTransform = transform(ex, ey, ez);
        // Three tags go on the display: the cast tag so cleanup can kill it, the unique tag for
        // its timed entry, and the shared FX tag checked by the load listener; fixed selects
        // billboard "fixed", otherwise "vertical".
        IvanUltimate.cmd(s.c, IvanUltimate.fmt(
                "summon minecraft:item_display %s {Tags:[\"%s\",\"%s\",\"calrarel_skill034_fx\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:%s\"}},item_display:\"none\",billboard:\"%s\",brightness:{sky:15,block:15},view_range:3f,width:64f,height:64f,shadow_radius:0f,transformation:%s}",
                IvanUltimate.pos(pos), s.c.tag, tag, modelId, fixed ? "fixed" : "vertical", startTransform));
        // The entity lives until s.t + life, and its grow transform lasts min(12, life - 2) ticks:
        // life 8 gives 6, life 40 gives 12.
        s.c.fx.add(new IvanUltimate.Fx(tag, s.t + life, s.t, endTransform, Math.min(12, life - 2)));
    }

    public static void start(IvanUltimate.Cast cast, int skill) {
        // The model signal fires for every skill value, including ones rejected by the range check
        // below.
        NiksModelSignal.skill(cast, skill);
        try {
            if (skill < 0 || skill > 3) return;
            // A change of server object drops scenes from the old server without kill commands,
            // since their entities cannot be reached from here.
            if (server != cast.server) { scenes.clear(); server = cast.server; }
            // A fresh random tag per cast lets cleanup kill, and the load listener recognise, only
            // this cast's displays.
            cast.tag = "calrarel_skill034_" + UUID.randomUUID().toString().replace("-", "");
            // The constructor reads the player's position and look angle; if either read throws,
            // the scene is never added.
            Scene s = new Scene(cast, skill);
            scenes.add(s);
            // Frame 0 runs immediately; tick then drives frames 1 through duration(skill).
            frame(s);
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a missing class ends only this start.
            warn(e);
        }
    }
    /**
     * Only the first failure is printed, so a broken hook does not flood the log every tick.
     */
    static void warn(Throwable e) { if (!warned) { warned = true; System.err.println("[CALRAREL skill choreography] " + e); } }

    // Remove only FX copies whose owning invocation ended/disconnected.
    public static void install() {
        // Registers the load listener at most once per class load.
        if (installed) return;
        // The flag is set before registration, so a failed registration is not retried.
        installed = true;
        try {
            Class<?> entityEvents = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents");
            NiksCombat016.event(entityEvents, "ENTITY_LOAD", "Load", (Object proxy, Method method, Object[] args) -> {
                // args[0] is treated as the loaded entity, and every path returns null.
                if (args == null || args.length < 1) return null;
                Object entity = args[0];
                try {
                    Object raw = PartyUltimate.call(entity, "entityTags");
                    // Only entities carrying the shared FX tag are checked; any other entity is
                    // left alone.
                    if (!(raw instanceof Set<?> tags) || !tags.contains("calrarel_skill034_fx")) return null;
                    boolean owned = false;
                    for (Scene s : scenes)
                        if (tags.contains(s.c.tag)) { owned = true; break; }
                    // An FX display whose cast tag matches no live scene, such as one loaded with
                    // a chunk after its scene ended, is discarded.
                    if (!owned) PartyUltimate.call(entity, "discard");
                } catch (Exception ignored) { }
                return null;
            });
        } catch (Exception | LinkageError e) {
            warn(e);
        }
    }
    public static void stop() {
        // Every scene's displays are killed by cast tag before the list is cleared and the server
        // reset.
        for (Scene s : scenes) cleanup(s);
        scenes.clear();
        server = null;
    }

    static void cleanup(Scene s) {
        // One kill removes every item_display carrying the cast tag; a failure is only warned.
        try { IvanUltimate.cmd(s.c, "kill @e[type=minecraft:item_display,tag=" + s.c.tag + "]"); }
        catch (Exception | LinkageError e) { warn(e); }
    }

    public static void tick(Object srv) {
        // On a server switch this tick only resets the state; no scene advances.
        if (server != srv) { scenes.clear(); server = srv; return; }
        Iterator<Scene> it = scenes.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            try {
                // The scene ends when the player object for the id was replaced, is no longer
                // live, or has changed level.
                if (PartyUltimate.player(s.c.id) != s.c.p || !IvanUltimate.live(s.c.p)
                        || PartyUltimate.call(s.c.p, "level") != s.c.level) {
                    cleanup(s); it.remove(); continue;
                }
                s.t++;
                int duration = duration(s.skill);
                // With frame 0 run in start, frames 0..duration run, and the scene is removed at
                // duration + 1.
                if (s.t > duration) { cleanup(s); it.remove(); continue; }
                // The cast's t follows the scene tick before the frame runs.
                s.c.t = s.t;
                frame(s);
                var fxIterator = s.c.fx.iterator();
                while (fxIterator.hasNext()) {
                    IvanUltimate.Fx effect = fxIterator.next();
                    // limit=1 is enough because each model tag is unique.
                    String selector = "@e[type=minecraft:item_display,tag=" + effect.tag() + ",limit=1]";
                    // Expired displays are killed and dropped; otherwise the stored end transform
                    // is sent once, one tick after the summon.
                    if (s.t >= effect.until()) {
                        IvanUltimate.cmd(s.c, "kill " + selector);
                        fxIterator.remove();
                    } else if (s.t == effect.born() + 1 && effect.transform() != null) {
                        // A model with life 8 gets interpolation_duration 6; with life 2 or less,
                        // min(12, life - 2) is 0 or below, and max raises it to 1.
                        IvanUltimate.cmd(s.c, "data merge entity " + selector + " {start_interpolation:0,interpolation_duration:" + Math.max(1, effect.duration()) + ",transformation:" + effect.transform() + "}");
                    }
                }
            } catch (Exception | LinkageError e) {
                // Any failure ends the scene and kills its displays.
                warn(e); cleanup(s); it.remove();
            }
        }
    }

    /**
     * start keeps skill in 0..3, so the default branch is skill 3.
     */
    static int duration(int skill) {
        // Skill 0 runs frames 0 to 24 and is removed on tick 25.
        return switch (skill) {
            case 0 -> 24;
            case 1 -> 30;
            case 2 -> 20;
            default -> 48;
        };
    }

    static Object along(Scene s, double distance) throws Exception {
        // Gives a point distance blocks along the look direction, raised 1.25; looking along +x
        // with distance 2, this is start plus (2, 1.25, 0).
        return add(s.start, s.dx * distance, 1.25 + s.dy * distance, s.dz * distance);
    }

    /**
     * Linear blend from start (r = 0) to end (r = 1), lifted 1.0 block.
     */
    static Object path(Scene s, double r) throws Exception {
        return add(s.start,
                (val(s.end, "x") - val(s.start, "x")) * r,
                1.0 + (val(s.end, "y") - val(s.start, "y")) * r,
                (val(s.end, "z") - val(s.start, "z")) * r);
    }

    /**
     * Points are spread evenly around a full turn; a count of 0 emits nothing.
     */
    static void ring(Scene s, Object centre, double radius, double y, int count, String particle, double phase) throws Exception {
        for (int i = 0; i < count; i++) {
            // phase turns the whole ring; with count 24 the points are 15 degrees apart.
            double a = phase + Math.PI * 2.0 * i / count;
            emit(s, particle, add(centre, Math.cos(a) * radius, y, Math.sin(a) * radius), 1, 0.06);
        }
    }

    static void frame(Scene s) throws Exception {
        // RequiemVfx.scarletSkill runs every frame before the schedule for the skill.
        RequiemVfx.scarletSkill(s);
        int t = s.t;
        Object c = s.start;
        switch (s.skill) {
            case 0 -> {
                if (t == 0) {
                    swing(s, "MAIN_HAND");
                    snd(s, "ss92_grav_fire", 0.9f, 1.0f);
                    model(s, "skill034_core", along(s, 1.2), 0.7, 0.7, 0.7, 1.6, 1.6, 1.6, false, 8);
                }
                // Even ticks 0 to 12 give 7 expanding rings along the look line.
                if (t <= 12 && t % 2 == 0) {
                    // The distance grows from 2 to 30 over ticks 0..12; at t = 6 it is 16, giving
                    // a radius of 1.54.
                    double distance = 2.0 + 28 * t / 12.0;
                    Object centre = along(s, distance);
                    double radius = 0.5 + distance * 0.065;
                    emit(s, "sonic_boom", centre, 1, 0.01);
                    // Local basis perpendicular to the launch direction.
                    double ax = -s.dz, az = s.dx, al = Math.hypot(ax, az);
                    // A look straight up or down has almost no horizontal part, so the x axis is
                    // used instead.
                    if (al < 0.01) { ax = 1; az = 0; al = 1; }
                    ax /= al; az /= al;
                    // b is a crossed with the look direction, so a and b together span the plane
                    // at right angles to the look.
                    double bx = -s.dy * az, by = s.dx * az - s.dz * ax, bz = s.dy * ax;
                    for (int i = 0; i < 12; i++) {
                        // 12 points, 30 degrees apart.
                        double a = Math.PI * i / 6.0;
                        emit(s, "soul_fire_flame", add(centre,
                                radius * (ax * Math.cos(a) + bx * Math.sin(a)),
                                radius * by * Math.sin(a),
                                radius * (az * Math.cos(a) + bz * Math.sin(a))), 1, 0.03);
                    }
                }
                if (t == 12) {
                    snd(s, "ss92_grav_burst", 0.65f, 1.15f);
                    emit(s, "sculk_soul", along(s, 30), 18, 0.8);
                }
            }
            case 1 -> {
                if (t == 0) {
                    swing(s, "MAIN_HAND");
                    snd(s, "ss92_gungnir_crack", 0.9f, 0.9f);
                    model(s, "seal_niks", add(c, 0, 0.12, 0), 1.6, 0.08, 1.6, 7.0, 0.08, 7.0, true, 20);
                }
                // Rings run on ticks 0, 4, 8, 12 and 16, and t * 0.08 turns each later ring a
                // little further.
                if (t <= 16 && t % 4 == 0) {
                    // The radius grows from 1.1 at t = 0 to 7.0 at t = 16; at t = 8 it is 4.05.
                    double radius = 1.1 + 5.9 * t / 16.0;
                    for (int i = 0; i < 8; i++) {
                        double a = Math.PI * i / 4.0 + t * 0.08;
                        Object p = add(c, Math.cos(a) * radius, 0.3, Math.sin(a) * radius);
                        emit(s, "sculk_soul", p, 5, 0.25);
                        // Spikes are placed only on ticks 4 and 12, one at each of the 8 points.
                        if (t == 4 || t == 12)
                            model(s, "skill034_spike", add(p, 0, 0.15, 0), 0.65, 0.25, 0.65,
                                    1.0, 2.7, 1.0, false, 12);
                    }
                }
                // These two closing rings run after the expansion has finished on tick 16.
                if (t == 18) { snd(s, "ss92_grav_burst", 0.7f, 0.8f); ring(s, c, 7.0, 0.4, 24, "soul_fire_flame", 0); }
                if (t == 24) ring(s, c, 6.0, 0.3, 16, "sculk_soul", 0.2);
            }
            case 2 -> {
                if (t == 0) {
                    swing(s, "MAIN_HAND");
                    snd(s, "ss92_lib_ws_warp_out", 0.9f, 0.8f);
                    // 11 points including both ends; models are placed at even i only, which makes
                    // 6.
                    for (int i = 0; i <= 10; i++) {
                        Object p = path(s, i / 10.0);
                        emit(s, "soul_fire_flame", p, 6, 0.23);
                        if (i % 2 == 0)
                            model(s, "niks78_cut", p, 0.7, 1.4, 0.7, 1.7, 2.4, 1.7, false, 10);
                    }
                }
                // On tick 4 the impact lands at the player's starting position, not at the start
                // point.
                if (t == 4) {
                    snd(s, "ss92_lib_ws_warp_in", 0.9f, 0.95f);
                    model(s, "shock69_niks", add(s.end, 0, 0.35, 0), 1.0, 0.1, 1.0, 4.0, 0.1, 4.0, true, 12);
                    emit(s, "sculk_soul", add(s.end, 0, 1.0, 0), 28, 0.8);
                }
                // Dividing by 7 makes i = 0..7 reach both the start and the end.
                if (t <= 12 && t % 4 == 0)
                    for (int i = 0; i < 8; i++) emit(s, "sculk_soul", path(s, i / 7.0), 2, 0.23);
            }
            case 3 -> {
                if (t == 0) {
                    swing(s, "OFF_HAND");
                    snd(s, "ss92_grav_assemble", 0.85f, 0.85f);
                    model(s, "seal_niks", add(c, 0, 0.18, 0), 1.0, 0.08, 1.0, 9.0, 0.08, 9.0, true, 40);
                    model(s, "niks78_sigil", add(c, 0, 2.2, 0), 1.0, 1.0, 1.0, 3.5, 3.5, 3.5, true, 30);
                }
                // Ticks 0 to 36 in steps of 4 give 10 pairs of counter-rotating rings.
                if (t <= 36 && t % 4 == 0) {
                    // The radius grows by 0.35 per tick and reaches its cap of 9 at t = 20.
                    double radius = Math.min(9.0, 2.0 + t * 0.35);
                    ring(s, c, radius, 0.25, 24, "soul_fire_flame", t * 0.09);
                    ring(s, c, radius * 0.63, 0.55, 12, "sculk_soul", -t * 0.13);
                    // Six beams sit 60 degrees apart on the current radius: 6.2 at t = 12 and 9 at
                    // t = 24.
                    if (t == 12 || t == 24) {
                        for (int i = 0; i < 6; i++) {
                            double a = Math.PI * i / 3.0;
                            model(s, "beam_niks", add(c, Math.cos(a) * radius, 1.8, Math.sin(a) * radius),
                                    0.4, 1.0, 0.4, 0.65, 4.0, 0.65, false, 12);
                        }
                    }
                }
                // Tick 34 is not a multiple of 4, so the collapse has its own check; it uses the
                // capped radius of 9.
                if (t == 34) {
                    snd(s, "ss92_star_collapse", 0.95f, 0.8f);
                    model(s, "shock69_niks", add(c, 0, 0.6, 0), 2.0, 0.15, 2.0, 10.0, 0.15, 10.0, true, 12);
                    ring(s, c, 9.0, 0.5, 32, "sculk_soul", 0);
                }
            }
            default -> { }
        }
    }
}
