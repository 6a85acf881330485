// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = a("max_health", 20), MAX_ABSORPTION = a("max_absorption", 0), ATTACK_DAMAGE = a("attack_damage", 2),
            ARMOR = a("armor", 0);
    private static Holder<Attribute> a(String id, double value) { return new Holder.Direct<>(new Attribute("minecraft:" + id, value)); }
}
