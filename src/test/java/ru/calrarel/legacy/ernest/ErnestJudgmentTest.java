/*
 * Binds the player, lands five attack hits on a summoned zombie and casts. It then follows the
 * zombie's height and life tick by tick until the verdict, and checks that a later cast is refused
 * for lack of marks.
 */
package ru.calrarel.legacy.ernest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;
import ru.calrarel.legacy.Play;
import org.junit.jupiter.api.Test;

class ErnestJudgmentTest {
    /** Five hits by the owner ready the Judgment; the scene lifts the zombie and the verdict at tick 220 kills it. */
    @Test void marksToVerdict() throws Exception {
        Game game = Play.start("Ernest", 4); game.tick();
        game.line("/legacyernest bind");
        // Binding must write this player's UUID as owner to the properties file.
        assertTrue(Files.readString(Path.of("config/calrarel-legacy-ernest.properties")).contains("owner=" + game.player.getUUID()));
        game.line("/summon minecraft:zombie 4 64 6");
        Entity zombie = game.player.level().getAllEntities().stream().filter(e -> e.getType().id().equals("minecraft:zombie")).findFirst().orElseThrow();
        for (int i = 0; i < 5; i++) game.line("/damage @e[type=minecraft:zombie,limit=1] 2 minecraft:player_attack by Ernest");
        game.line("/legacyernest cast");
        assertTrue(Play.chat(game.player).contains("Ярость: 5/5 · КАРА БОЖЬЯ ГОТОВА")); assertTrue(Play.chat(game.player).endsWith("Приговор вынесен"));
        game.tick(100);
        assertEquals(70, zombie.getY(), 1e-6);
        // 100 + 119 ticks puts the zombie one tick before tick 220, still alive; the next tick
        // kills it.
        game.tick(119);
        assertTrue(zombie.isAlive());
        game.tick();
        assertFalse(zombie.isAlive());
        assertTrue(Play.chat(game.player).endsWith("ПРИГОВОР ИСПОЛНЕН"), Play.chat(game.player));
        // After the verdict the marks are gone, so a new cast is refused.
        game.tick(60); game.line("/legacyernest cast");
        assertTrue(Play.chat(game.player).endsWith("Нужно 5 отметок. /legacyernest status"));
    }
}
