/*
 * Checks that a failed invasion's archive outlives a restart: the scar can still not be broken,
 * and a new start there is refused.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

class DepthInvasionRestartTest {
    /** Nobody defends: the run fails and its zone is archived; after a restart that archive still guards the scar and refuses a new start there. */
    @Test void aFailedZoneIsReadBackAfterARestart() throws Exception {
        Game game = Play.start("ExampleOwner", 4);
        game.line("/archeondepth start");
        String id = DepthInvasion020.raid.id;
        // Moving the owner 200 blocks away leaves no defender, and the raid fails within 900
        // ticks.
        game.player.setPos(200.5, 64, .5); game.tick(900);
        assertTrue(Play.chat(game.player).contains("§4§lГЛУБИНА ПОБЕДИЛА §7— Защитники покинули поле боя. Зона скалка осталась навсегда: 0, 0"), Play.chat(game.player));
        // The archive keeps the original block, stone at 0 63 0, with the colon escaped as in a
        // properties file.
        assertTrue(Files.readString(Path.of("world/calrarel_depth_invasion/" + id + "-failed.properties")).contains("block.0,63,0=Block{minecraft\\:stone}"));
        game.line("quit");
        // Starts the game again on the same world with these input lines and returns everything it
        // printed.
        String out = Play.launch(List.of("--username", "ExampleOwner"), "wait 5", "break 0 63 0", "/archeondepth start");
        assertTrue(out.contains("Block break cancelled\n"), out);
        assertTrue(out.contains("[actionbar ExampleOwner] §4Скалк Ордена нельзя разрушить вручную."));
        assertTrue(out.contains("[chat ExampleOwner] §cСлишком близко к вечной заражённой зоне."));
    }
}
