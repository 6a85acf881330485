/*
 * Returns the effect phase name for a hero at a given age. URIEL's timeline is computed inline,
 * and every other hero is passed to ShaderAbilities' private phaseOriginal067 through reflection.
 * A failed lookup or call is logged, and an empty string is returned.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Method;

public final class ShaderPhase {
    private static volatile Method original;
    /**
     * URIEL uses its own timeline here. Every other hero goes through phaseOriginal067.
     */
    public static String phase(String hero, int age, int release, int ending) {
        // Ages 250–267 give "impact", even though the timeline below would say "fade" from 240.
        if ("URIEL".equals(hero) && age >= 250 && age < 268 && ending < 0) return "impact";
        if ("URIEL".equals(hero)) {
            // For example, age 30 gives "charge", 45 gives "impact", 100 gives "active", 245 gives
            // "fade", 255 gives "impact" through the line above, and 270 gives "fade". Any ending
            // of 0 or more gives "fade".
            if (ending >= 0) return "fade";
            if (age < 39) return "charge";
            if (age < 54) return "impact";
            if (age < 240) return "active";
            return "fade";
        }
        try {
            Method method = original;
            // The lookup is cached in a volatile field. Concurrent first calls just resolve it
            // twice.
            if (method == null) {
                method = ShaderAbilities.class.getDeclaredMethod("phaseOriginal067", String.class, int.class, int.class, int.class);
                method.setAccessible(true);
                original = method;
            }
            return (String)method.invoke(null, hero, age, release, ending);
        } catch (Exception error) {
            // A failed lookup leaves original null, so the lookup is tried again, and logged
            // again, on every later call.
            System.err.println("[CALRAREL URIEL SHADERS] phase: " + error);
            return "";
        }
    }
    private ShaderPhase() {}
}
