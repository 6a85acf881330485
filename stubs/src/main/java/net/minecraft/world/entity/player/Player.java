// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;

public abstract class Player extends LivingEntity {
    private final GameProfile profile; private final FoodData food = new FoodData();
    protected Player(EntityType<?> type, ServerLevel level, GameProfile profile) { super(type, level); this.profile = profile; setUUID(profile.id()); }
    public GameProfile getGameProfile() { return profile; }
    @Override public Component getName() { return Component.literal(profile.name()); }
    public String getScoreboardName() { return profile.name(); }
    public FoodData getFoodData() { return food; }
    public abstract boolean isCreative();
    public abstract void displayClientMessage(Component message, boolean actionBar);
    /**
     * Empty in this stub, whereas Minecraft players drop inventory and experience on death unless
     * keepInventory is set.
     */
    @Override protected void onDeath() {}
}
