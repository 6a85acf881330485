/*
 * Runs assign as Admin against Bob, Carl and an offline name, then checks both sides' chat, the
 * rules that keep a role unique and limit assign to the admin, and the roles file. A relaunch then
 * shows Bob's role loading from that file.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class UltimateAssignTest {
    /** Job 3 (assign): the admin's lines, the roles file, none, offline, a second Ernest, no assign for others, the role after a restart. */
    @Test void assignWritesTheRolesFileReadBackAfterARestart() throws Exception {
        Game game = Play.start("Admin", 4);
        ServerPlayer admin = game.player, bob = game.server.join("Bob", 0, 3, 64, 3), carl = game.server.join("Carl", 0, -3, 64, 3);
        game.tick();
        // The lower-case bob resolves to Bob, as both replies show.
        game.line("/archeonult assign bard bob");
        assertTrue(Play.chat(admin).endsWith("§bBob §7→ §fbard"));
        assertTrue(Play.chat(bob).endsWith("§bCALRAREL §7• Ульта: §fЛетопись миров §7| F8 — применить, F9 — объединить"));
        game.line("/archeonult assign ernest Carl"); game.line("/archeonult assign ernest Admin");
        // Ernest already belongs to Carl, so assigning it to Admin is refused.
        assertTrue(Play.chat(admin).endsWith("§cЭрнест уже назначен другому игроку. Сначала снимите назначение."));
        // none clears Carl, leaving Bob as the only entry in the file.
        game.line("/archeonult assign none Carl");
        game.line("/archeonult assign ivan Ghost");
        assertTrue(Play.chat(admin).endsWith("§cИгрок не в сети."));
        game.line("as Bob /archeonult assign niks Bob");
        // Bob gets the unknown-command reply, so assign is hidden from him.
        assertTrue(Play.chat(bob).endsWith("Unknown or incomplete command: archeonult assign niks Bob"));
        Properties roles = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("config/calrarel_ultimate_roles.properties"))) { roles.load(in); }
        assertEquals("bard", roles.get(bob.getStringUUID()));
        assertEquals(1, roles.size());
        // Relaunches with Bob at op 0, and his cast still succeeds from the saved role.
        String out = Play.launch(List.of("--username", "Bob", "--op", "0"), "/archeonult cast");
        assertTrue(out.contains("[chat Bob] §b§lЛетопись миров"), out);
    }
}
