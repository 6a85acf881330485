/*
 * Gathers the host, Alice and Bob into the intro dimension and keeps them there for the scene's
 * length. It then checks that all of them are back in the overworld in survival with gravity, that
 * the guests stand on a ring around the host, and that the portal displays are gone. The helpers
 * dim and displays are also used by the other intro tests.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class RpIntroTest {
    /**
     * Id of the player's current dimension as a string, compared against RpIntro023.DIM and
     * minecraft:overworld.
     */
    static String dim(ServerPlayer p) { return p.level().dimension().identifier().toString(); }

    /**
     * Counts the item displays tagged as intro portals inside a 128-block box around the origin.
     */
    static int displays(ServerLevel level) {
        return level.getEntitiesOfClass(Display.ItemDisplay.class, new AABB(-64, 0, -64, 64, 128, 64), d -> d.getTags().contains("calrarel_intro036_portal")).size();
    }

    /** Gathered into the intro dimension, held there for the scene's length, then set in a ring around the host. */
    @Test void startRunsTheSceneAndReturnsEveryoneAroundTheHost() {
        Game game = Play.start("ExampleOwner", 4);
        ServerPlayer host = game.player, alice = game.server.join("Alice", 0, 10, 64, 10), bob = game.server.join("Bob", 0, -7, 64, 3);
        ServerLevel intro = game.server.getLevel(Identifier.parse(RpIntro023.DIM));
        // The host is raised to y 66 so the first start fails the ground check.
        host.setPos(.5, 66, .5);
        game.line("/archeonintro start");
        assertTrue(Play.chat(host).contains("Встань на землю в центре арены перед призывом."));
        host.setPos(.5, 64, .5);
        // After 100 ticks, status reports the scene running, 300 audio ticks and 3 players to
        // return.
        game.line("/archeonintro start"); game.tick(100); game.line("/archeonintro status");
        assertTrue(Play.chat(host).contains("Сцена: идёт | аудио: 300 тиков | возврат: 3"), Play.chat(host));
        assertEquals(List.of(RpIntro023.DIM, RpIntro023.DIM, RpIntro023.DIM), List.of(dim(host), dim(alice), dim(bob)));
        assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());
        // Three portal displays exist while the scene runs.
        assertEquals(3, displays(intro));
        // 100 + 341 = 441 ticks, one past the last age of 440, so the return has already happened.
        game.tick(341); // ages 0..440: the scene's length for ticks=300
        for (ServerPlayer p : List.of(host, alice, bob)) {
            assertEquals("minecraft:overworld", dim(p)); assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer()); assertFalse(p.isNoGravity());
        }
        // Both guests stand 6 blocks from the host's .5, .5 in the horizontal plane.
        for (ServerPlayer p : List.of(alice, bob)) assertEquals(6, Math.hypot(p.getX() - .5, p.getZ() - .5), .01); // the first ring around the host
        assertEquals(0, displays(intro));
        // A barrier block remains at 0 63 5 in the intro level.
        assertEquals("Block{minecraft:barrier}", intro.getBlockState(new BlockPos(0, 63, 5)).toString());
    }
}
