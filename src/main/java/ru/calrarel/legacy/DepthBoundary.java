/*
 * Keeps entities tagged for the current raid inside its cylinder: within the radius horizontally
 * and within 32 blocks of its height. tick rescans nearby entities and registers the tagged ones
 * in safe. On every call it walks safe, dropping dead or removed entities and passing the rest to
 * enforce. enforce records an entity's position while it is inside, and teleports an entity that
 * is outside back to its last safe point or to a spawn point. safe, raidId and warned are static
 * and shared; reset ties safe to one raid id, so switching raids discards every tracked entity.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DepthBoundary {
    /**
     * A double position used both for entity locations and for teleport targets.
     */
    record Point(double x, double y, double z) {}

    /**
     * Keyed by reference identity, not equals(). The value is the last position seen inside the
     * raid, or null for an entity tracked before it was ever inside. It is cleared whenever the
     * raid id changes.
     */
    static final Map<Object, Point> safe = new IdentityHashMap<>();
    /**
     * The raid id whose entities safe holds. It starts null, so the first non-null id clears the
     * map and is stored.
     */
    static String raidId;
    /**
     * One flag shared by both catch blocks in tick, so at most one boundary error is printed per
     * process.
     */
    static boolean warned;

    /**
     * Builds one Access per entity class, so the reflective lookups run once per class, not once
     * per entity per tick.
     */
    static final ClassValue<Access> ACCESS = new ClassValue<>() {
        // ClassValue calls this once per class and caches the result, including methods that came
        // back null.
        protected Access computeValue(Class<?> c) {
            return new Access(c);
        }
    };
    /**
     * Passed as the search range to DepthInvasion020.entities around the raid centre.
     */
    static final int MAX_SCAN = 80;

    static final class Access {
        /**
         * Each Method may be null when the class has no such public method.
         */
        final Method x, y, z, alive, width, teleport, velocity;

        /**
         * Any method the class lacks is stored as null. value() then returns its fallback, and
         * enforce() gives up when getX or teleportTo is missing.
         */
        Access(Class<?> c) {
            // getMethod finds public methods, including inherited ones.
            x = method(c, "getX");
            y = method(c, "getY");
            z = method(c, "getZ");
            alive = method(c, "isAlive");
            width = method(c, "getBbWidth");
            teleport = method(c, "teleportTo", double.class, double.class, double.class);
            velocity = method(c, "setDeltaMovement", double.class, double.class, double.class);
        }

        /**
         * Returns null instead of throwing, so one missing method does not stop the others being
         * looked up.
         */
        static Method method(Class<?> c, String name, Class<?>... types) {
            try {
                return c.getMethod(name, types);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * The method must return a Number; otherwise the cast throws and the caller's catch
         * handles it.
         */
        double value(Method m, Object e, double fallback) throws Exception {
            return m == null ? fallback : ((Number) m.invoke(e)).doubleValue();
        }

        /**
         * A missing getY or getZ reads as 0, while getX being missing makes enforce stop before
         * this is used.
         */
        Point point(Object e) throws Exception {
            return new Point(value(x, e, 0), value(y, e, 0), value(z, e, 0));
        }
    }

    /**
     * The horizontal limit is the radius minus half the width, with a margin of at least 0.35. For
     * radius 20 and width 0.8 the limit is 19.6; for width 0.6 it is 19.65. The height band is 32
     * blocks either way.
     */
    static boolean inside(DepthInvasion020.Raid raid, Point p, double width) {
        return Math.hypot(p.x - raid.x, p.z - raid.z) <= Math.max(0, raid.radius() - Math.max(0.35, width * 0.5))
                && Math.abs(p.y - raid.y) <= 32;
    }

    /**
     * Clears only on an id change, so calling it every tick keeps the tracked set for the same
     * raid.
     */
    static void reset(String id) {
        // Objects.equals treats two null ids as equal, so a null id clears the map only when
        // switching away from a non-null one.
        if (!Objects.equals(raidId, id)) {
            safe.clear();
            raidId = id;
        }
    }

    /**
     * Registers an entity once. An entity first seen outside gets a null entry, so it is still
     * enforced later. On a reflection failure it is simply not tracked.
     */
    static void track(DepthInvasion020.Raid raid, Object entity) {
        // Also clears the tracked set when this raid's id differs from the stored one.
        reset(raid.id);
        // containsKey rather than get, because an entity first seen outside is stored with a null
        // value.
        if (safe.containsKey(entity)) return;
        try {
            Access access = ACCESS.get(entity.getClass());
            Point p = access.point(entity);
            // Uses a width of 0.8 when the class has no getBbWidth.
            safe.put(entity, inside(raid, p, access.value(access.width, entity, 0.8)) ? p : null);
        } catch (Exception ignored) {
        }
    }

    /**
     * An entity inside only refreshes its safe point. An entity outside goes back to its last safe
     * point, or to the first of up to 12 spawn points that passes inside(). If none is found, it
     * stays where it is.
     */
    static void enforce(Object level, DepthInvasion020.Raid raid, Object entity) throws Exception {
        Access access = ACCESS.get(entity.getClass());
        // Without a position or a teleport method the entity cannot be checked or moved, so it is
        // left alone.
        if (access.x == null || access.teleport == null) return;
        Point current = access.point(entity);
        double width = access.value(access.width, entity, 0.8);
        if (inside(raid, current, width)) {
            // Every tick spent inside overwrites the safe point with the current position.
            safe.put(entity, current);
            return;
        }

        Point target = safe.get(entity);
        // A stored point is rechecked with the current width and radius before use.
        if (target == null || !inside(raid, target, width)) {
            // spawnPoint may return a different point on each call; a null result ends the search
            // early.
            for (int i = 0; i < 12; i++) {
                int[] pos = DepthInvasion020.spawnPoint(level, raid);
                if (pos == null) break;
                // Adding 0.5 puts the entity in the middle of the block column.
                Point p = new Point(pos[0] + 0.5, pos[1], pos[2] + 0.5);
                if (inside(raid, p, width)) {
                    target = p;
                    break;
                }
            }
        }
        // With no safe point and no usable spawn point, the entity stays outside until a later
        // tick.
        if (target == null) return;

        // Velocity is zeroed and navigation is stopped so the mob does not carry its momentum or
        // path straight back out.
        access.teleport.invoke(entity, target.x, target.y, target.z);
        // Classes without setDeltaMovement are still teleported, they just keep their velocity.
        if (access.velocity != null) access.velocity.invoke(entity, 0.0, 0.0, 0.0);
        NiksCombat016.stopNavigation(entity);
        // The point it was moved to becomes its new safe point.
        safe.put(entity, target);
    }

    /**
     * Meant to be called once per game tick; tick decides which calls also do the full rescan.
     */
    static void tick(Object level, DepthInvasion020.Raid raid, long tick) {
        reset(raid.id);
        try {
            // A full rescan within 80 blocks runs every 10th tick, or at once while nothing is
            // tracked.
            if (tick % 10 == 0 || safe.isEmpty()) {
                for (Object entity : DepthInvasion020.entities(level, raid.x, raid.y, raid.z, MAX_SCAN)) {
                    // The value is cast to Set; a non-Set or a failed call lands in the outer
                    // catch and ends this whole call, including the enforce loop.
                    Set<?> tags = (Set<?>) DepthInvasion020.call(entity, "entityTags");
                    // Only entities carrying this raid's exact tag are tracked; track skips ones
                    // already known.
                    if (tags.contains(raid.tag())) track(raid, entity);
                }
            }

            // Removal goes through the iterator. enforce() only updates keys already present, so
            // the iteration stays valid.
            Iterator<Object> iterator = safe.keySet().iterator();
            while (iterator.hasNext()) {
                Object entity = iterator.next();
                // The cached Access for this class, the same one enforce will use.
                Access access = ACCESS.get(entity.getClass());
                try {
                    // A class without isAlive counts as alive. Dead or removed entities are
                    // dropped before enforce runs.
                    if ((access.alive != null && !Boolean.TRUE.equals(access.alive.invoke(entity)))
                            || Boolean.TRUE.equals(NiksCombat016.opt(entity, "isRemoved"))) {
                        // Removing through the iterator is the only structural change made while
                        // walking the key set.
                        iterator.remove();
                        continue;
                    }
                    enforce(level, raid, entity);
                } catch (Exception ex) {
                    // Only the first failure per process is printed. One entity's failure does not
                    // stop the others.
                    if (!warned) {
                        warned = true;
                        System.err.println("[CALRAREL invasion boundary] " + ex);
                    }
                }
            }
        } catch (Exception ex) {
            if (!warned) {
                warned = true;
                System.err.println("[CALRAREL invasion boundary] " + ex);
            }
        }
    }
}
