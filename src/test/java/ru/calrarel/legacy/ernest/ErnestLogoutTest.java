/*
 * Starts a Judgment on a second player and makes them leave mid-scene, then checks that their UUID
 * is written to the penalties file. It then quits and launches a fresh game where they join,
 * expecting a kill in the output and an emptied file.
 */
package ru.calrarel.legacy.ernest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Game;
import ru.calrarel.legacy.Play;
import org.junit.jupiter.api.Test;

class ErnestLogoutTest {
    /** Bob leaves during the Judgment: his death waits in the penalties file and is dealt when he joins after a restart. */
    @Test void aVictimWhoLeavesDiesOnReturn() throws Exception {
        Game game = Play.start("Ernest", 4); game.tick();
        game.line("/legacyernest bind"); game.line("join Bob 4 64 6");
        String bob = game.server.getPlayerList().getPlayerByName("Bob").getUUID().toString();
        for (int i = 0; i < 5; i++) game.line("/damage Bob 2 minecraft:player_attack by Ernest");
        game.line("/legacyernest cast"); game.tick(20); game.line("leave Bob"); game.tick();
        Path file = Path.of("config/calrarel/ernest_logout_penalties.txt");
        // One UUID per line, with a trailing newline.
        assertEquals(bob + "\n", Files.readString(file));
        game.line("quit");
        // Only the file carries the penalty across this restart.
        String out = Play.launch(List.of("--username", "Ernest", "--verbose"), "join Bob", "wait 2");
        assertTrue(out.contains("[server] Killed Bob"), out);
        assertEquals("", Files.readString(file));
    }
}
