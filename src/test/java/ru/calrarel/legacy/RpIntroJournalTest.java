/*
 * Runs two launches in a row. In the first, Alice leaves during the intro and her return entry
 * goes into the journal file. In the second, her rejoin replays that return and clears the entry.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class RpIntroJournalTest {
    /** Alice leaves mid-scene, so the shutdown cannot return her; after a restart the journal brings her back when she joins. */
    @Test void theJournalReturnsAPlayerAfterARestart() throws Exception {
        Play.wipe(Path.of("world")); Play.wipe(Path.of("config"));
        Path journal = Path.of("world/calrarel_rp_intro/returns.properties");
        // Alice leaves 40 ticks into the scene while she is still away from her origin.
        Play.launch(List.of("--username", "ExampleOwner"), "join Alice 10 64 10", "/archeonintro start", "wait 40", "leave Alice");
        // The entry holds her dimension (with the colon escaped by Properties), position, two
        // angles, game mode and a false flag.
        assertTrue(Files.readString(journal).contains("minecraft\\:overworld 10.0 64.0 10.0 0.0 0.0 survival false"), Files.readString(journal));
        String out = Play.launch(List.of("--username", "ExampleOwner", "--verbose"), "join Alice", "wait 40");
        // --verbose prints the executed commands, so the teleport back to 10 64 10 shows in the
        // output.
        assertTrue(out.contains("execute in minecraft:overworld run tp Alice 10.000 64.000 10.000 0.0000 0.0000"), out);
        assertTrue(out.contains("[chat Alice] [CALRAREL CINEMA] END"));
        // The entry is removed once it has been used.
        assertFalse(Files.readString(journal).contains("overworld"));
    }
}
