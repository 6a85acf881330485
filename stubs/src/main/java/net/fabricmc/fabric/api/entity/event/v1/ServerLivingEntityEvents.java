// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(AllowDamage.class);
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(AfterDamage.class);
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(AfterDeath.class);
    public interface AllowDamage { boolean allowDamage(LivingEntity entity, DamageSource source, float amount); }
    public interface AfterDamage { void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked); }
    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource source); }
}
