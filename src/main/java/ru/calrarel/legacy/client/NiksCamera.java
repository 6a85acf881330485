/*
 * Scripted camera for the NIKS ultimate, timed in ticks from the release. phase maps an age and
 * cast tick to a named stage. shot eases yaw, pitch and distance between keyframes, and focus
 * slides the look target toward the profile's center. Both read the per-player profile and the
 * "age" and "ending" values from CameraDirector, and defer to FusionCamera when the player has no
 * NIKS profile. Both blend back to the fallback view over 16 ticks once the ending timer starts,
 * and return null on any exception.
 */
package ru.calrarel.legacy.client;

public final class NiksCamera {
    public static String phase(int age, int cast) {
        if (cast < 0) return "charge";
        // Counts from 1 at the cast tick: age 100 and cast 40 give 61, which is "active".
        int local = age - cast + 1;
        if (local >= 146) return "fade";
        if (local >= 129) return local < 133 ? "finale" : local < 139 ? "finale_tail" : "finale_far";
        if (local >= 119) return "final_charge";
        // Within 63..105 the stage repeats every 3 ticks, two "slash" ticks and then one
        // "slash_tail": local 65 gives 2, a tail.
        if (local >= 63 && local <= 105) return (local - 63) % 3 < 2 ? "slash" : "slash_tail";
        if (local >= 55) return "active";
        return "charge";
    }

    static float smooth(float value) {
        value = Math.max(0.0f, Math.min(1.0f, value));
        // Smoothstep 3v² - 2v³ after clamping to 0..1: 0.25 gives 0.15625 and 0.5 stays 0.5.
        return value * value * (3.0f - 2.0f * value);
    }

    static float lerp(float from, float to, float value) {
        return from + (to - from) * value;
    }

    public static float[] shot(Object player, float fallbackYaw, float fallbackPitch,
                               float fallbackDistance, float tick) {
        CameraDirector.Profile profile = CameraDirector.profiles.get(player);
        if (profile == null || !"NIKS".equals(profile.hero)) {
            return FusionCamera.shot(player, fallbackYaw, fallbackPitch, fallbackDistance, tick);
        }
        try {
            float age = ((Number) CameraDirector.get(player, "age")).floatValue() + tick;
            // Before a release is recorded (negative), the timeline starts at -24, so age 0 sits
            // on the first keyframe.
            float start = profile.release >= 0 ? age - profile.release + 1.0f : age - 24.0f;
            float base = ((Number) CameraDirector.get(player, "initialYaw")).floatValue();
            // Keyframes: time, yaw offset, pitch, distance.
            float[][] keys = {
                {-24, 155, 10, 10}, {0, 165, 3, 9}, {18, 172, -12, 8}, {42, 190, 0, 7.5f},
                {54, 197, 4, 8}, {62, 205, 47, 30}, {105, 239, 52, 32},
                {118, 245, 36, 29}, {128, 251, 44, 38}, {129, 251, 44, 40},
                {136, 256, 50, 45}, {154, 262, 42, 34}
            };
            // Inputs before -24 clamp to the first keyframe through smooth, and inputs after 154
            // leave the last keyframe. Example: start 30 lies between 18 and 42 at 0.5, giving yaw
            // offset 181, pitch -6 and distance 7.75.
            float[] value = keys[0];
            for (int index = 1; index < keys.length; index++) {
                if (start <= keys[index][0]) {
                    float[] previous = keys[index - 1];
                    float[] next = keys[index];
                    float amount = smooth((start - previous[0]) / (next[0] - previous[0]));
                    value = new float[]{start, lerp(previous[1], next[1], amount),
                        lerp(previous[2], next[2], amount), lerp(previous[3], next[3], amount)};
                    break;
                }
                value = keys[index];
            }
            // Shake strength falls linearly from 1 at 129 to 0 at 143: start 136 gives 0.5.
            float finale = start >= 129 && start < 143 ? 1.0f - (start - 129.0f) / 14.0f : 0.0f;
            float yaw = base + value[1] + (float) Math.sin(start * 2.3) * 2.5f * finale;
            float pitch = value[2] + (float) Math.cos(start * 2.1) * 1.8f * finale;
            float distance = value[3];
            int timer = ((Number) CameraDirector.get(player, "ending")).intValue();
            // A non-negative ending timer blends toward the fallback view: timer 16 at tick 0
            // gives 0, timer 8 gives 0.5 and timer 0 gives 1.
            if (timer >= 0) {
                float amount = smooth((16 - timer + tick) / 16.0f);
                yaw = lerp(yaw, fallbackYaw, amount);
                pitch = lerp(pitch, fallbackPitch, amount);
                distance = lerp(distance, fallbackDistance, amount);
            }
            return new float[]{yaw, pitch, distance};
        } catch (Exception error) {
            return null;
        }
    }

    public static double[] focus(Object player, double x, double y, double z, float tick) {
        CameraDirector.Profile profile = CameraDirector.profiles.get(player);
        // Focus also needs a recorded center; without one FusionCamera decides.
        if (profile == null || !"NIKS".equals(profile.hero) || profile.center == null)
            return FusionCamera.focus(player, x, y, z, tick);
        try {
            float age = ((Number) CameraDirector.get(player, "age")).floatValue() + tick;
            float start = profile.release >= 0 ? age - profile.release + 1.0f : age - 24.0f;
            // The pull toward the center eases in between start 54 and 62, the same span where the
            // keyframes pull the camera out to distance 30.
            float amount = smooth((start - 54.0f) / 8.0f);
            int timer = ((Number) CameraDirector.get(player, "ending")).intValue();
            if (timer >= 0) amount *= 1.0f - smooth((16 - timer + tick) / 16.0f);
            // The target sits 5 above the center before 119 and 2.8 above it from then on.
            double height = profile.center[1] + (start < 119 ? 5.0 : 2.8);
            return new double[]{x + (profile.center[0] - x) * amount,
                y + (height - y) * amount, z + (profile.center[2] - z) * amount};
        } catch (Exception error) {
            return null;
        }
    }
}
