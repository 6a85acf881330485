// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Monster extends Mob implements Enemy {
    public Monster(EntityType<?> type, ServerLevel level) { super(type, level); }
}
