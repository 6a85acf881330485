/*
 * Draws hero ability visuals on the server as coloured dust particles. The public hooks pick a
 * palette from a hero name and compose ring, seal, wings, braid, blades and the scarlet shapes,
 * and every one of those emits only through point. point asks reserve for a per-level budget of
 * 160 sendParticles calls per game tick, so shapes drawn late in a busy tick are cut short.
 * schedule stores echoes in a per-level queue capped at 20, and tick, called once per server tick,
 * replays them at ages 4, 9, 15 and 22 and drops them at 25. Both per-level maps are weak-keyed,
 * so they do not keep unloaded levels alive.
 */
package ru.calrarel.legacy;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Серверные визуалы Q героев на цветных частицах пыли.
 *
 * <p>На один уровень мира за тик используется общий бюджет отправок.
 * Послевкусие хранится в короткой очереди на уровень и проигрывается из {@link #tick}.</p>
 */
public final class RequiemVfx {

    /**
     * A full turn in radians, used to spread points evenly around circles and polygons.
     */
    private static final double TAU = Math.PI * 2.0;
    /**
     * Counts sendParticles calls, not particles, so a cloud of 22 particles costs one unit, the
     * same as a single particle.
     */
    private static final int MAX_SENDS = 160;
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * Holds the game time the counter belongs to and the number of reservations made in that tick;
     * reserve resets it lazily instead of on a timer.
     */
    private static final class Budget {
        long tick;
        int sends;
    }

    /**
     * Light dust is drawn at scale 1.05 and shadow dust at 1.45; the shapes alternate the two by
     * point index to get a two-tone look.
     */
    private record Palette(DustParticleOptions light, DustParticleOptions shadow) {
        Palette(int light, int shadow) {
            this(new DustParticleOptions(light, 1.05f), new DustParticleOptions(shadow, 1.45f));
        }
    }

    /**
     * Palettes are compared with == in shape and in the hooks, so each hero must resolve to
     * exactly one of these constants.
     */
    private static final Palette NIKS = new Palette(0xFF1835, 0x1B070C);
    private static final Palette VIR = new Palette(0xB98AFF, 0x4E2376);
    private static final Palette ERNEST = new Palette(0xFA9AA3, 0x6D1631);
    private static final Palette IVAN = new Palette(0xF2C76A, 0x7B8D29);
    private static final Palette AZRAIL = new Palette(0xFFE1A2, 0xB36B2B);
    private static final Palette URIEL = new Palette(0xFF8C35, 0x982519);
    private static final Palette BARD = new Palette(0xE2B56B, 0x8149B6);
    private static final Palette MIRA = new Palette(0x97E485, 0x276D58);

    /**
     * Lower-cases with Locale.ROOT so the lookup does not depend on the server locale; two
     * spellings share AZRAIL, and an unknown name gives null, which every caller treats as nothing
     * to draw.
     */
    private static Palette palette(String hero) {
        return switch (hero.toLowerCase(Locale.ROOT)) {
            case "niks" -> NIKS;
            case "vir" -> VIR;
            case "ernest" -> ERNEST;
            case "ivan" -> IVAN;
            case "azrail", "azrael" -> AZRAIL;
            case "uriel" -> URIEL;
            case "bard" -> BARD;
            case "mira" -> MIRA;
            default -> null;
        };
    }

    /**
     * Returns false without using any budget when the level has no players. Example: after 160
     * reservations at game time 1000 the next call returns false, and the first call at 1001
     * resets sends to 0 and takes one unit.
     */
    private static boolean reserve(ServerLevel level) {
        if (level.players().isEmpty()) return false;
        Budget b = BUDGETS.computeIfAbsent(level, k -> new Budget());
        long now = level.getGameTime();
        if (b.tick != now) { b.tick = now; b.sends = 0; }
        // sends only grows by one and is reset each tick, so it cannot pass MAX_SENDS and equality
        // is enough.
        if (b.sends == MAX_SENDS) return false;
        b.sends++;
        return true;
    }

    private static void point(ServerLevel level, DustParticleOptions dust, Vec3 p, int count, double jitter) {
        if (!reserve(level)) return;
        // Jitter is the spread on all three axes, and 0.012 is the particle speed passed to
        // sendParticles.
        level.sendParticles(dust, p.x, p.y, p.z, count, jitter, jitter, jitter, 0.012);
    }

    /**
     * Places points evenly from phase around centre c. A horizontal ring lies in the XZ plane,
     * lifted by breath, with a three-lobed wobble of ±0.12 in Y; a vertical ring stands in the XY
     * plane, using the sine term as height. Every third point is shadow: with 16 points, indices
     * 0, 3, …, 15 give 6 shadow points.
     */
    private static void ring(ServerLevel level, Vec3 c, Palette palette, double radius, int points,
                             double phase, double breath, boolean vertical) {
        for (int i = 0; i < points; i++) {
            double a = phase + TAU * i / points;
            double dx = Math.cos(a) * radius;
            double dz = Math.sin(a) * radius;
            Vec3 p = vertical
                ? c.add(dx, breath + dz, 0)
                : c.add(dx, breath + Math.sin(a * 3.0) * 0.12, dz);
            point(level, i % 3 == 0 ? palette.shadow : palette.light, p, 1, 0.0);
        }
    }

    /** Короткая вспышка: два встречных кольца и облако частиц над центром. */
    private static void burst(ServerLevel level, Vec3 c, Palette palette, double radius, double phase) {
        // The inner ring turns against the outer through the negated phase, sits at 0.62 of the
        // radius and is raised to 0.48. The whole burst costs 16 + 12 + 2 = 30 budget units.
        ring(level, c, palette, radius, 16, phase, 0.12, false);
        ring(level, c, palette, radius * 0.62, 12, -phase, 0.48, false);
        point(level, palette.light, c.add(0, 0.65, 0), 22, radius * 0.21);
        point(level, palette.shadow, c.add(0, 0.90, 0), 14, radius * 0.30);
    }

    /**
     * born is the game time at scheduling, and slot only offsets the echo's starting angle in
     * tick.
     */
    private record Echo(Vec3 center, Palette palette, double radius, int slot, long born) {}
    private static final int MAX_ECHOES = 20;
    private static final Map<ServerLevel, ArrayDeque<Echo>> ECHOES = new WeakHashMap<>();

    private static void schedule(ServerLevel level, Vec3 center, Palette palette, double radius, int slot) {
        ArrayDeque<Echo> queue = ECHOES.computeIfAbsent(level, k -> new ArrayDeque<>());
        // When the queue is full the oldest echo is dropped, so the 20 newest are kept.
        if (queue.size() == MAX_ECHOES) queue.removeFirst();
        queue.addLast(new Echo(center, palette, radius, slot, level.getGameTime()));
    }

    /** Вызывать раз за серверный тик. Проигрывает отложенные послевкусия. */
    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            ArrayDeque<Echo> queue = ECHOES.get(level);
            if (queue == null || queue.isEmpty()) continue;
            // With no players left, the whole queue is cleared rather than kept, so stale echoes
            // never play later.
            if (level.players().isEmpty()) { queue.clear(); continue; }
            long now = level.getGameTime();
            var it = queue.iterator();
            while (it.hasNext()) {
                Echo e = it.next();
                long age = now - e.born;
                // Removal goes through the iterator so the deque can be edited while it is being
                // walked.
                if (age >= 25) { it.remove(); continue; }
                // Ages are matched exactly, so if tick is not called at one of these game times,
                // that frame of the echo is skipped.
                if (age != 4 && age != 9 && age != 15 && age != 22) continue;

                double a = age * 0.22 + e.slot * 0.51;
                // Example: an echo of radius 2.0 at age 9 draws with radius 2.0 × (0.70 + 0.495) =
                // 2.39 and progress 9/24 = 0.375.
                double radius = e.radius * (0.70 + age * 0.055);
                shape(level, e.center, e.palette, radius, a, age / 24.0);

                // Ages 9 and 22 add a puff raised by age × 0.055, which is 0.495 or 1.21 blocks.
                if (age == 9 || age == 22) {
                    point(level, e.palette.light, e.center.add(0, age * 0.055, 0), 18, radius * 0.25);
                }
            }
        }
    }

    /**
     * NIKS, VIR and any palette not listed here fall through to braid, whose height grows from 1.4
     * at progress 0 to 3.5 at progress 1.
     */
    private static void shape(ServerLevel level, Vec3 c, Palette palette, double radius, double phase,
                              double progress) {
        if (palette == AZRAIL) {
            wings(level, c, palette, radius, progress);
        } else if (palette == URIEL) {
            seal(level, c, palette, radius, phase, 3, 8);
            // The second triangle is turned half a turn and scaled by 0.78, so together the two
            // triangles form a six-pointed figure.
            seal(level, c, palette, radius * 0.78, phase + Math.PI, 3, 5);
        } else if (palette == IVAN) {
            seal(level, c, palette, radius, phase, 6, 4);
            ring(level, c, palette, radius * 0.70, 12, -phase, 0.78, false);
        } else if (palette == BARD) {
            ring(level, c, palette, radius, 18, phase, 0.12, false);
            ring(level, c, palette, radius * 0.62, 16, -phase, 2.15, true);
        } else if (palette == MIRA) {
            ring(level, c, palette, radius, 18, phase, 0.20, false);
            ring(level, c, palette, radius * 0.78, 12, -phase, 0.24, false);
            point(level, palette.light, c.add(0, 1.0, 0), 22, radius * 0.31);
        } else if (palette == ERNEST) {
            blades(level, c, palette, radius, phase, 2);
        } else {
            braid(level, c, palette, radius, phase, 1.4 + progress * 2.1);
        }
    }

    /**
     * Draws a regular polygon 0.20 above centre. Each side is sampled at i/steps in [0, 1), so its
     * end corner is drawn as the next side's first point, which is shadow. It costs sides × steps
     * units, for example 6 × 4 = 24.
     */
    private static void seal(ServerLevel level, Vec3 center, Palette palette, double radius,
                              double phase, int sides, int steps) {
        for (int side = 0; side < sides; side++) {
            double a = phase + side * TAU / sides;
            double b = a + TAU / sides;
            Vec3 from = center.add(radius * Math.cos(a), 0.20, radius * Math.sin(a));
            Vec3 to = center.add(radius * Math.cos(b), 0.20, radius * Math.sin(b));
            for (int i = 0; i < steps; i++) {
                point(level, i == 0 ? palette.shadow : palette.light,
                    from.lerp(to, i / (double) steps), 1, 0.0);
            }
        }
    }

    /**
     * Draws two mirrored wings of three feathers with 6 points each, 36 units in total. Lower
     * feathers are shorter by 18% per step, droop by up to 0.56 and are pushed back in Z by up to
     * 0.84. The arc height is 0.65 + progress, and the last feather uses shadow dust.
     */
    private static void wings(ServerLevel level, Vec3 center, Palette palette, double radius,
                               double progress) {
        for (int sign : new int[]{-1, 1}) {
            for (int feather = 0; feather < 3; feather++) {
                for (int i = 0; i < 6; i++) {
                    double t = i / 5.0;
                    double x = sign * radius * (0.13 + t * (1.0 - feather * 0.18));
                    double y = 1.13 + (0.65 + progress) * Math.sin(t * Math.PI * 0.7)
                        - feather * t * 0.56;
                    point(level, feather == 2 ? palette.shadow : palette.light,
                        center.add(x, y, feather * t * 0.42), 1, 0.0);
                }
            }
        }
    }

    /**
     * Two strands half a turn apart each take 16 points, spiralling 1.35 turns while rising by
     * height. Their radius widens from 0.36 to 0.62 of the given radius, and each braid costs 32
     * units.
     */
    private static void braid(ServerLevel level, Vec3 center, Palette palette, double radius,
                               double phase, double height) {
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 16; i++) {
                double t = i / 15.0;
                double a = phase + strand * Math.PI + t * TAU * 1.35;
                double r = radius * (0.36 + t * 0.26);
                point(level, strand == 0 ? palette.light : palette.shadow,
                    center.add(r * Math.cos(a), 0.24 + height * t, r * Math.sin(a)), 1, 0.0);
            }
        }
    }

    /**
     * Each blade is a 15-point arc spanning 2.25 radians around phase + blade × π, rising from
     * 0.35 to a peak 1.3 higher at its middle. Blades are half a turn apart, and every fourth
     * point is shadow.
     */
    private static void blades(ServerLevel level, Vec3 center, Palette palette, double radius,
                                double phase, int blades) {
        for (int blade = 0; blade < blades; blade++) {
            for (int i = 0; i < 15; i++) {
                double t = i / 14.0;
                double a = phase + blade * Math.PI + (t - 0.5) * 2.25;
                Vec3 p = center.add(radius * Math.cos(a), 0.35 + Math.sin(t * Math.PI) * 1.3,
                    radius * Math.sin(a));
                point(level, i % 4 == 0 ? palette.shadow : palette.light, p, 2, 0.06);
            }
        }
    }

    /**
     * Turns a tick count into an angle; for example, tick 12 gives 2.28 radians.
     */
    private static double colorPhase(int tick) { return tick * 0.19; }

    /** Хук для обычных Q: вспышка, фигура героя и отложенное послевкусие. */
    public static void ability(IvanUltimate.Cast cast, int skillIndex, int slot) {
        // Pattern matching also rejects null, so a cast without a server level or a Vec3 centre
        // draws nothing.
        if (!(cast.level instanceof ServerLevel level) || !(cast.center instanceof Vec3 center)) return;
        // skillIndex must be a valid index into SkillCatalog.IDS, which supplies the hero name.
        if (skillIndex < 0 || skillIndex >= SkillCatalog.IDS.length) return;
        Palette palette = palette(SkillCatalog.IDS[skillIndex]);
        // Niks is skipped here because its Q visuals come from scarletSkill.
        if (palette == null || palette == NIKS) return;
        // Example: slot 0 gives 1.4, slot 2 gives 2.64, and slot 6 would give 5.12 but is capped
        // at 4.6.
        double radius = Math.min(4.6, 1.4 + slot * 0.62);
        burst(level, center, palette, radius, slot * 0.41);
        shape(level, center, palette, radius, slot * 0.41, 0);
        schedule(level, center, palette, radius, slot);
    }

    private static final DustParticleOptions SCARLET_CORE =
        new DustParticleOptions(0xFF071E, 1.75F);
    private static final DustParticleOptions COAL =
        new DustParticleOptions(0x120309, 1.65F);

    /**
     * Drops the vertical part of the direction. A nearly vertical or zero direction (squared
     * horizontal length ≤ 0.001) falls back to +Z instead of normalising a near-zero vector; for
     * example, (0, 1, 0) gives (0, 0, 1).
     */
    private static Vec3 flatDirection(Vec3 raw) {
        Vec3 d = new Vec3(raw.x, 0, raw.z);
        return d.lengthSqr() > 1.0E-3 ? d.normalize() : new Vec3(0, 0, 1);
    }

    private static void scarletArc(ServerLevel level, Vec3 center, Vec3 forward, double radius,
                                   double phase, double height, boolean charged) {
        // side is forward turned a quarter turn in the horizontal plane; forward (0, 0, 1) gives
        // side (-1, 0, 0).
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        int steps = 22;
        // Uses 23 points (i from 0 to 22 inclusive) sweeping 2.65 radians around forward + phase.
        // The height bulges 0.62 in the middle and tilts ±0.35 from end to end. Charged arcs add
        // coal under the 12 even points, for 35 units in total.
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angle = (t - 0.5) * 2.65 + phase;
            Vec3 p = center
                .add(forward.scale(Math.cos(angle) * radius))
                .add(side.scale(Math.sin(angle) * radius))
                .add(0, height + Math.sin(t * Math.PI) * 0.62 + (t - 0.5) * 0.7, 0);
            point(level, i % 4 == 0 ? SCARLET_CORE : NIKS.light, p, 1, 0.0);
            if (charged && i % 2 == 0) {
                point(level, COAL, p.add(0, -0.27, 0), 2, 0.05);
            }
        }
    }

    /**
     * Two vertical rings at a height of 1.45 frame a coal and scarlet cloud at the same height,
     * costing 49 units.
     */
    private static void eclipse(ServerLevel level, Vec3 center, Palette palette,
                                double radius, double phase) {
        ring(level, center, palette, radius, 28, phase, 1.45, true);
        ring(level, center, palette, radius * 0.82, 19, -phase, 1.45, true);
        point(level, COAL, center.add(0, 1.45, 0), 28, radius * 0.22);
        point(level, SCARLET_CORE, center.add(0, 1.45, 0), 15, radius * 0.11);
    }

    /**
     * Samples 15 points along the path, arcing up to 0.64. Two streams swing to opposite sides by
     * a cosine offset of ±0.48, and the coal stream is raised a further 0.30. It costs 30 units.
     */
    private static void embers(ServerLevel level, Vec3 start, Vec3 target, double phase) {
        Vec3 forward = flatDirection(target.subtract(start));
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        int steps = 14;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 inner = start.lerp(target, t).add(0, 0.24 + Math.sin(t * Math.PI) * 0.64, 0);
            double offset = Math.cos(t * TAU + phase) * 0.48;
            point(level, SCARLET_CORE, inner.add(side.scale(offset)), 2, 0.07);
            point(level, COAL, inner.add(side.scale(-offset)).add(0, 0.30, 0), 2, 0.13);
        }
    }

    /** Алые сегменты Q Никса по тикам сцены навыка. */
    public static void scarletSkill(NiksSkillFx.Scene s) {
        int t = s.t;
        if (!(s.c.level instanceof ServerLevel level) || !(s.start instanceof Vec3 start)) return;
        // end falls back to start, and forward uses dir when it is a Vec3, otherwise end minus
        // start; if both are missing, flatDirection supplies +Z.
        Vec3 end = s.end instanceof Vec3 value ? value : start;
        Vec3 forward = flatDirection(s.dir instanceof Vec3 value ? value : end.subtract(start));
        // The opening burst grows with the skill index; for example, skill 2 gives radius 2.32.
        if (t == 0) burst(level, start, NIKS, 1.7 + s.skill * 0.31, 0);

        // Any other skill value draws only the opening burst at t 0 and the finishing burst at t
        // 12.
        switch (s.skill) {
            case 0 -> {
                if (t == 0 || t == 3 || t == 7) {
                    scarletArc(level, start.add(forward.scale(t * 0.25)), forward,
                        2.0 + t * 0.16, t * 0.12, 0.75, true);
                }
            }
            case 1 -> {
                if (t == 0 || t == 3 || t == 7) embers(level, start, end, colorPhase(t));
                if (t == 3 || t == 9) eclipse(level, end, NIKS, 1.1 + t * 0.035, colorPhase(t));
            }
            case 2 -> {
                // Draws at t 3, 6, 9, 12 and 15, each time 0.34 further forward per tick; t 9 is
                // drawn 3.06 ahead.
                if (t > 0 && t <= 15 && t % 3 == 0) {
                    Vec3 p = start.add(forward.scale(t * 0.34));
                    scarletArc(level, p, forward, 0.7 + t * 0.12, 0, 0.55, true);
                    ring(level, p, NIKS, 0.55 + t * 0.06, 16, colorPhase(t), 0.12, false);
                }
            }
            case 3 -> {
                if (t == 0 || t == 5 || t == 10 || t == 15) {
                    double radius = 1.35 + t * 0.045;
                    braid(level, start, NIKS, radius, colorPhase(t), 2.35);
                    seal(level, start, NIKS, radius, -colorPhase(t), 6, 4);
                    point(level, COAL, start.add(0, 1.05, 0), 18, radius * 0.27);
                }
            }
            default -> { }
        }

        // Skill 3 stays in place, so its finish uses start; the other skills finish at end, and
        // each schedules an echo with the skill index as its slot.
        if (t == 12) {
            Vec3 pos = s.skill == 3 ? start : end;
            burst(level, pos, NIKS, 2.4, colorPhase(t));
            schedule(level, pos, NIKS, 2.15, s.skill);
        }
    }

    /** Алый ультимейт Никса: поля сцены читаются по имени. */
    public static void scarletUltimate(Object scene) {
        try {
            // A null or non-Integer tick fails this cast, and the catch at the end absorbs it, so
            // nothing is drawn.
            int t = (Integer) SceneDirector.f(scene, "tick");
            if (t > 154) return;
            if (!(SceneDirector.f(scene, "level") instanceof ServerLevel level)
                    || !(SceneDirector.f(scene, "origin") instanceof Vec3 origin)) {
                return;
            }
            double a = colorPhase(t);
            // Java's remainder is 0 for negative multiples of 7 as well. The radius grows as t
            // becomes more negative: t = -14 gives 2.12, and from about t = -52 it is clamped at
            // 4.2.
            if (t <= 0) {
                // До старта сцены: редкие волны печати и кольца.
                if (t % 7 == 0) {
                    double r = Math.max(1.35, Math.min(4.2, 1.35 - t * 0.055));
                    seal(level, origin, NIKS, r, -a, 6, 5);
                    ring(level, origin, NIKS, r * 1.29, 20, a, 0.15, false);
                    point(level, COAL, origin.add(0, 0.80, 0), 20, r * 0.25);
                }
                return;
            }
            if (t == 1 || t == 36 || t == 63 || t == 105 || t == 119
                || t == 133) {
                // The key beats use radius 3.2 at t 1, 6.4 at the climax t 119, and 4.5 otherwise.
                double r = t == 119 ? 6.4 : t == 1 ? 3.2 : 4.5;
                burst(level, origin, NIKS, r, a);
                if (t == 119) {
                    // The climax costs 30 + 24 + 24 + 30 + 2 = 110 of the 160 units available in
                    // the tick.
                    ring(level, origin, NIKS, 8.4, 24, 0.20, 0.18, false);
                    ring(level, origin, NIKS, 10.4, 24, -0.30, 0.28, false);
                    blades(level, origin, NIKS, 8.2, 0.10, 2);
                    point(level, COAL, origin.add(0, 1.65, 0), 55, 2.6);
                    point(level, SCARLET_CORE, origin.add(0, 2.35, 0), 35, 1.2);
                } else {
                    braid(level, origin, NIKS, r, a, 4.5);
                    seal(level, origin, NIKS, r, -a, 6, 5);
                }
                // Only these three beats leave echoes, using the tick as the echo slot.
                if (t == 1 || t == 63 || t == 119) schedule(level, origin, NIKS, r, t);
                return;
            }
            if (t == 112 || t == 125 || t == 140) {
                eclipse(level, origin, NIKS, t == 112 ? 2.6 : 3.5, a);
                // The outer ring reaches 9.5 at t 125 and is 5.7 at t 112 and t 140.
                ring(level, origin, NIKS, t == 125 ? 9.5 : 5.7, 28, -a, 0.12, false);
                return;
            }
            if (t % 4 == 0) {
                // The column climbs at t × 0.12, up to a cap of 9, before t 112, then sinks as
                // (135 − t) × 0.25, down to 0.7; it is drawn 1.5 lower, but not below 0.1.
                // Example: t 60 puts it at 5.7 and t 128 at 0.25.
                double y = t < 112 ? Math.min(9.0, t * 0.12) : Math.max(0.7, (135 - t) * 0.25);
                Vec3 p = origin.add(0, Math.max(0.1, y - 1.5), 0);
                braid(level, p, NIKS, 2.55, a, 2.1);
                ring(level, origin, NIKS, 3.2, 16, -a, 0.15, false);
                // Every eighth tick adds an arc whose direction turns with the colour phase.
                if (t % 8 == 0) scarletArc(level, p, new Vec3(Math.cos(a), 0, Math.sin(a)),
                    2.8, 0.15, 0.55, true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ультимейт героя: вспышка на первом тике и каждые 36 тиков, между ними кольца каждые 12 тиков.
     * Никс рисуется отдельно через {@link #scarletUltimate}.
     */
    public static void ultimate(Object scene, String hero, int tick) {
        // Runs only at tick 1 and at positive multiples of 12; ticks 36 and 72 take the burst
        // branch, while 12, 24 and 48 draw a ring.
        if (tick < 1 || (tick != 1 && tick % 12 != 0)) return;
        Palette palette = palette(hero);
        if (palette == null || palette == NIKS) return;
        try {
            if (!(SceneDirector.f(scene, "level") instanceof ServerLevel level)
                    || !(SceneDirector.f(scene, "center") instanceof Vec3 center)) {
                return;
            }
            if (tick == 1 || tick % 36 == 0) {
                // The first burst uses radius 2.75 and later ones 4.25; each schedules an echo
                // with the tick as its slot.
                double r = tick == 1 ? 2.75 : 4.25;
                burst(level, center, palette, r, colorPhase(tick));
                shape(level, center, palette, r, colorPhase(tick), 0.50);
                schedule(level, center, palette, r, tick);
            } else {
                ring(level, center, palette, 2.2, 14, colorPhase(tick), 0.75, false);
            }
        } catch (Exception ignored) {
            // Визуал не должен ронять боевую формулу.
        }
    }

    /**
     * Acts only on non-negative multiples of 15. Every multiple of 45, including 0, draws a full
     * burst with shape and schedules a smaller echo of radius 3.5; the others draw a vertical
     * ring. The centre is rebuilt from numeric x, y and z values, and a non-Number value fails the
     * cast, which the catch absorbs. NIKS is not filtered here, so it reaches braid through shape.
     */
    public static void cinematic(Object data, String hero) {
        try {
            int t = (Integer) SceneDirector.f(data, "t");
            if (t < 0 || t % 15 != 0) return;
            Palette palette = palette(hero);
            if (palette == null) return;
            if (!(SceneDirector.f(data, "level") instanceof ServerLevel level)) return;
            Object rawCenter = SceneDirector.f(data, "center");
            Vec3 center = new Vec3(((Number) SceneDirector.f(rawCenter, "x")).doubleValue(),
                ((Number) SceneDirector.f(rawCenter, "y")).doubleValue(),
                ((Number) SceneDirector.f(rawCenter, "z")).doubleValue());
            if (t % 45 == 0) {
                burst(level, center, palette, 4.0, colorPhase(t));
                shape(level, center, palette, 4.0, colorPhase(t), 0.70);
                schedule(level, center, palette, 3.5, t);
            } else {
                ring(level, center, palette, 2.8, 14, colorPhase(t), 1.30, true);
            }
        } catch (Exception ignored) {
        }
    }
}
