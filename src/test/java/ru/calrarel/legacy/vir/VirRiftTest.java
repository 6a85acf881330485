/*
 * Summons a zombie, opens the menu dialog and casts the rift, then counts three item displays
 * after 60 ticks. It then releases and follows the zombie's health through the waves until the
 * rift closes and goes on cooldown.
 */
package ru.calrarel.legacy.vir;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import ru.calrarel.legacy.Play;
import org.junit.jupiter.api.Test;

class VirRiftTest {
    /** Cast, three portals by tick 60, release, waves of 36/4 and the rest at release+12 and +36, then the close. */
    @Test void castReleaseDamage() {
        Game game = Play.start("ExampleUser", 4); game.tick();
        game.line("/summon minecraft:zombie 4 64 6");
        LivingEntity zombie = (LivingEntity) game.player.level().getAllEntities().stream().filter(e -> e.getType().id().equals("minecraft:zombie")).findFirst().orElseThrow();
        game.line("/legacyvir menu");
        // The menu shows as a dialog command in the server log, not as a client screen.
        assertTrue(game.server.log.stream().anyMatch(l -> l.startsWith("[command] dialog show ") && l.contains("Готов к накоплению")));
        game.line("/legacyvir cast");
        assertTrue(Play.chat(game.player).contains("РАЗЛОМ НЕБЫТИЯ §r§d· накопление 3–20 с. F7 → Выпустить силу. Целей: 1"));
        game.tick(60);
        assertEquals(3, game.player.level().getAllEntities().stream().filter(e -> e instanceof Display.ItemDisplay).count());
        game.line("/legacyvir release");
        game.tick(12);
        // The first wave at release+12 deals 36/4 = 9, taking the zombie from 20 health to 11.
        assertEquals(11, zombie.getHealth(), 1e-6);
        game.line("/legacyvir release");
        assertTrue(Play.chat(game.player).endsWith("§5Разлом уже схлопывается."));
        game.tick(60);
        // The second wave at release+36 falls well within these 60 ticks.
        assertFalse(zombie.isAlive());
        assertTrue(Play.chat(game.player).endsWith("§5Разлом закрыт · попыток попадания: 2"));
        game.line("/legacyvir status");
        assertTrue(Play.chat(game.player).endsWith("§5Разлом Небытия · откат 3 с"));
    }
}
