// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player); }
    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }
    /** The source named by a `damage` command's type id, e.g. minecraft:player_attack. */
    public DamageSource of(String id, Entity by) { return new DamageSource(id.replace("minecraft:", "").replace("player_attack", "player"), by, by); }
}
