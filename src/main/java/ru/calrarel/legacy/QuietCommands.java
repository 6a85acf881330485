/*
 * Gets a command source whose output is muted, falling back to the given source if that fails, and
 * builds a selector string that matches one player by UUID.
 */
package ru.calrarel.legacy;

import java.util.UUID;

public final class QuietCommands {
    private static boolean warned;

    public static Object source(Object source) {
        if (source == null) return null;
        try {
            return source.getClass().getMethod("withSuppressedOutput").invoke(source);
        } catch (Exception e) {
            // Only the first failure is reported, so repeated calls don't flood stderr.
            if (!warned) {
                warned = true;
                System.err.println("[CALRAREL] Silent command source unavailable: " + e);
            }
            return source;
        }
    }

    // Selector matching the player by the int-array form of the UUID.
    public static String player(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        // The four ints run from the highest 32 bits down to the lowest, with each cast keeping
        // the low half.
        return "@a[nbt={UUID:[I;" + (int) (most >>> 32) + "," + (int) most + ","
                + (int) (least >>> 32) + "," + (int) least + "]},limit=1]";
    }
}
