/*
 * Starts the intro with Alice and Carl and checks that stop is owner-only and returns each player
 * to their own start rather than to a ring. It then runs preview and times the host's return to
 * the tick.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;
import static ru.calrarel.legacy.RpIntroTest.dim;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class RpIntroStopTest {
    /** stop returns everyone to their own places at once (no ring), Carl's 0.0004 too; only ExampleOwner has the command; preview takes the host alone. */
    @Test void stopReturnsEveryoneAndPreviewTakesTheHostAlone() {
        Game game = Play.start("ExampleOwner", 4);
        ServerPlayer host = game.player, alice = game.server.join("Alice", 0, 10, 64, 10), carl = game.server.join("Carl", 0, .0004, 64, -10);
        game.line("/archeonintro start"); game.tick(60);
        game.line("as Alice /archeonintro stop");
        // Alice gets the unknown-command reply and stays in the intro dimension, so stop is hidden
        // from her and has no effect.
        assertTrue(Play.chat(alice).contains("Unknown or incomplete command: archeonintro stop"));
        assertEquals(RpIntro023.DIM, dim(alice));
        game.line("/archeonintro stop");
        assertEquals(List.of("minecraft:overworld", "minecraft:overworld"), List.of(dim(host), dim(alice)));
        // The host and Alice are back at their own join positions.
        assertEquals(List.of(.5, 64.0, .5, 10.0, 64.0, 10.0), List.of(host.getX(), host.getY(), host.getZ(), alice.getX(), alice.getY(), alice.getZ()));
        // The spectator mode the scene gave Alice is undone.
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
        // Carl's x, joined at .0004, is expected back as exactly 0.0.
        assertEquals(List.of("minecraft:overworld", 0.0, -10.0), List.of(dim(carl), carl.getX(), carl.getZ()));
        // After 5 ticks only the host has moved and is in creative; Alice is still in the
        // overworld.
        game.line("/archeonintro preview"); game.tick(5);
        assertEquals(List.of(RpIntro023.DIM, "minecraft:overworld"), List.of(dim(host), dim(alice)));
        assertEquals(GameType.CREATIVE, host.gameMode.getGameModeForPlayer());
        // At 5 + 435 = 440 ticks the host is still in the scene; one more tick returns him to .5
        // 64 .5.
        game.tick(435); assertEquals(RpIntro023.DIM, dim(host));
        game.tick(1);
        assertEquals(List.of("minecraft:overworld", .5, 64.0, .5), List.of(dim(host), host.getX(), host.getY(), host.getZ()));
    }
}
