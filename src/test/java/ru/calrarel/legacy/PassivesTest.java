/*
 * Assigns niks to the owner and Bob and uriel to Carl, leaves Dan without a role, runs 100 ticks,
 * then reads max health, attack, food, effects and HUD line counts. Finally it removes Bob's role
 * to check that his max health and current health drop back together.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class PassivesTest {
    /**
     * Counts the cinema HUD lines sent to p for one role, matched by their fixed prefix followed
     * by the role and a space.
     */
    static long hud(ServerPlayer p, String role) { return p.received.stream().filter(l -> l.startsWith("[CALRAREL CINEMA] HUD " + role + " ")).count(); }

    /** Job 13: Niks modifiers and full food for the niks role, the owner's extras and buffs, Uriel's fire resistance, HUD lines every 5 or 20 ticks. */
    @Test void passivesFollowTheRoles() {
        Game game = Play.start("ExampleOwner", 4);
        ServerPlayer owner = game.player, bob = game.server.join("Bob", 0, 3, 64, 3), carl = game.server.join("Carl", 0, -3, 64, 3), dan = game.server.join("Dan", 0, 0, 64, 5);
        game.tick();
        game.line("/archeonult assign niks ExampleOwner"); game.line("/archeonult assign niks Bob"); game.line("/archeonult assign uriel Carl");
        // Food starts at 6, so the full 20 at the later check shows the niks role refills it.
        bob.getFoodData().setFoodLevel(6);
        // Clearing the join and assign messages leaves only the HUD lines from the 100 ticks to
        // count.
        for (ServerPlayer p : new ServerPlayer[]{bob, carl, dan}) p.received.clear();
        game.tick(100);
        assertEquals(20 + 10 + 20, owner.getMaxHealth()); // the niks role, then the owner's extra health
        // Base attack 2 plus 6 added for the owner.
        assertEquals(2 + 6, owner.getAttribute(Attributes.ATTACK_DAMAGE).getValue());
        assertTrue(owner.effects.keySet().containsAll(java.util.List.of("minecraft:strength", "minecraft:resistance", "minecraft:speed")));
        assertEquals(30, bob.getMaxHealth());
        assertEquals(20, bob.getFoodData().getFoodLevel());
        // Bob has the niks role but is not the owner, so he gets no buffs.
        assertTrue(bob.effects.isEmpty());
        assertTrue(carl.effects.containsKey("minecraft:fire_resistance"));
        // Over 100 ticks, a line every 5 ticks gives 20 for each role and a line every 20 ticks
        // gives 5 for Dan without a role.
        assertEquals(20, hud(bob, "niks")); assertEquals(20, hud(carl, "uriel")); assertEquals(5, hud(dan, "none"));
        // Full 30 health before the role is removed, so the check below shows the current health
        // clamped to the new maximum of 20.
        bob.setHealth(30);
        game.line("/archeonult assign none Bob"); game.tick();
        assertEquals(20, bob.getMaxHealth()); assertEquals(20, bob.getHealth());
    }
}
