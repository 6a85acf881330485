/*
 * Runs timed, per-caster ultimate scenes for three heroes, advanced one server tick at a time.
 * start() checks the caster, builds a Scene keyed by its cast id and stores it in the shared
 * active map; tick() then either advances each scene through frame() or tears it down through
 * end() and drops it. frame() bumps the scene clock, expires or animates tracked display entities,
 * then runs hero timelines keyed on exact tick numbers, handing uriel scenes to
 * LegionSeal059.frame. Visuals, sounds and damage go through small helpers that issue server
 * commands or delegate to IvanUltimate and PartyUltimate, and stop() ends every scene and empties
 * the map.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ThreeUltimates {
    /**
     * Live scenes keyed by cast id; start refuses a seventh entry, and only tick's iterator or
     * stop remove entries.
     */
    static final Map<UUID, Scene> active = new HashMap<>();
    static final String[] HEROES = {"uriel", "bard", "mira"};

    /**
     * Per-cast state: the effect cast, the hero name, a tick counter that starts at 0 and is
     * raised once per frame, and one emergence flag per demon.
     */
    static final class Scene {
        IvanUltimate.Cast fx;
        String hero;
        int t;
        /**
         * Index 0 to 2 matches the demon tables below; true means the warden accepted the EMERGING
         * pose, so its rise and descent are not faked by teleports.
         */
        boolean[] nativeRise = new boolean[3];

        Scene(Object p, String hero) throws Exception {
            this.hero = hero;
            fx = new IvanUltimate.Cast(p, PartyUltimate.source(p), PartyUltimate.server);
            // Every summoned entity carries this tag, so end can remove the whole scene with one
            // selector; demon and chain tags extend it with suffixes.
            fx.tag = "calrarel84_" + fx.id.toString().replace("-", "");
            // The caster's bounding box grown by 30 blocks in each direction, stored on the cast.
            fx.box = PartyUltimate.call(PartyUltimate.call(p, "getBoundingBox"), "inflate", 30D);
        }
    }

    /**
     * Returns 1 when a scene is registered and 0 on any refusal: the uriel precheck, six scenes
     * already live, a dead caster or a spectator. The scene is stored before the marker and title
     * message are sent.
     */
    static int start(Object p, String hero) throws Exception {
        if (hero.equals("uriel") && !LegionSeal059.canStart(p)) return 0;
        if (active.size() >= 6 || !IvanUltimate.live(p) || Boolean.TRUE.equals(PartyUltimate.call(p, "isSpectator"))) return 0;
        Scene s = new Scene(p, hero);
        active.put(s.fx.id, s);
        SceneDirector.markAt(p, hero.toUpperCase(Locale.ROOT), s.fx.center);
        PartyUltimate.msg(p, "§b§l" + PartyUltimate.title(hero));
        return 1;
    }

    static Object at(Scene s, double rx, double y, double rz) throws Exception {
        return IvanUltimate.at(s.fx, rx, y, rz);
    }

    static void fx(Scene s, String model, Object pos, double sx, double sy, double sz, double startScale, int life) throws Exception {
        // Disk models keep a fixed .04 height. The first size triple is the full size times startScale,
        // the second is the full size. For example, 25 with .12 gives 3.
        boolean disk = model.startsWith("seal_") || model.startsWith("shock69_") || model.startsWith("sigil84_");
        IvanUltimate.display(s.fx, model, pos, sx * startScale, disk ? .04 : sy * startScale, sz * startScale, sx, disk ? .04 : sy, sz, false, life);
    }

    static void sound(Scene s, String id, double volume, double pitch) throws Exception {
        // Plays a custom sound from the scene centre to every player within 64 blocks; the final 0
        // is the minimum volume for listeners out of range.
        IvanUltimate.cmd(s.fx, "playsound calrarel_legacy:" + id + " master @a[distance=..64] " + IvanUltimate.pos(s.fx.center) + " " + volume + " " + pitch + " 0");
    }

    static void particles(Scene s, String type, Object pos, int count, double delta) throws Exception {
        ScarletParticles.three(s, type, pos, count, delta);
    }

    @SuppressWarnings("unchecked")
    static List<Object> enemies(Scene s, double r) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Object e : IvanUltimate.entities(s.fx, "net.minecraft.world.entity.monster.Monster"))
            if (IvanUltimate.live(e) && !summoned(e) && PartyUltimate.dist(PartyUltimate.pos(e), s.fx.center) <= r * r) out.add(e);
        out.sort(Comparator.comparingDouble(e -> {
            try { return PartyUltimate.dist(PartyUltimate.pos(e), s.fx.center); } catch (Exception ex) { return 1E9; }
        }));
        // The returned list is a subList view of the sorted list.
        return out.subList(0, Math.min(15, out.size()));
    }

    /**
     * Damages up to 15 nearest enemies; slowness, and poison for mira, is applied only if the
     * target survived the damage, then each target gets a burst model and hero particles.
     */
    static void hit(Scene s, double r, float damage, boolean slow) throws Exception {
        for (Object e : enemies(s, r)) {
            IvanUltimate.damage(s.fx, e, damage);
            if (slow && IvanUltimate.live(e)) {
                IvanUltimate.effect(s.fx, e, "slowness", 3, 1);
                if (s.hero.equals("mira")) IvanUltimate.effect(s.fx, e, "poison", 3, 0);
            }
            Object pos = PartyUltimate.pos(e);
            fx(s, "core_" + s.hero, pos, 2.4, 2.4, 2.4, .30, 9);
            // mira uses spores, bard reverse portal particles, and any other hero soul fire.
            particles(s, s.hero.equals("mira") ? "spore_blossom_air" : (s.hero.equals("bard") ? "reverse_portal" : "soul_fire_flame"), pos, 10, .6);
        }
    }

    /**
     * Places count models evenly around a circle of radius r at height y; with count 8 the step is
     * pi/4, so i = 2 lands at (0, y, r).
     */
    static void ring(Scene s, double r, int count, double y, String model, double scale, int life) throws Exception {
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            fx(s, model, at(s, Math.cos(a) * r, y, Math.sin(a) * r), scale, scale, scale, .20, life);
        }
    }

    /**
     * Releases the caster through SceneDirector before stacking the closing star, beam, shockwave,
     * sigil and an eight-blade ring.
     */
    static void finale(Scene s, int t) throws Exception {
        SceneDirector.release(s.fx.p);
        fx(s, "stellar69_" + s.hero, at(s, 0, 4, 0), 19, 19, 19, .08, 26);
        fx(s, "beam_" + s.hero, at(s, 0, 15, 0), 8, 30, 8, .10, 28);
        fx(s, "shock69_" + s.hero, at(s, 0, .30, 0), 46, .04, 46, .14, 28);
        fx(s, "sigil84_" + s.hero, at(s, 0, .45, 0), 40, .04, 40, .25, 24);
        ring(s, 10, 8, 3, "blade_" + s.hero, 7, 20);
        particles(s, "electric_spark", at(s, 0, 3, 0), 70, 5.0);
    }
    /**
     * Demon layout per index: 0 stands at x -9, 1 at x 9, 2 at z 10; scale and display name use
     * the same index.
     */
    static final double[] X = {-9, 9, 0};
    static final double[] Z = {0, 0, 10};
    static final double[] SCALE = {2.15, 2.65, 1.95};
    static final String[] NAMES = {"Демониум · Катенах", "Демониум · Гульфагор", "Демониум · Вителас"};

    static void vanilla(Scene s, String id, double volume, double pitch, Object pos) throws Exception {
        IvanUltimate.cmd(s.fx, "playsound minecraft:" + id + " master @a[distance=..64] " + IvanUltimate.pos(pos) + " " + volume + " " + pitch + " 0");
    }

    static String demonTag(Scene s, int idx) { return s.fx.tag + "_d" + idx; }

    @SuppressWarnings("unchecked")
    static boolean summoned(Object e) {
        try { return ((Set<String>) IvanUltimate.call(e, "entityTags")).contains("calrarel86_demon"); } catch (Exception ignored) { return false; }
    }

    @SuppressWarnings("unchecked")
    static boolean pose(Scene s, int idx, String pose) {
        try {
            Enum<?> value = Enum.valueOf((Class<Enum>) Class.forName("net.minecraft.world.entity.Pose"), pose);
            for (Object e : IvanUltimate.entities(s.fx, "net.minecraft.world.entity.monster.warden.Warden")) {
                Set<String> tags = (Set<String>) IvanUltimate.call(e, "entityTags");
                if (tags.contains(demonTag(s, idx))) {
                    IvanUltimate.call(e, "setPose", value);
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    static void demonSpawn(Scene s, int idx) throws Exception {
        Object pos = at(s, X[idx], 0, Z[idx]);
        String tag = demonTag(s, idx);
        // Yaw -90 faces +x, 90 faces -x and 180 faces -z, so each demon looks toward the centre
        // from its spot.
        double yaw = idx == 0 ? -90 : idx == 1 ? 90 : 180;
        // The warden is frozen, silent, gravity-free and persistent; the scene tag lets end kill
        // it, the demon tag lets pose, move and kill target it, and calrarel86_demon keeps it out
        // of enemies().
        IvanUltimate.cmd(s.fx, IvanUltimate.fmt("summon minecraft:warden %s {Tags:[\"%s\",\"%s\",\"calrarel86_demon\"],CustomName:{text:\"%s\"},CustomNameVisible:0b,NoAI:1b,Silent:1b,Invulnerable:0b,NoGravity:1b,PersistenceRequired:1b,Rotation:[%.1ff,0f],attributes:[{id:\"minecraft:scale\",base:%.3fd}]}",
                IvanUltimate.pos(pos), s.fx.tag, tag, NAMES[idx], yaw, SCALE[idx]));
        // When the native emergence pose can't be set, demons() falls back
        // to teleporting the warden up from below.
        s.nativeRise[idx] = pose(s, idx, "EMERGING");
    }

    static void demonPortal(Scene s, int idx) throws Exception {
        Object pos = at(s, X[idx], .22, Z[idx]);
        fx(s, "sigil84_uriel", pos, 11, .04, 11, .12, 150);
        fx(s, "shock69_uriel", pos, 13, .04, 13, .14, 24);
        particles(s, "large_smoke", pos, 55, 1.5);
        // Pitch rises with index, so demon 2 emerges at .82 + .14 = .96.
        vanilla(s, "entity.warden.emerge", 2.5, .82 + idx * .07, pos);
        sound(s, "vir81_rift", 1.6, .88 + idx * .08);
    }

    static void demonMove(Scene s, int idx, double dx, double y, double dz, int dur) throws Exception {
        Object pos = at(s, X[idx] + dx, y, Z[idx] + dz);
        // Teleports this demon to its base spot plus the offset; y is relative to the scene
        // centre.
        IvanUltimate.cmd(s.fx, "tp @e[type=minecraft:warden,tag=" + demonTag(s, idx) + "] " + IvanUltimate.pos(pos));
    }

    static void firePillar(Scene s) throws Exception {
        SceneDirector.release(s.fx.p);
        fx(s, "fire86_uriel", at(s, 0, 20, 0), 12, 40, 12, .14, 42);
        fx(s, "fire86_uriel", at(s, 0, 13, 0), 7.5, 26, 7.5, .18, 42);
        fx(s, "sigil84_uriel", at(s, 0, .24, 0), 32, .04, 32, .18, 43);
        vanilla(s, "entity.blaze.shoot", 2.2, .55, at(s, 0, 3, 0));
        vanilla(s, "block.fire.ambient", 2.5, .65, at(s, 0, 3, 0));
    }


    /**
     * Draws a chain of item-display links from one point to another. Points closer than .1 draw
     * nothing.
     */
    static void chain(Scene s, Object from, Object to) throws Exception {
        double ax = IvanUltimate.n(from, "x"), ay = IvanUltimate.n(from, "y"), az = IvanUltimate.n(from, "z");
        double dx = IvanUltimate.n(to, "x") - ax, dy = IvanUltimate.n(to, "y") - ay, dz = IvanUltimate.n(to, "z") - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < .1) return;
        // Roughly one link per .85 blocks, clamped to 4 through 14; a 10-block span gives 11
        // links.
        int segments = Math.min(14, Math.max(4, (int) (len / .85)));
        double a1 = dx / len, a2 = dy / len, a3 = dz / len;
        // Quaternion turning +y onto the unit direction: axis y cross d = (a3, 0, -a1) and w =
        // sqrt((1 + a2) / 2), each divided by 2w; the 1e-5 floor keeps w nonzero.
        double w = Math.sqrt(Math.max(1e-5, (1 + a2) / 2)), q0 = a3 / (2 * w), q2 = -a1 / (2 * w);
        // A direction pointing straight down makes that formula degenerate, so a half turn about x
        // is used instead.
        if (a2 < -.999) { w = 0; q0 = 1; q2 = 0; }
        for (int i = 0; i < segments; i++) {
            // Each link sits at the middle of its segment, for example 0.5/11 of the way for the
            // first of 11.
            double fraction = (i + .5) / segments;
            Object pos = IvanUltimate.call(from, "add", dx * fraction, dy * fraction, dz * fraction);
            // seq gives each link a tag no other link in this cast shares.
            String tag = s.fx.tag + "_c" + s.fx.seq++;
            // Links are 18 percent longer than their segment so neighbours overlap, and never
            // smaller than .45.
            double h = Math.max(.45, len / segments * 1.18);
            // Odd links get an extra quarter turn about y (sin and cos of 45 degrees) so
            // neighbouring links alternate.
            String tr = IvanUltimate.fmt("{translation:[0f,0f,0f],left_rotation:[%.6ff,0f,%.6ff,%.6ff],scale:[%.4ff,%.4ff,%.4ff],right_rotation:[0f,%.6ff,0f,%.6ff]}",
                    q0, q2, w, h, h, h, i % 2 == 0 ? 0.0 : 0.7071068, i % 2 == 0 ? 1.0 : 0.7071068);
            IvanUltimate.cmd(s.fx, IvanUltimate.fmt("summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:demon85_link\"}},item_display:\"none\",billboard:\"fixed\",brightness:{sky:15,block:15},view_range:3f,width:4f,height:4f,transformation:%s}",
                    IvanUltimate.pos(pos), s.fx.tag, tag, tr));
            // Tracked in the cast's effect list, which frame scans every tick to kill entries
            // whose expiry tick has passed.
            s.fx.fx.add(new IvanUltimate.Fx(tag, s.t + 12, s.t, null, 0));
        }
    }

    /**
     * Uriel timeline. Demon i is scheduled from sec = 12, 24, 36: portal at sec - 8, summon at
     * sec, pose retry at sec + 1, smoke until sec + 134, then it stands and roars. Scripted
     * attacks follow from 180 to 216, a fire pillar from 224 to 258, sinking from 258 to 278, and
     * removal at 280.
     */
    static void demons(Scene s, int t) throws Exception {
        for (int i = 0; i < 3; i++) {
            int sec = 12 + i * 12;
            if (t == sec - 8) demonPortal(s, i);
            if (t == sec) demonSpawn(s, i);
            // Retry the emergence pose one tick after the summon.
            if (t == sec + 1 && !s.nativeRise[i]) {
                s.nativeRise[i] = pose(s, i, "EMERGING");
            }
            if (!s.nativeRise[i] && t >= sec + 2 && t <= sec + 42 && t % 2 == 0) {
                // Smoothstep over the 40-tick rise; at t = sec + 22, u = .5, eased = .5 and the
                // warden sits 3.25 blocks below its spot.
                double u = Math.max(0, Math.min(1, (t - sec - 2) / 40D));
                double eased = u * u * (3 - 2 * u);
                demonMove(s, i, 0, -6.5 * (1 - eased), 0, 2);
            }
            if (t >= sec && t < sec + 134 && t % 8 == 0) {
                particles(s, "large_smoke", at(s, X[i], .6, Z[i]), 18, 1.4);
                particles(s, "soul_fire_flame", at(s, X[i], .6, Z[i]), 14, 1.2);
            }
            // Fires at ticks 146, 158 and 170.
            if (t == sec + 134) {
                // Teleport movement is only the fallback for a missing
                // emergence pose.
                if (!s.nativeRise[i]) demonMove(s, i, 0, 0, 0, 1);
                pose(s, i, "STANDING");
                vanilla(s, i == 0 ? "entity.warden.roar" : i == 1 ? "entity.ravager.roar" : "entity.ender_dragon.growl", 2.4, i == 1 ? .65 : .82, at(s, X[i], 3, Z[i]));
                fx(s, "core_uriel", at(s, X[i], 3, Z[i]), 6, 6, 6, .15, 18);
            }
        }
        if (t == 180) {
            pose(s, 0, "ROARING");
            vanilla(s, "block.chain.break", 2.0, .65, at(s, -9, 3, 0));
        }
        if (t == 186) {
            Object from = at(s, -9, 3, 0);
            List<Object> enemies = enemies(s, 20);
            // With no enemies in range a chain is still drawn to the centre so the strike stays
            // visible.
            if (enemies.isEmpty()) chain(s, from, at(s, 0, 2, 0));
            // Only the four nearest are chained and slowed, though hit below still strikes up to
            // 15.
            for (Object e : enemies.subList(0, Math.min(4, enemies.size()))) {
                Object pos = PartyUltimate.pos(e);
                chain(s, from, IvanUltimate.call(pos, "add", 0.0, 1.0, 0.0));
                IvanUltimate.effect(s.fx, e, "slowness", 3, 2);
                fx(s, "sigil84_uriel", pos, 4, .04, 4, .20, 18);
            }
            hit(s, 20, 12f, false);
            sound(s, "ernest78_cut", 1.5, .75);
        }
        if (t == 192) {
            pose(s, 0, "STANDING");
            pose(s, 1, "ROARING");
            vanilla(s, "entity.ravager.roar", 2.7, .55, at(s, 9, 4, 0));
        }
        if (t == 198) {
            sound(s, "niks78_impact", 2.3, .82);
            fx(s, "shock69_uriel", at(s, 9, .3, 0), 35, .04, 35, .08, 19);
            fx(s, "stellar69_uriel", at(s, 9, 2, 0), 10, 9, 10, .10, 18);
            particles(s, "large_smoke", at(s, 9, 1, 0), 60, 3);
            hit(s, 20, 12f, true);
            pose(s, 1, "STANDING");
        }
        if (t == 204) {
            pose(s, 2, "ROARING");
            vanilla(s, "entity.ender_dragon.growl", 2.0, .75, at(s, 0, 5, 10));
            ring(s, 10, 6, 2, "glyph84_uriel", 5, 24);
        }
        if (t == 210) {
            sound(s, "vir81_rift", 1.8, 1.05);
            ring(s, 10, 6, 2, "blade_uriel", 5, 18);
            hit(s, 20, 12f, false);
            pose(s, 2, "STANDING");
        }
        if (t == 216) {
            for (int i = 0; i < 3; i++) chain(s, at(s, X[i], 4, Z[i]), at(s, 0, 3, 0));
            fx(s, "core_uriel", at(s, 0, 3, 0), 7, 7, 7, .08, 12);
            vanilla(s, "entity.warden.roar", 2.3, .62, at(s, 0, 3, 0));
            sound(s, "vir81_rift", 1.9, .72);
        }
        if (t == 224) firePillar(s);
        // Three pillar pulses ten ticks apart, against up to 15 enemies within 24 blocks.
        if (t == 224 || t == 234 || t == 244) {
            for (Object e : enemies(s, 24)) {
                IvanUltimate.damage(s.fx, e, 16f);
                IvanUltimate.effect(s.fx, e, "slowness", 2, 1);
            }
        }
        // Runs every fourth tick; the fire sound only when t is also a multiple of 12 (228, 240,
        // 252), and flames at heights 2, 7 up to 32.
        if (t >= 224 && t <= 258 && t % 4 == 0) {
            if (t % 12 == 0) vanilla(s, "block.fire.ambient", 2.0, .68, at(s, 0, 3, 0));
            for (int y = 2; y <= 36; y += 5) {
                Object pos = at(s, 0, y, 0);
                particles(s, "soul_fire_flame", pos, 15, 1.6);
                particles(s, "flame", pos, 10, 1.1);
            }
            particles(s, "large_smoke", at(s, 0, 1, 0), 30, 3);
        }
        if (t == 258) {
            for (int i = 0; i < 3; i++) {
                pose(s, i, "DIGGING");
                vanilla(s, "entity.warden.dig", 1.9, .80, at(s, X[i], 0, Z[i]));
            }
        }
        if (t >= 258 && t <= 278 && t % 4 == 0) {
            for (int i = 0; i < 3; i++) {
                particles(s, "large_smoke", at(s, X[i], .8, Z[i]), 20, 1.4);
                // Fallback descent: at t = 268 the warden is 3.25 blocks down, at 278 it reaches
                // 6.5.
                if (!s.nativeRise[i]) demonMove(s, i, 0, -6.5 * ((t - 258) / 20D), 0, 4);
            }
        }
        if (t == 280) for (int i = 0; i < 3; i++) IvanUltimate.cmd(s.fx, "kill @e[type=minecraft:warden,tag=" + demonTag(s, i) + "]");
    }

    /**
     * PartyExtras.bard and HeroFx.three run before the clock moves, so they see the previous tick
     * number.
     */
    static void frame(Scene s) throws Exception {
        PartyExtras.bard(s);
        HeroFx.three(s);
        int t = ++s.t;
        s.fx.t = t;
        for (Iterator<IvanUltimate.Fx> it = s.fx.fx.iterator(); it.hasNext(); ) {
            IvanUltimate.Fx f = it.next();
            // Expired entries are killed by tag and dropped through the iterator; an entry with a
            // transform gets its interpolation started on the tick after it was born, growing from
            // the start scale to full size.
            if (f.until() <= t) { IvanUltimate.cmd(s.fx, "kill @e[tag=" + f.tag() + "]"); it.remove(); }
            else if (t == f.born() + 1 && f.transform() != null) {
                IvanUltimate.cmd(s.fx, "data merge entity @e[type=minecraft:item_display,tag=" + f.tag() +
                        ",limit=1] {start_interpolation:0,interpolation_duration:" + f.duration() +
                        ",transformation:" + f.transform() + "}");
            }
        }
        String hero = s.hero;
        // Uriel scenes run LegionSeal059's timeline and return here.
        if (hero.equals("uriel")) { LegionSeal059.frame(s, t); return; }
        if (t == 1) {
            // The floor sigil and seal last 112 ticks for bard and mira.
            fx(s, "sigil84_" + hero, at(s, 0, .16, 0), 25, .04, 25, .12, hero.equals("uriel") ? 280 : 112);
            fx(s, "seal_" + hero, at(s, 0, .22, 0), 17, .04, 17, .25, hero.equals("uriel") ? 280 : 112);
            if (hero.equals("uriel")) {
                vanilla(s, "entity.warden.heartbeat", 1.5, .65, at(s, 0, 2, 0));
                sound(s, "vir_lock", 1.4, .75);
            } else sound(s, hero.equals("bard") ? "bard84_resonance" : "ivan66_intro", 1.2, 1);
        }
        if (hero.equals("uriel")) {
            demons(s, t);
        }
        else if (hero.equals("bard")) {
            // Bard pulses at 12, 28 and 44; integer division puts the core at heights 4, 5 and 6,
            // and size and ring radius grow by t * .08, so tick 12 gives 4.96.
            if (t == 12 || t == 28 || t == 44) { fx(s, "core_bard", at(s, 0, 4 + (t - 12) / 16, 0), 4 + t * .08, 4 + t * .08, 4 + t * .08, .15, 32); sound(s, "bard84_resonance", .7, 1.25); ring(s, 6 + t * .08, 6, 2, "blade_bard", 3.4, 19); }
            if (t >= 24 && t <= 96 && t % 8 == 0) {
                // Three orbiting glyphs 120 degrees apart at radius 11, advancing .14 radians per
                // tick.
                double a = t * 0.14;
                for (int i = 0; i < 3; i++) {
                    double aa = a + i * Math.PI * 2 / 3;
                    Object pos = at(s, Math.cos(aa) * 11, 1.4 + Math.sin(t * .10) * .6, Math.sin(aa) * 11);
                    particles(s, "dragon_breath", pos, 18, 1.4);
                    fx(s, "glyph84_bard", pos, 3, 4, 3, .30, 10);
                }
            }
            if (t == 48 || t == 68 || t == 88) { fx(s, "shock69_bard", at(s, 0, .28, 0), 34, .04, 34, .13, 17); hit(s, 21, 10f, true); sound(s, "vir81_rift", 1.2, .85); }
            if (t == 92) sound(s, "bard84_resonance", 2.0, 1.0);
            // The finale strikes up to 15 enemies within 24 blocks for 40.
            if (t == 104) { finale(s, t); hit(s, 24, 40f, false); }
        } else {
            // Mira rings widen with time: radius 5, 9 and 13 at ticks 14, 30 and 46.
            if (t == 14 || t == 30 || t == 46) { ring(s, 5 + (t - 14) / 4D, 8, 1.5, "core_mira", 3.2, 25); sound(s, "ivan66_glass", .9, .8); }
            // Four glyphs 90 degrees apart at radius 9, turning .09 radians per tick.
            if (t >= 20 && t <= 96 && t % 8 == 0) for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2 + t * .09;
                Object pos = at(s, Math.cos(a) * 9, 1 + Math.sin(t * .09) * .7, Math.sin(a) * 9);
                fx(s, "glyph84_mira", pos, 2.4, 5, 2.4, .25, 12);
                particles(s, "spore_blossom_air", pos, 18, 1.4);
            }
            if (t == 40 || t == 60 || t == 80 || t == 100) {
                fx(s, "shock69_mira", at(s, 0, .30, 0), 30, .04, 30, .16, 17); hit(s, 20, 8f, true);
                // Heals allies alive on the same level within 20 blocks (400 squared) by 4.
                for (Object q : PartyUltimate.players()) if (PartyUltimate.call(q, "level") == s.fx.level && IvanUltimate.live(q) && PartyUltimate.dist(PartyUltimate.pos(q), s.fx.center) <= 400 && IvanUltimate.ally(s.fx, q)) IvanUltimate.heal(s.fx, q, 4f);
                sound(s, "ivan66_quarantine", .8, 1.2);
            }
            if (t == 90) sound(s, "mira84_swamp", 1.8, 1);
            // The finale heal reaches allies within 24 blocks (576 squared) for 8.
            if (t == 104) { finale(s, t); hit(s, 24, 32f, true); for (Object q : PartyUltimate.players()) if (PartyUltimate.call(q, "level") == s.fx.level && IvanUltimate.live(q) && PartyUltimate.dist(PartyUltimate.pos(q), s.fx.center) <= 576 && IvanUltimate.ally(s.fx, q)) IvanUltimate.heal(s.fx, q, 8f); }
        }
        // A last wide shockwave and ring close the bard and mira scenes.
        if (t == 116 && !hero.equals("uriel")) { fx(s, "shock69_" + hero, at(s, 0, .32, 0), 52, .04, 52, .35, 18); ring(s, 14, 6, 2, "core_" + hero, 3.5, 16); }
    }

    /**
     * Kills every entity carrying the scene tag, ignoring a failure so the marker and done calls
     * still run. It does not remove the scene from active; callers do that.
     */
    static void end(Scene s) {
        LegionSeal059.onEnd(s);
        try { IvanUltimate.cmd(s.fx, "kill @e[tag=" + s.fx.tag + "]"); } catch (Exception ignored) {}
        SceneDirector.mark(s.fx.p, s.hero.toUpperCase(Locale.ROOT), true);
        PartyUltimate.done(s.fx.id);
    }

    /**
     * A scene ends once it reaches 290 ticks for uriel or 140 otherwise, or when the cast id no
     * longer maps to its caster, the caster dies, changes level or strays past 48 blocks (2304
     * squared). Any exception is logged and also ends the scene.
     */
    static void tick() {
        LegionSeal059.tick();
        for (Iterator<Scene> it = active.values().iterator(); it.hasNext(); ) {
            Scene s = it.next();
            try {
                if (s.t >= (s.hero.equals("uriel") ? 290 : 140) || PartyUltimate.player(s.fx.id) != s.fx.p || !IvanUltimate.live(s.fx.p) ||
                        PartyUltimate.call(s.fx.p, "level") != s.fx.level || PartyUltimate.dist(PartyUltimate.pos(s.fx.p), s.fx.center) > 2304) {
                    // Removal goes through the iterator, since removing from the map inside the
                    // loop would break the iteration.
                    end(s); it.remove();
                } else frame(s);
            } catch (Exception ex) { System.err.println("[CALRAREL 084] " + ex); end(s); it.remove(); }
        }
    }

    /**
     * Every scene is ended first and the map cleared after, since end itself leaves active
     * untouched.
     */
    static void stop() { for (Scene s : active.values()) end(s); active.clear(); }
}
