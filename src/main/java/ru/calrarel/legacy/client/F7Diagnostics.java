/*
 * Looks up the client Minecraft instance by reflection and reads its player field anywhere in the
 * class hierarchy. It resolves a name from the game profile or the display component. owner
 * accepts one of two fixed names; otherwise it logs why, deduplicated through lastReport so
 * repeated checks do not flood stderr.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;

/** Restricts the F7 diagnostic key to two client player names. */
public final class F7Diagnostics {
    private F7Diagnostics() {}
    /**
     * Holds the last logged reason so a repeated rejection is printed only once.
     */
    private static String lastReport = "";

    /**
     * Returns null when the field is missing, which owner treats as having no player.
     */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class, so the search climbs superclasses until it reaches
        // null. The first class declaring the name wins, shadowing same-named fields higher up.
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                // Needed because the field may be private; without it, get throws
                // IllegalAccessException.
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Prefers the profile name, falls back to the display name, and returns "" when both fail.
     */
    private static String name(Object player) {
        try {
            Object profile = player.getClass().getMethod("getGameProfile").invoke(player);
            if (profile != null) {
                Object name = profile.getClass().getMethod("getName").invoke(profile);
                // A non-string or blank profile name drops through to the display-name lookup
                // below.
                if (name instanceof String value && !value.isBlank()) return value;
            }
        } catch (Throwable ignored) {}
        try {
            Object component = player.getClass().getMethod("getName").invoke(player);
            if (component == null) return "";
            return String.valueOf(component.getClass().getMethod("getString").invoke(component));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Checks the current client-side player name; logs each changed rejection reason once. */
    public static boolean owner() {
        String report;
        try {
            // Resolved reflectively on every call, so a missing client class becomes a caught
            // lookup failure with its own report.
            Object minecraft = Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
            Object player = field(minecraft, "player");
            if (player == null) report = "No current client player";
            else {
                String playerName = name(player);
                // The name check ignores case. A match returns before any logging and leaves
                // lastReport unchanged.
                if ("ExamplePlayer".equalsIgnoreCase(playerName) || "ExampleOwner".equalsIgnoreCase(playerName)) return true;
                report = "F7 restricted to ExamplePlayer and ExampleOwner; actual client name: '" + playerName + "'";
            }
        } catch (Throwable error) {
            // A null message prints as "null"; the exception's simple class name keeps different
            // failures distinct in the dedup check.
            report = "F7 player lookup failed: " + error.getClass().getSimpleName() + ": " + error.getMessage();
        }
        // A reason is logged only when it differs from the last one, even if an accepted check
        // came in between.
        if (!report.equals(lastReport)) {
            lastReport = report;
            System.err.println("[CALRAREL F7] " + report);
        }
        return false;
    }
}
