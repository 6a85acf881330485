/*
 * Holds guards called from elsewhere: hunger keeps a player's food full while its flag is on, plan
 * remaps plan numbers, and protect filters an explosion's block list. Engine calls go through
 * PartyUltimate's private call method by reflection, and fields are read from any superclass.
 * Failures are logged once per tag through a shared, synchronized set.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Guards {
    /**
     * Tags already reported; entries are never removed.
     */
    private static final Set<String> warned = new HashSet<>();
    /**
     * Each tag is logged at most once; the lock guards the shared HashSet.
     */
    private static void warn(String tag, Exception ex) { synchronized (warned) { if (warned.add(tag)) System.err.println("[CALRAREL 049] " + tag + ": " + ex); } }
    private static Object call(Object target, String name, Object... args) throws Exception {
        // The private PartyUltimate.call is looked up and opened on every use.
        Method m = Class.forName("ru.calrarel.legacy.PartyUltimate").getDeclaredMethod("call", Object.class, String.class, Object[].class);
        m.setAccessible(true); return m.invoke(null, target, name, args); }
    /**
     * Walks up from the runtime class, so private fields declared in a superclass are found too.
     */
    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) { try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }

    /** Пока активно, держит сытость на максимуме и сбрасывает истощение. */
    public static void hunger(Object p, boolean active) {
        // Does nothing while inactive; it never lowers food that was set elsewhere.
        if (!active) return;
        try {
            // A dead player's food data is not touched.
            if (!Boolean.TRUE.equals(call(p, "isAlive"))) return;
            Object food = call(p, "getFoodData");
            // Writes only when the level is not already 20.
            if (((Number) call(food, "getFoodLevel")).intValue() != 20) call(food, "setFoodLevel", 20);
            // If the setter call fails, exhaustionLevel is written directly.
            try { call(food, "setExhaustion", 0F); } catch (Exception ignored) { field(food, "exhaustionLevel").setFloat(food, 0F); }
        } catch (Exception ex) { warn("niks hunger", ex); }
    }

    /** Планы 4 и 5 заменяются планом 6. */
    public static int plan(int v) { return (v == 4 || v == 5) ? 6 : v; }

    /** Убирает из списка взрыва блоки скалка и калиброванный скалк-сенсор. */
    @SuppressWarnings("unchecked")
    public static List<?> protect(Object ev, List<?> source) {
        // DepthGuard047.filter runs first, and only the positions it keeps are checked here.
        try {
            // On any failure the method returns an empty list, so the explosion removes no blocks.
            List<Object> base = (List<Object>) Class.forName("ru.calrarel.legacy.DepthGuard047")
                .getMethod("filter", Object.class, List.class).invoke(null, ev, source);
            // An empty result from the base filter is returned as is.
            if (base.isEmpty()) return base;
            // Tries a level() call first and falls back to reading the level field if the call
            // throws.
            Object level; try { level = call(ev, "level"); } catch (Exception ignored) { level = field(ev, "level").get(ev); }
            // A null level from the call also falls back to reading the field.
            if (level == null) level = field(ev, "level").get(ev);
            // Kept positions stay in the same order as the base list.
            List<Object> keep = new ArrayList<>(base.size());
            for (Object pos : base) {
                // Blocks are matched by their string form; the prefix covers every block id
                // starting with sculk.
                String block = String.valueOf(call(call(level, "getBlockState", pos), "getBlock"));
                // Every block whose string form starts with "Block{minecraft:sculk" is dropped,
                // plus the calibrated sensor by exact match; everything else stays.
                if (block.startsWith("Block{minecraft:sculk") || block.equals("Block{minecraft:calibrated_sculk_sensor}")) continue;
                keep.add(pos);
            }
            return keep;
        } catch (Exception ex) { warn("explosion filter", ex); return new ArrayList<>(); }
    }
}
