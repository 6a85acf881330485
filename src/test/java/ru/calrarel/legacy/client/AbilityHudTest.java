/*
 * Drives a simulated game through a role assignment and an F8 press, checking the HUD text list
 * after each step, that the server's HUD line reached the player, and that no such line landed in
 * chat.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 18: with a role assigned the HUD panel draws the server's HUD state; the HUD lines stay out of chat. */
class AbilityHudTest {
    @Test void hudShowsTheAssignedHeroFromServerLines() {
        Game g = Play.start("ExamplePlayer", 4);
        g.tick(2);
        // Before any role is assigned, the panel must draw nothing.
        assertTrue(g.hud.texts.isEmpty(), g.hud.texts.toString());
        g.line("/archeonult assign vir ExamplePlayer"); g.tick(2);
        assertTrue(g.hud.texts.containsAll(java.util.List.of("Разлом пространства", "F8", "Готова")), g.hud.texts.toString());
        g.line("key F8"); g.tick(3);
        assertTrue(g.hud.texts.contains("Нажми для выпуска"), g.hud.texts.toString());
        assertTrue(g.player.received.stream().anyMatch(l -> l.startsWith("[CALRAREL CINEMA] HUD vir")));
        assertTrue(g.chat.stream().noneMatch(l -> l.contains("[CALRAREL CINEMA]")), g.chat.toString());
    }
}
