// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    /** Active effects: id (e.g. minecraft:slowness) to {amplifier, remaining ticks}. */
    public final Map<String, int[]> effects = new LinkedHashMap<>();
    private float health, absorption; private boolean dead; private final Brain<?> brain = new Brain<>();
    private LivingEntity lastHurtMob, lastHurtByMob; private long lastHurtMobTimestamp; public int swingCount;

    public LivingEntity(EntityType<?> type, ServerLevel level) { super(type, level); health = getMaxHealth(); }

    public AttributeInstance getAttribute(Holder<Attribute> holder) { return attributes.computeIfAbsent(holder.value(), AttributeInstance::new); }
    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }
    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0, Math.min(value, getMaxHealth())); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float value) { absorption = Math.max(0, value); }
    public void heal(float amount) { if (isAlive()) setHealth(health + amount); }
    @Override public boolean isAlive() { return super.isAlive() && !dead && health > 0; }
    public Brain<?> getBrain() { return brain; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public long getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }
    public void swing(InteractionHand hand) { swingCount++; }
    public void swing(InteractionHand hand, boolean update) { swingCount++; }
    public boolean hasEffect(String id) { return effects.containsKey(id); }

    /** Sight is blocked by any non-air block on the line between the eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 a = getEyePosition(), b = other.getEyePosition(); int steps = (int) Math.ceil(a.distanceTo(b) * 4);
        // The line is sampled every quarter block and any non-air block stops it, while Minecraft
        // casts a ray against collision shapes, so blocks without collision, such as tall grass,
        // do not block its sight.
        for (int i = 1; i < steps; i++) if (!level().getBlockState(net.minecraft.core.BlockPos.containing(a.lerp(b, i / (double) steps))).isAir()) return false;
        return true;
    }

    /** Fires ALLOW_DAMAGE, takes absorption then health, fires AFTER_DAMAGE, and AFTER_DEATH at 0. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only genericKill gets past invulnerability here, while in Minecraft any source in the
        // bypasses-invulnerability damage tag does.
        if (!isAlive() || isInvulnerable() && !"genericKill".equals(source.type())) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Only absorption lowers the damage here, while Minecraft also applies armor,
        // enchantments, effects and the window of invulnerability after a hit before health is
        // taken.
        float fromAbsorption = Math.min(absorption, amount); absorption -= fromAbsorption;
        float taken = amount - fromAbsorption; setHealth(health - taken);
        if (source.getEntity() instanceof LivingEntity attacker) { lastHurtByMob = attacker; attacker.lastHurtMob = this; attacker.lastHurtMobTimestamp = level.getGameTime(); }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        if (health <= 0) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return; dead = true; health = 0;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        onDeath();
    }

    /** Mobs leave the world at death; a dead player stays in it (there is no respawn). */
    protected void onDeath() { discard(); }

    @Override public void tick() { super.tick(); effects.values().removeIf(e -> --e[1] <= 0); }
}
