/*
 * Checks that 40 crouching ticks as Niks make mobs and players within 16 blocks glow, but not
 * those farther away.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class NiksHearingTest {
    /** NiksCombat016: 40 crouching ticks make mobs and players within 16 blocks glow (squared distance against 16²), not those farther. */
    @Test void hearingReachesSixteenBlocks() {
        Game game = Play.start("Nik", 4);
        // If Nik is at 0.5 0.5, Near is 12 blocks away and Far is 18.
        ServerPlayer near = game.server.join("Near", 0, 12.5, 64, .5), far = game.server.join("Far", 0, -17.5, 64, .5);
        game.tick();
        game.line("/archeonult assign niks Nik");
        game.line("/summon minecraft:zombie 0 64 10"); game.line("/summon minecraft:zombie 0 64 -20");
        // The mobs are collected before any ticking, from the box that holds both zombies.
        List<Monster> mobs = game.player.level().getEntitiesOfClass(Monster.class, new AABB(-30, 60, -30, 30, 70, 30));
        game.player.setShiftKeyDown(true);
        // 45 ticks is more than the 40 needed.
        game.tick(45);
        // The expected result is worked out per mob: the zombie at z 10 glows and the one at z -20
        // does not.
        for (Monster m : mobs) assertEquals(Math.abs(m.getZ()) < 16, m.effects.containsKey("minecraft:glowing"), m.toString());
        assertTrue(near.effects.containsKey("minecraft:glowing"));
        assertFalse(far.effects.containsKey("minecraft:glowing"));
    }
}
