/*
 * Gives niks to the owner, uriel to Bob and ivan to Cid, each 40 blocks apart, and puts zombies
 * near and far from each caster. After the casts and 70 ticks, it reads effects, health and chat
 * to check the radii, the chain count and Cid's cooldown.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class SkillsTest {
    /**
     * Creates a zombie at x, 64, z in the player's level and returns it, so the caller can read
     * its health and effects later.
     */
    static LivingEntity zombie(Game game, double x, double z) {
        LivingEntity e = EntityTypes.ZOMBIE.create(game.player.level()); e.setPos(x, 64, z); game.player.level().addFreshEntity(e); return e;
    }

    /** Niks pillars (ExampleOwner), Uriel's chains and Ivan's quarantine hit only inside their radius; a repeat gives the cooldown. */
    @Test void skillsHitInsideTheirRadius() {
        Game game = Play.start("ExampleOwner", 4); game.tick();
        ServerPlayer bob = game.server.join("Bob", 0, 40.5, 64, .5), cid = game.server.join("Cid", 0, .5, 64, 40.5);
        for (String line : new String[]{"/archeonult assign niks ExampleOwner", "/archeonult assign uriel Bob", "/archeonult assign ivan Cid"}) game.line(line);
        // near and far are 10 and 16 blocks from the owner, chained and loose are 4 and 8 from
        // Bob, and sick is 5 from Cid.
        LivingEntity near = zombie(game, 10.5, .5), far = zombie(game, 16.5, .5), chained = zombie(game, 44.5, .5), loose = zombie(game, 48.5, .5), sick = zombie(game, .5, 45.5);
        // Cid's second slot-2 cast comes at once and draws the cooldown message.
        game.line("/archeonskill 4"); game.line("as Bob /archeonskill 1"); game.line("as Cid /archeonskill 2"); game.line("as Cid /archeonskill 2");
        assertTrue(chained.hasEffect("minecraft:slowness") && !loose.hasEffect("minecraft:slowness"));
        assertTrue(sick.hasEffect("minecraft:weakness"));
        // The quarantine took 2 health from the 20-health zombie.
        assertEquals(18f, sick.getHealth());
        assertTrue(Play.chat(cid).contains("§cПерезарядка: 20 с."), Play.chat(cid));
        // Only chained was inside the chain radius, hence 1 mob.
        assertTrue(Play.chat(bob).contains("обездвижено 1 мобов"), Play.chat(bob));
        game.tick(70);
        // After 70 ticks, near has lost 8 and chained has lost 18, while far and loose are
        // untouched.
        assertEquals(java.util.List.of(12f, 20f, 2f, 20f), java.util.List.of(near.getHealth(), far.getHealth(), chained.getHealth(), loose.getHealth()));
    }
}
