/*
 * Decides reflectively, without compiling against game classes, whether an entity may be targeted
 * for an owner. eligible runs monster, ownership, tag, type-name and alliance checks in turn, and
 * call turns any missing or failing method into null.
 */
package ru.calrarel.legacy;

import java.util.Locale;

public final class HostileTargets {
    // Invokes a public no-argument method reflectively; null when it is missing or fails.
    private static Object call(Object target, String name) {
        try { return target.getClass().getMethod(name).invoke(target); }
        catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    // A candidate qualifies if it is a monster that is not tamed, owned, tagged as a pet/ally, or allied to the owner.
    public static boolean eligible(Object candidate, Object owner) {
        if (candidate == null || owner == null) return false;
        Object type = call(candidate, "getType");
        if (type == null) return false;
        // A category enum named MONSTER qualifies; otherwise the Enemy interface is tried, and a
        // missing class leaves the candidate rejected.
        boolean monster = call(type, "getCategory") instanceof Enum<?> category && category.name().equals("MONSTER");
        if (!monster) {
            try {
                monster = Class.forName("net.minecraft.world.entity.monster.Enemy").isInstance(candidate);
            } catch (ClassNotFoundException | LinkageError ignored) {}
        }
        if (!monster) return false;
        // Since call returns null for absent methods, an entity lacking these methods counts as
        // unowned rather than owned.
        if (Boolean.TRUE.equals(call(candidate, "isTame"))
            || call(candidate, "getOwner") != null
            || call(candidate, "getOwnerUUID") != null
            || call(candidate, "getOwnerReference") != null) return false;
        if (call(candidate, "entityTags") instanceof Iterable<?> tags) {
            for (Object tag : tags) {
                // Matching is lowercase substring, so a tag like "Old_Familiar_1" also excludes
                // the candidate.
                String value = String.valueOf(tag).toLowerCase(Locale.ROOT);
                if (value.contains("familiar") || value.contains("calrarel_pet") || value.contains("calrarel_ally")) {
                    return false;
                }
            }
        }
        String typeName = String.valueOf(type).toLowerCase(Locale.ROOT);
        if (typeName.contains("familiar") || typeName.contains("calrarel_pet")) return false;
        try {
            Class<?> entity = Class.forName("net.minecraft.world.entity.Entity");
            // The parameter type must be the Entity class itself for getMethod to find isAlliedTo;
            // any reflective failure leaves the candidate eligible.
            return !Boolean.TRUE.equals(candidate.getClass().getMethod("isAlliedTo", entity).invoke(candidate, owner));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }
}
