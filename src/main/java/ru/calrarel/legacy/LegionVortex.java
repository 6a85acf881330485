/*
 * Runs a timed vortex effect in which frame is called once per tick with an age and decides from
 * it which one-shot sounds, particle bursts, spiral drawings and enemy pulls happen on that tick.
 * The cast phase ends at CAST_END with burst, and pulls and spirals keep going until VORTEX_END.
 * pullEnemies finds living entities around the cast center and pushes each one horizontally toward
 * it. coord reads x, y and z from position objects in several ways. Errors from frame and
 * pullEnemies are logged through one shared static time throttle.
 */
package ru.calrarel.legacy;

import java.util.List;
import java.util.function.Predicate;

/**
 * Timed effect for ages 1 to VORTEX_END; the cast phase runs to CAST_END, then the vortex keeps
 * pulling until age 200.
 */
final class LegionVortex {
    /**
     * SEAL_RADIUS sets the step in pull strength and the reach of the slowness effect.
     * VORTEX_RADIUS is the outer pull limit and the radius of the rim ring and the outer burst
     * ring.
     */
    static final double SEAL_RADIUS = 15.0, VORTEX_RADIUS = 25.0;
    static final int CAST_END = 40, VORTEX_END = 200;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Static, so every scene and every running effect shares this one throttle.
     */
    private static long lastErrorTime;

    private LegionVortex() {}

    /**
     * A failing step ends the rest of that tick. For example, if burst throws at age 40, the pull
     * for age 40 is skipped.
     */
    static void frame(ThreeUltimates.Scene scene, int age) {
        // Ages outside 1..VORTEX_END do nothing, so the caller may keep ticking after the effect
        // ends.
        if (age < 1 || age > VORTEX_END) return;
        try {
            if (age == 1) {
                ThreeUltimates.sound(scene, "legion65_vortex_windup", 1.8, 0.88);
                ThreeUltimates.vanilla(scene, "block.beacon.activate", 0.8, 0.65, ThreeUltimates.at(scene, 0.0, 0.3, 0.0));
            }
            // One-shot cues at ages 20, 35 and 44, each played on exactly one tick.
            if (age == 20) ThreeUltimates.sound(scene, "legion65_vortex_rush", 1.5, 0.94);
            if (age == 35) {
                ThreeUltimates.vanilla(scene, "entity.warden.sonic_charge", 1.1, 1.1, ThreeUltimates.at(scene, 0.0, 1.5, 0.0));
            }
            // At age 40 there is no spiral, because 40 is not a multiple of 3, but there is a
            // pull, because 40 is even.
            if (age == CAST_END) {
                ThreeUltimates.vanilla(scene, "entity.generic.explode", 2.0, 0.65, ThreeUltimates.at(scene, 0.0, 0.9, 0.0));
                ThreeUltimates.vanilla(scene, "entity.warden.sonic_boom", 1.55, 0.85, ThreeUltimates.at(scene, 0.0, 1.2, 0.0));
                burst(scene);
            }
            if (age == 44) ThreeUltimates.sound(scene, "legion65_aftershock", 1.7, 0.84);
            // Pulls run on every even age in both phases.
            if (age % 2 == 0) pullEnemies(scene, age);
            // Spirals are drawn every 3rd tick during the cast and every 7th tick after it.
            if ((age <= CAST_END && age % 3 == 0) || (age > CAST_END && age % 7 == 0)) drawSpirals(scene, age);
            // Smoke and lava puffs at ages 9, 18, 27 and 36 only.
            if (age <= CAST_END && age % 9 == 0) {
                ThreeUltimates.particles(scene, "large_smoke", ThreeUltimates.at(scene, 0.0, 0.35, 0.0), 12, 0.2);
                ThreeUltimates.particles(scene, "lava", ThreeUltimates.at(scene, 0.0, 0.2, 0.0), 10, 0.15);
            }
        } catch (Throwable error) {
            // One 3-second throttle, shared with pullEnemies through lastErrorTime, so a repeating
            // error logs at most once per 3 s.
            long now = System.nanoTime();
            if (now - lastErrorTime > 3_000_000_000L) {
                System.err.println("[CALRAREL LEGION VORTEX] " + error);
                lastErrorTime = now;
            }
        }
    }

    /**
     * The box reaches 1 block past VORTEX_RADIUS and 9 blocks up and down. Entities are then
     * narrowed to a cylinder with |dy| <= 7.5 and horizontal distance from 1.7 to 25.
     */
    private static void pullEnemies(ThreeUltimates.Scene scene, int age) {
        // The cast supplies the center, the level to search, and p, which is left out of the pull.
        IvanUltimate.Cast cast = scene.fx;
        try {
            Object center = cast.center;
            // If these reads fail, the outer catch logs "Pull unavailable" and no entity is moved
            // this tick.
            double centerX = coord(center, "x"), centerY = coord(center, "y"), centerZ = coord(center, "z");
            Class<?> living = Class.forName("net.minecraft.world.entity.LivingEntity");
            // With the center at (0, 64, 0), the box spans x and z from -26 to 26 and y from 55 to
            // 73.
            Object box = Class.forName("net.minecraft.world.phys.AABB")
                    .getConstructor(double.class, double.class, double.class, double.class, double.class, double.class)
                    .newInstance(centerX - VORTEX_RADIUS - 1.0, centerY - 9.0, centerZ - VORTEX_RADIUS - 1.0,
                            centerX + VORTEX_RADIUS + 1.0, centerY + 9.0, centerZ + VORTEX_RADIUS + 1.0);
            // The predicate accepts every entity, so all filtering happens in the loop below.
            List<?> entities = (List<?>) IvanUltimate.call(cast.level, "getEntitiesOfClass", living, box, (Predicate<Object>) entity -> true);
            int affected = 0;
            for (Object entity : entities) {
                // At most 60 entities are pushed per call. Skipped entities do not count toward
                // the cap.
                if (affected >= 60) break;
                // A failure on one entity skips only that entity.
                try {
                    // Skips the caster, entities rejected by live, summoned entities and allies,
                    // and none of these count toward the cap.
                    if (entity == cast.p || !IvanUltimate.live(entity) || ThreeUltimates.summoned(entity) || IvanUltimate.ally(cast, entity)) continue;
                    Object position = PartyUltimate.pos(entity);
                    double dx = centerX - coord(position, "x");
                    double dz = centerZ - coord(position, "z");
                    // The absolute value makes the 7.5 height limit apply equally above and below
                    // the center.
                    double dy = Math.abs(centerY - coord(position, "y"));
                    double distance = Math.hypot(dx, dz);
                    // The 1.7 minimum keeps dx/distance and dz/distance away from a near-zero
                    // divisor.
                    if (dy > 7.5 || distance < 1.7 || distance > VORTEX_RADIUS) continue;
                    // The pull is 0.29 inside the seal and jumps to 0.38 at its edge. At 20 it is
                    // 0.38 + 5 * 0.035 = 0.555, and at 25 it is 0.73, so the 0.80 cap is never
                    // reached inside VORTEX_RADIUS.
                    double pull = distance < SEAL_RADIUS ? 0.29 : Math.min(0.80, 0.38 + (distance - SEAL_RADIUS) * 0.035);
                    // Entities farther than 10 blocks get more lift, 0.07 instead of 0.045.
                    double lift = distance > 10.0 ? 0.07 : 0.045;
                    try {
                        // dx/distance and dz/distance form a unit vector toward the center. An
                        // entity 20 blocks east has dx = -20, so it gets x = -0.555, y = 0.07 and
                        // z = 0.
                        IvanUltimate.call(entity, "push", dx / distance * pull, lift, dz / distance * pull);
                    } catch (Exception ignored) {
                        // The fallback adds the pull to the current horizontal velocity and sets
                        // the vertical velocity to lift.
                        Object velocity = IvanUltimate.call(entity, "getDeltaMovement");
                        // Unlike push, the fallback replaces the vertical speed with lift instead
                        // of adding to it.
                        double vx = coord(velocity, "x"), vz = coord(velocity, "z");
                        Object newVelocity = Class.forName("net.minecraft.world.phys.Vec3")
                                .getConstructor(double.class, double.class, double.class)
                                .newInstance(vx + dx / distance * pull, lift, vz + dz / distance * pull);
                        IvanUltimate.call(entity, "setDeltaMovement", newVelocity);
                    }
                    // Pulls run only on even ages, so this fires every 12 ticks. The 0.5 margin
                    // reaches just past the seal edge.
                    if (age % 12 == 0 && distance < SEAL_RADIUS + 0.5) IvanUltimate.effect(cast, entity, "slowness", 1, 1);
                    // Only entities that get this far count toward the 60 cap. If the slowness
                    // call throws, the entity has been pushed but is not counted.
                    affected++;
                } catch (Exception ignored) {}
            }
        } catch (Exception failure) {
            // Because this shares lastErrorTime with frame, a recent frame error can hide this
            // message for up to 3 s, and the reverse.
            long now = System.nanoTime();
            if (now - lastErrorTime > 3_000_000_000L) {
                System.err.println("[CALRAREL LEGION VORTEX] Pull unavailable: " + failure);
                lastErrorTime = now;
            }
        }
    }

    /**
     * Three arms 120 degrees apart, with 9 points each (fraction 0..1 inclusive). Each arm spirals
     * 0.72 of a turn inward from radius 24.8 to 14.7 while rising from 0.3 to 7.1, and the whole
     * pattern turns 0.16 rad per tick.
     */
    private static void drawSpirals(ThreeUltimates.Scene scene, int age) throws Exception {
        for (int arm = 0; arm < 3; arm++) {
            for (int point = 0; point < 9; point++) {
                // Fractions run 0, 0.125 and so on up to 1, so both ends of each arm are drawn.
                double fraction = point / 8.0;
                // The arm offset is 2.094 rad per arm, and the fraction term moves the tip 0.72 *
                // TAU, about 4.52 rad, past the base.
                double angle = age * 0.16 + arm * TAU / 3.0 + fraction * TAU * 0.72;
                double radius = 24.8 - fraction * 10.1;
                // Each arm's height wobbles by up to ±0.25. Because the arm index is added to the
                // phase, the arms bob out of step.
                double height = 0.30 + fraction * 6.8 + Math.sin(age * 0.11 + arm) * 0.25;
                // Arm 0 is denser (5 particles per point) than the other two arms (3 each).
                ThreeUltimates.particles(scene, arm == 0 ? "flame" : (arm == 1 ? "soul_fire_flame" : "end_rod"),
                        ThreeUltimates.at(scene, radius * Math.cos(angle), height, radius * Math.sin(angle)), arm == 0 ? 5 : 3, 0.045);
            }
        }
        // This is only called on multiples of 3 during the cast, so the rim ring shows every 6th
        // tick then, and on every call after CAST_END.
        if (age % 6 == 0 || age > CAST_END) {
            for (int point = 0; point < 12; point++) {
                // Points are 30 degrees apart, and the ring turns 0.045 rad per tick, slower than
                // the spirals' 0.16.
                double angle = TAU * point / 12.0 + age * 0.045;
                // Points 0, 3, 6 and 9 are lava with 3 particles each, and the other 8 points are
                // flame with 2 each.
                ThreeUltimates.particles(scene, point % 3 == 0 ? "lava" : "flame",
                        ThreeUltimates.at(scene, VORTEX_RADIUS * Math.cos(angle), 0.30, VORTEX_RADIUS * Math.sin(angle)),
                        point % 3 == 0 ? 3 : 2, 0.05);
            }
        }
    }

    /**
     * Called only once, at CAST_END. It draws three rings of 20 points each, 18 degrees apart at
     * radii 8, 15 and 25, then three bursts at the center.
     */
    private static void burst(ThreeUltimates.Scene scene) throws Exception {
        // The exact == test works because the loop reads the same constant. The outer ring is
        // flame and sits higher; the inner two are lava.
        for (double radius : new double[] {8.0, SEAL_RADIUS, VORTEX_RADIUS}) {
            for (int point = 0; point < 20; point++) {
                double angle = TAU * point / 20.0;
                ThreeUltimates.particles(scene, radius == VORTEX_RADIUS ? "flame" : "lava",
                        ThreeUltimates.at(scene, radius * Math.cos(angle), radius == VORTEX_RADIUS ? 1.10 : 0.60, radius * Math.sin(angle)),
                        6, 0.10);
            }
        }
        // These center particles are drawn after the rings, at heights 1.2, 2.0 and 1.0 above the
        // scene origin.
        ThreeUltimates.particles(scene, "explosion_emitter", ThreeUltimates.at(scene, 0, 1.2, 0), 2, 0.12);
        ThreeUltimates.particles(scene, "flash", ThreeUltimates.at(scene, 0, 2.0, 0), 1, 0.05);
        ThreeUltimates.particles(scene, "large_smoke", ThreeUltimates.at(scene, 0, 1.0, 0), 50, 1.2);
    }

    /**
     * Tries an accessor method, then a field through the helper, then a public field. Only the
     * last attempt lets its exception escape.
     */
    private static double coord(Object vector, String axis) throws Exception {
        // Any exception from n falls through to the next way of reading the value.
        try { return IvanUltimate.n(vector, axis); } catch (Exception ignored) {}
        // A field value that is not a Number also falls through, to the public-field lookup.
        try { Object field = IvanUltimate.field(vector, axis); if (field instanceof Number number) return number.doubleValue(); }
        catch (Exception ignored) {}
        // getField finds only public fields. A missing field or a non-Number value throws here,
        // which skips the entity in pullEnemies, or aborts the whole pull when the center is being
        // read.
        return ((Number) vector.getClass().getField(axis).get(vector)).doubleValue();
    }
}
