/*
 * Starts the demo ceremony with two heroes on altars 0 and 1 and waits until they reach the void.
 * One hero then leaves, and the test checks the abort message, the other hero's return to the
 * overworld, and that no roles file was written.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RitualAbortTest {
    /** demo starts at once with the heroes on their altars; one leaving from the void aborts and returns the other. */
    @Test void aHeroLeavingAbortsTheCeremony() throws Exception {
        Game game = Altars.place("Admin");
        // This first demo runs before anyone stands on an altar, which gives the "no heroes" line
        // that precedes the start message in the admin's chat.
        game.line("/archeonritual demo");
        ServerPlayer niks = Altars.join(game, "Sample_Nick1", 0);
        Altars.join(game, "Sample_Nick2", 1);
        game.line("/archeonritual demo");
        game.tick(160);
        assertEquals(RitualScene.VOID, Altars.dim(niks));
        // Sample_Nick2 leaving mid-ceremony is what triggers the abort.
        game.line("leave Sample_Nick2");
        game.tick(2);
        assertTrue(Play.chat(game.player).contains("На алтарях нет героев.\n§bЦеремония запущена."), Play.chat(game.player));
        assertTrue(Play.chat(niks).contains("Церемония отменена: Участник вышел/погиб"), Play.chat(niks));
        assertEquals("minecraft:overworld", Altars.dim(niks));
        // An aborted ceremony grants no roles, so the roles file never appears.
        assertFalse(Files.exists(Path.of("config/calrarel_ultimate_roles.properties")));
    }
}
