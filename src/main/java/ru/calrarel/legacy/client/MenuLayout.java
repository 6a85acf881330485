/*
 * Derives menu spacing from usable height: row step clamped to 10..24, buttons four pixels shorter
 * but at least 8, total spanning seven rows.
 */
package ru.calrarel.legacy.client;

public final class MenuLayout {
    public static int step(int usable) {
        return Math.max(10, Math.min(24, (usable - 8) / 7));
    }

    public static int button(int usable) {
        return Math.max(8, step(usable) - 4);
    }

    public static int total(int usable) {
        return step(usable) * 6 + button(usable);
    }

    public static int offset(int usable, int index) {
        return step(usable) * index;
    }
}
