/*
 * Drives a scripted camera for a fusion sequence, keyed by a source object. marker turns chat
 * markers into a per-carrier bit mask in a weak map, and active, timeout, shot and focus read that
 * mask along with the source's CameraDirector profile. shot and focus defer to OrbitalCamera first
 * and build their own values from age-indexed keyframes only when it returns null. Exceptions
 * become null, false or 0.
 */
package ru.calrarel.legacy.client;

import java.util.Map;
import java.util.WeakHashMap;

import ru.calrarel.legacy.FusionPlan;

public final class FusionCamera {
    /**
     * Weak keys let an entry go once its carrier is unreferenced; a missing entry reads as mask 0.
     */
    static final Map<Object, Integer> masks = new WeakHashMap<>();

    /**
     * Short text, a non-numeric mask or a missing token throws and is swallowed, leaving the map
     * unchanged. FUSION needs exactly one argument and is stored only if FusionPlan accepts it;
     * COMBO clears the carrier's mask.
     */
    public static void marker(Object carrier, String chat) {
        try {
            // skip the fixed-length marker prefix
            String[] p = chat.substring(17).trim().split(" +");
            if (p[0].equals("FUSION") && p.length == 2) {
                int mask = Integer.parseInt(p[1]);
                if (FusionPlan.valid(mask)) masks.put(carrier, mask);
            } else if (p[0].equals("COMBO")) {
                masks.remove(carrier);
            } else if (p[0].equals("END")) {
            }
        } catch (Exception ignored) {
        }
    }

    static int mask(Object source) { return masks.getOrDefault(source, 0); }

    /**
     * Needs all three: a profile, its hero value equal to COMBO, and a stored mask FusionPlan
     * accepts.
     */
    public static boolean active(Object source) {
        try {
            Object profile = CameraDirector.profiles.get(source);
            return profile != null && "COMBO".equals(CameraDirector.get(profile, "hero"))
                    && FusionPlan.valid(mask(source));
        } catch (Exception e) { return false; }
    }

    static float age(Object source, float partial) {
        try { return Integer.valueOf((int) CameraDirector.get(source, "age")) + partial; }
        catch (Exception e) { return 0; }
    }

    public static int timeout(Object source) {
        return active(source) ? FusionPlan.duration(mask(source)) + 70 : 0;
    }

    public static float[] shot(Object source, float fallbackYaw, float fallbackPitch, float fallbackDistance, float partial) {
        // OrbitalCamera takes precedence whenever it produces a shot.
        float[] own = OrbitalCamera.shot(source, fallbackYaw, fallbackPitch, fallbackDistance, partial);
        if (own != null) return own;
        if (!active(source)) return null;
        try {
            int mask = mask(source);
            float age = age(source, partial);
            float yaw = (float) CameraDirector.get(source, "initialYaw");
            // Only all eight bits select the long fixed route; other masks use a shorter route
            // whose middle keys sit relative to the hit time.
            boolean full = mask == 0xff;
            int detonation = FusionPlan.hit(mask);
            float[] route;
            if (full) {
                route = CameraDirector.route(age, new float[][]{
                        {0, 145, 12, 13}, {45, 110, 27, 24}, {110, 75, 32, 36},
                        {200, 45, -10, 70}, {300, 12, -15, 100}, {365, -20, 8, 120},
                        {390, -24, 12, 142}, {410, -28, 14, 158}, {475, -60, 22, 125},
                        {550, -95, 30, 50}
                });
            } else {
                route = CameraDirector.route(age, new float[][]{
                        {0, 145, 12, 10}, {30, 95, 18, 15}, {80, 42, 30, 23},
                        {detonation - 25, 5, 20, 27}, {detonation, -12, 30, 32},
                        {detonation + 15, -20, 35, 38},
                        {FusionPlan.duration(mask), -35, 18, 16}
                });
            }
            route[0] += yaw;
            // For 14 units of age after detonation the first two values shake with linearly
            // falling weight; 7 after detonation gives fade 0.5, so at most 1.1 and 0.8.
            if (age >= detonation && age < detonation + 14) {
                float fade = 1 - (age - detonation) / 14F;
                route[0] += (float) Math.sin(age * 1.8) * fade * 2.2;
                route[1] += (float) Math.cos(age * 2.3) * fade * 1.6;
            }
            return route;
        } catch (Exception e) { return null; }
    }

    public static double[] focus(Object source, double x, double y, double z, float partial) {
        double[] own = OrbitalCamera.focus(source, x, y, z, partial);
        if (own != null) return own;
        if (!active(source)) return null;
        try {
            int mask = mask(source);
            float age = age(source, partial);
            Object profile = CameraDirector.profiles.get(source);
            double[] center = (double[]) CameraDirector.get(profile, "center");
            if (center == null) return null;
            // With the full mask the lift climbs from 3 to 65 over ages 110 to 220 (age 165 gives
            // 3 + 62 * 0.5 = 34), holds 65 until 390, jumps to 88, then drops to 8 over ages 500
            // to 550; other masks use 4.
            double height = mask == 0xff
                    ? age < 110 ? 3
                    : age < 300 ? 3 + 62 * Math.min(1, (age - 110) / 110)
                    : age < 390 ? 65
                    : age < 500 ? 88
                    : 88 - 80 * Math.min(1, (age - 500) / 50)
                    : 4;
            // Eases from the given point to the raised center over the first 22 units of age, then
            // stays on the center.
            float blend = CameraDirector.smooth(Math.min(1, age / 22));
            return new double[]{
                    x + (center[0] - x) * blend,
                    y + (center[1] + height - y) * blend,
                    z + (center[2] - z) * blend};
        } catch (Exception e) { return null; }
    }
}
