/*
 * Decides which blocks survive an explosion and clears a mob's loot pickup, experience drop and
 * equipment. It reads the shared raid and scar state kept in DepthInvasion020 and reaches game
 * objects only through method names passed to DepthInvasion020.call. A block is kept only when
 * protectedExplosion finds it covered neither by a stored key nor by the active raid's area.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class DepthGuard047 {
    /**
     * The raid area is a cylinder measured from the block's centre. With a raid at (0, 0) and
     * radius 10, the block x=10, z=0 stays unprotected, because hypot(10.5, 0.5) ≈ 10.51.
     */
    static boolean protectedExplosion(String dim, int x, int y, int z) {
        if (DepthInvasion020.protectedAt(dim, DepthInvasion020.key(x, y, z))) return true;
        DepthInvasion020.Raid raid = DepthInvasion020.raid;
        return raid != null && dim.equals(raid.dim) && Set.of("prepare", "fight").contains(raid.phase)
                && Math.abs(y - raid.y) <= 32 && Math.hypot(x + .5 - raid.x, z + .5 - raid.z) <= raid.radius();
    }

    public static List<?> filter(Object level, List<?> blocks) {
        // This fast path hands back the caller's own list rather than a copy; every other path
        // builds a new one.
        if (DepthInvasion020.raid == null && DepthInvasion020.scars.isEmpty()) return blocks;
        try {
            String dim = HeritageRitual.dim(DepthInvasion020.call(level, "level"));
            List out = new ArrayList(blocks.size());
            for (Object block : blocks) {
                if (!protectedExplosion(dim, DepthInvasion020.toInt(DepthInvasion020.call(block, "getX")),
                        DepthInvasion020.toInt(DepthInvasion020.call(block, "getY")),
                        DepthInvasion020.toInt(DepthInvasion020.call(block, "getZ")))) out.add(block);
            }
            return out;
        } catch (Exception e) {
            System.err.println("[CALRAREL depth] explosion filter: " + e);
            return new ArrayList(); // if filtering fails, protect every block instead of destroying
        }
    }

    /**
     * Matches calrarel_depth_ followed by 32 lowercase hex digits and an optional _number suffix.
     * Tags that are not a Set, or a failed lookup, give false.
     */
    public static boolean tagged(Object entity) {
        try {
            Object tags = DepthInvasion020.call(entity, "entityTags");
            if (!(tags instanceof Set set)) return false;
            for (Object tag : set) if (tag instanceof String s && s.matches("calrarel_depth_[0-9a-f]{32}(?:_[0-9]+)?")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Each step has its own try, so a failure in one still lets the rest run. The per-slot try
     * means one rejected EquipmentSlot constant does not stop the other slots from being set to
     * ItemStack.EMPTY.
     */
    static void disarm(Object mob) {
        try { DepthInvasion020.call(mob, "skipDropExperience"); } catch (Exception ignored) {}
        try { DepthInvasion020.call(mob, "setCanPickUpLoot", false); } catch (Exception ignored) {}
        try {
            Object empty = DepthInvasion020.field("net.minecraft.world.item.ItemStack", "EMPTY");
            Class<?> slotClass = Class.forName("net.minecraft.world.entity.EquipmentSlot");
            for (Object slot : slotClass.getEnumConstants())
                try { DepthInvasion020.call(mob, "setItemSlot", slot, empty); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }
}
