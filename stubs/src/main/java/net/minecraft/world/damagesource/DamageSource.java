// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity causingEntity, Entity directEntity) {
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public String getMsgId() { return type; }
}
