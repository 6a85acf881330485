/*
 * Decides whether a mob's loot is suppressed. Two checks apply: an event tag, or being inside the
 * area of the current raid while it is in its prepare or fight phase. noMobLoot first confirms the
 * object is a Mob by class name, then checks tags through DepthGuard047 and the entity's own tag
 * set, then falls back to the raid's phase, dimension and area. A failure in the area check counts
 * as not suppressed and is printed once.
 */
package ru.calrarel.legacy;

import java.util.Iterator;
import java.util.Set;

public final class DepthLootGuard {
    /**
     * Set on the first area-check failure and never cleared.
     */
    private static boolean warned;
    /**
     * Compares class names up the hierarchy, so any subclass of Mob matches.
     */
    private static boolean mob(Object e) { if (e == null) return false; for (Class<?> c=e.getClass(); c!=null; c=c.getSuperclass()) if (c.getName().equals("net.minecraft.world.entity.Mob")) return true; return false; }
    @SuppressWarnings("unchecked")
    private static boolean eventTag(Object e, DepthInvasion020.Raid raid) {
        // DepthGuard047's own tag check runs first and short-circuits the local tag scan.
        if (DepthGuard047.tagged(e)) return true;
        // Both method names are tried; if one is missing or does not return a Set, the other is
        // tried.
        for (String name : new String[] { "entityTags", "getTags" }) try {
            Object value = DepthInvasion020.call(e, name); if (!(value instanceof Set<?> tags)) continue;
            // Accepts calrarel_depth_ plus 32 lowercase hex digits with an optional _digits suffix.
            // It also accepts the current raid tag, alone or followed by "_".
            for (Object tag : tags) if (tag instanceof String s && (s.matches("calrarel_depth_[0-9a-f]{32}(?:_[0-9]+)?") || raid != null && (s.equals(raid.tag()) || s.startsWith(raid.tag() + "_")))) return true;
        } catch (Exception ignored) {}
        return false;
    }
    /** True when a mob's loot should be suppressed: it carries an event tag, or it is inside the area of a raid
     *  in its prepare or fight phase. */
    public static boolean noMobLoot(Object mob) {
        // Objects that are not Mobs, and null, never have their loot suppressed.
        if (!mob(mob)) return false;
        // The current raid is read once, so both checks below see the same object even if the
        // field changes.
        DepthInvasion020.Raid raid = DepthInvasion020.raid;
        if (eventTag(mob, raid)) return true;
        // Area suppression applies only in the prepare and fight phases.
        if (raid == null || !"prepare".equals(raid.phase) && !"fight".equals(raid.phase)) return false;
        try {
            Object level=DepthInvasion020.call(mob,"level");
            // A mob in a different dimension from the raid is not in its area.
            if (!raid.dim.equals(HeritageRitual.dim(level))) return false;
            double x=DepthInvasion020.coord(mob,"getX"),y=DepthInvasion020.coord(mob,"getY"),z=DepthInvasion020.coord(mob,"getZ");
            // Horizontal distance up to radius+1 and height up to 32. A radius of 20 covers 21
            // blocks out.
            return Math.hypot(x-raid.x,z-raid.z)<=raid.radius()+1 && Math.abs(y-raid.y)<=32;
        } catch (Exception e) { if(!warned){warned=true; System.err.println("[CALRAREL 051] loot guard: "+e);} return false; }
    }
}
