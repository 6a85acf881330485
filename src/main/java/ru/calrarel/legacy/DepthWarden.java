/*
 * Prepares a raid Warden in two independent steps. First it sets the brain's DIG_COOLDOWN memory
 * with a very long expiry. Then it gives the mob a display name unless it already has one. A
 * failure in the first step is printed once and does not stop the naming step.
 */
package ru.calrarel.legacy;

final class DepthWarden {
    /**
     * Covers only the cooldown step; naming failures are swallowed silently.
     */
    private static boolean warned;

    static void protect(Object mob) {
        try {
            // The memory is written on the mob's brain, using the DIG_COOLDOWN key with the
            // Unit.INSTANCE value.
            Object brain = DepthInvasion020.call(mob, "getBrain");
            Object cooldown = DepthInvasion020.field(
                "net.minecraft.world.entity.ai.memory.MemoryModuleType",
                "DIG_COOLDOWN"
            );
            Object unit = DepthInvasion020.field("net.minecraft.util.Unit", "INSTANCE");
            // Expiry is 1000 × 60 × 20 = 1,200,000 ticks, about 16.7 hours at 20 ticks per second.
            DepthInvasion020.call(brain, "setMemoryWithExpiry", cooldown, unit, 1_000L * 60L * 20L);
        } catch (Exception ex) {
            if (!warned) {
                warned = true;
                System.err.println("[CALRAREL] Warden dig protection: " + ex);
            }
        }

        try {
            // An existing custom name is never overwritten.
            if (!Boolean.TRUE.equals(DepthInvasion020.call(mob, "hasCustomName"))) {
                // The name is built as a literal chat Component through reflection.
                Object name = Class.forName("net.minecraft.network.chat.Component")
                    .getMethod("literal", String.class)
                    .invoke(null, "Страж Бездны");
                DepthInvasion020.call(mob, "setCustomName", name);
            }
        } catch (Exception ignored) {
        }
    }
}
