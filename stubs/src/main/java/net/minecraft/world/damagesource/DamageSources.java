// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    public DamageSource magic() { return new DamageSource("magic", null, null); }
    public DamageSource indirectMagic(Entity direct, Entity cause) { return new DamageSource("indirectMagic", cause, direct); }
    public DamageSource generic() { return new DamageSource("generic", null, null); }
    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }
    public DamageSource sonicBoom(Entity cause) { return new DamageSource("sonic_boom", cause, cause); }
    public DamageSource explosion(Entity direct, Entity cause) { return new DamageSource("explosion", cause, direct); }
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt", null, null); }
    public DamageSource onFire() { return new DamageSource("onFire", null, null); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld", null, null); }
    /** The source named by a `damage` command's type id, e.g. minecraft:player_attack. */
    public DamageSource of(String id, Entity by) { return new DamageSource(id.replace("minecraft:", "").replace("player_attack", "player"), by, by); }
}
