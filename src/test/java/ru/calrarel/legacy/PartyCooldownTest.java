/*
 * Times the shared cooldown after a bard cast by casting at fixed tick offsets and counting how
 * often the cast's title line was sent.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

class PartyCooldownTest {
    /** When a cast ends the shared cooldown runs 60 ticks; the cast is refused until then and accepted after. */
    @Test void castWaitsForThePartyCooldown() {
        Game game = Play.start("Admin", 4);
        game.tick();
        game.line("/archeonult assign bard Admin");
        game.line("/archeonult cast");
        game.tick(141); // the bard scene lasts 140 frames
        game.line("/archeonult cast");
        assertTrue(Play.chat(game.player).endsWith("§cУльта активна или восстанавливается."));
        // 141 + 58 = 199 ticks after the first cast, so the 60-tick cooldown that began when the
        // scene ended has not yet run out.
        game.tick(58);
        game.line("/archeonult cast");
        assertTrue(Play.chat(game.player).endsWith("§cУльта активна или восстанавливается."));
        // Two more ticks pass the cooldown's end, so this third cast starts.
        game.tick(2);
        game.line("/archeonult cast");
        // Two titles, from the first cast and this one; the refused casts add none.
        assertEquals(2, game.player.received.stream().filter("§b§lЛетопись миров"::equals).count());
    }
}
