/*
 * Writes a roles file by hand with one good line and two bad ones, launches a child game, and
 * reads its output and the file it saves afterwards.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RolesFileTest {
    /**
     * Derives the UUID the same way offline-mode player ids are made, so the keys in the file
     * match the players who join with these names.
     */
    static String id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(); }

    /** A bad key and an unknown hero are skipped one by one; the good line still loads, and the next save drops the bad ones. */
    @Test void badLinesAreSkippedAndDroppedOnSave() throws Exception {
        Play.wipe(Path.of("config")); Play.wipe(Path.of("world"));
        Path file = Path.of("config/calrarel_ultimate_roles.properties");
        Files.createDirectories(file.getParent());
        // Three lines: a valid bard entry for Bob, a key that is not a UUID, and Carl with an
        // unknown role.
        Files.writeString(file, id("Bob") + "=bard\nnot-a-uuid=ivan\n" + id("Carl") + "=wizard\n");
        // The assign for Carl triggers the save that rewrites the file.
        String out = Play.launch(List.of("--username", "Bob"), "join Carl 3 64 3", "/archeonult cast", "as Carl /archeonult cast", "/archeonult assign mira Carl");
        assertTrue(out.contains("[chat Bob] §b§lЛетопись миров"), out);
        // Carl's unknown role was skipped, so his cast reports that no ultimate is assigned.
        assertTrue(out.contains("[chat Carl] §7Администратор ещё не назначил тебе ульту."), out);
        String saved = Files.readString(file);
        assertTrue(saved.contains(id("Bob") + "=bard") && saved.contains(id("Carl") + "=mira"), saved);
        assertFalse(saved.contains("not-a-uuid") || saved.contains("wizard"), saved);
    }
}
