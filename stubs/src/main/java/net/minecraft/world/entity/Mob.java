// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;

public class Mob extends LivingEntity {
    /**
     * These flags are only stored here, while in Minecraft noAi stops the mob's AI and movement
     * from ticking.
     */
    private LivingEntity target; private final PathNavigation navigation = new PathNavigation(); private boolean noAi, pickUpLoot, skipXp;
    public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public Mob(EntityType<?> type, ServerLevel level) { super(type, level); }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public PathNavigation getNavigation() { return navigation; }
    public void setNoAi(boolean value) { noAi = value; }
    public void skipDropExperience() { skipXp = true; }
    public void setCanPickUpLoot(boolean value) { pickUpLoot = value; }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
}
