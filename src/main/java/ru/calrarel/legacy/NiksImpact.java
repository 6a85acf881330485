/*
 * Deals a fixed 8-point player attack to entities around a point and returns the targets that
 * survive, reaching every game object only through reflection. Small helpers load classes from
 * this package, call their private static methods, find fields up the superclass chain, and send
 * instance calls through PartyUltimate.call. impact reads the handler's p, level and server
 * fields, gathers online players and the mobs DepthInvasion020 returns near the center, and
 * filters them. For each remaining target it clears the invulnerability timer, calls hurtServer,
 * and restores the timer if the hit was rejected. Failures are printed to standard error and never
 * thrown to the caller.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class NiksImpact {
    /**
     * Resolves a simple name against this package, so "NiksCombat016" becomes
     * ru.calrarel.legacy.NiksCombat016; an unknown name throws ClassNotFoundException.
     */
    static Class<?> cl(String name) throws Exception { return Class.forName("ru.calrarel.legacy." + name); }

    /**
     * Looks up a declared static method, private ones included, by its exact parameter types and
     * invokes it with a null receiver; an exception thrown inside the method arrives wrapped in
     * InvocationTargetException.
     */
    static Object stat(String owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = cl(owner).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Walks from the runtime class up through its superclasses, so an inherited private field is
     * still found; the nearest declaration wins, and once the walk passes Object it throws
     * NoSuchFieldException with the name.
     */
    static Field field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object fld(Object target, String name) throws Exception { return field(target, name).get(target); }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Instance calls are handed to PartyUltimate.call, with the arguments passed as a single
        // Object[].
        return stat("PartyUltimate", "call", new Class<?>[]{Object.class, String.class, Object[].class}, target, name, args);
    }

    static Object opt(Object target, String name, Object... args) {
        // Any failure becomes null, which yes then reads as false.
        try { return call(target, name, args); } catch (Exception ignored) { return null; }
    }

    /**
     * Only Boolean.TRUE passes; null and every other object count as false.
     */
    static boolean yes(Object value) { return Boolean.TRUE.equals(value); }

    /**
     * The result must be a Number; null or any other type throws, and the caller's catch handles
     * it.
     */
    static double num(Object target, String name) throws Exception { return ((Number) call(target, name)).doubleValue(); }

    static void warn(String tag, Exception ex) { System.err.println("[CALRAREL 050] " + tag + ": " + ex); }

    /**
     * Also eligible when the first argument carries the current raid tag; impact passes the target
     * as that argument.
     */
    static boolean eligible(Object candidate, Object attacker) throws Exception {
        // Both checks are private static methods reached through stat; raidMob runs only when the
        // first check is not TRUE, and an exception from either one skips the target.
        return yes(stat("NiksCombat016", "eligible", new Class<?>[]{Object.class, Object.class}, candidate, attacker))
            || yes(stat("Patch048", "raidMob", new Class<?>[]{Object.class}, candidate));
    }

    /** Damages eligible entities around the center, bypassing invulnerability frames; returns the survivors that were hit. */
    public static List<Object> impact(Object handler, Object center, double radius) {
        List<Object> hit = new ArrayList<>();
        try {
            // If the handler lacks p, level or server, nothing is hit and an empty list is
            // returned.
            Object player = fld(handler, "p"), level = fld(handler, "level"), server = fld(handler, "server");
            double ox = num(center, "x"), oy = num(center, "y"), oz = num(center, "z");
            List<Object> list = new ArrayList<>();
            // The player and mob lookups fail independently, so one failing still leaves the other
            // list.
            try { list.addAll((List<?>) call(call(server, "getPlayerList"), "getPlayers")); } catch (Exception e) { warn("players", e); }
            try {
                list.addAll((List<?>) stat("DepthInvasion020", "entities",
                    new Class<?>[]{Object.class, double.class, double.class, double.class, double.class},
                    level, ox, oy, oz, radius));
            } catch (Exception e) { warn("mobs", e); }
            // A single player-attack damage source is built once and reused for every target.
            Object source = call(call(level, "damageSources"), "playerAttack", player);
            // Identity set: an entity found in both lists is damaged only once.
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // The try covers one target at a time, so a failing target is logged and the loop
            // moves on to the next.
            for (Object target : list) try {
                // Targets are skipped in this order: the player itself, duplicates, dead targets,
                // targets on another level, and targets that are not eligible.
                if (target == player || !seen.add(target) || !yes(opt(target, "isAlive")) || opt(target, "level") != level || !eligible(target, player)) continue;
                Object pos = call(target, "position");
                double dx = num(pos, "x") - ox, dy = num(pos, "y") - oy, dz = num(pos, "z") - oz;
                // Cylinder test. With radius 5, dx=3 and dz=4 give 25, which is still hit; a
                // height difference over 6 is skipped.
                if (dx * dx + dz * dz > radius * radius || Math.abs(dy) > 6.0) continue;
                // saved = 0 and applied = false together mean there is nothing to restore.
                Field invulnerable = null; int saved = 0; boolean applied = false;
                try {
                    // The field lookup walks the superclasses; if the field is missing,
                    // invulnerable stays null and the hit is still attempted.
                    invulnerable = field(target, "invulnerableTime");
                    // Only an int field is used; its value is saved so it can be restored. A field
                    // of any other type is treated as absent.
                    if (invulnerable.getType() == int.class) { saved = invulnerable.getInt(target); if (saved > 0) invulnerable.setInt(target, 0); } else invulnerable = null;
                } catch (Exception ignored) { invulnerable = null; }
                // Only an explicit FALSE counts as not applied; null or a non-Boolean result
                // counts as applied. A rejected or throwing hit restores the saved
                // invulnerability.
                try { applied = !Boolean.FALSE.equals(call(target, "hurtServer", level, source, 8.0F)); }
                finally { if (!applied && invulnerable != null && saved > 0) invulnerable.setInt(target, saved); }
                // Only targets still alive after the hit are returned.
                if (yes(opt(target, "isAlive"))) hit.add(target);
            } catch (Exception e) { warn("target", e); }
        } catch (Exception e) { warn("impact", e); }
        // The result is never null, and it is empty when the handler or the center could not be
        // read.
        return hit;
    }
}
