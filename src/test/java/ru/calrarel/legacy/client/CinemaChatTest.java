/*
 * Places an altar block and uses it, checks its page, then assigns a hero role and presses key
 * 321. It then checks that a model clip starts from the server's MODEL line while no line starting
 * with [CALRAREL shows in chat.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 19: the server's [CALRAREL ...] lines are hidden from chat; ALTAR99 opens the altar page, MODEL starts a model clip. */
class CinemaChatTest {
    @Test void cinemaLinesAreHiddenAndDriveTheClient() {
        Game g = Play.start("ExamplePlayer", 4);
        g.tick(); g.line("/setblock 2 64 2 calrarel_legacy:heritage_altar"); g.line("use 2 64 2"); g.tick();
        String altar = Game.describe(g.client.gui.screen());
        // The page must show both the nick field holding PlayerOne and the save button.
        assertTrue(altar.contains("[PlayerOne] (EditBox") && altar.contains("Сохранить ник героя"), altar);
        g.line("type bad nick!"); g.line("click Сохранить ник героя");
        assertTrue(Game.describe(g.client.gui.screen()).contains("Способности ("));
        g.line("click Закрыть"); g.line("/archeonult assign niks ExamplePlayer"); g.line("key 321"); g.tick(3);
        assertEquals("step", NiksModelEvents.active(g.player.getUUID()).clip());
        assertTrue(g.player.received.stream().anyMatch(l -> l.startsWith("[CALRAREL MODEL]")));
        assertTrue(g.chat.stream().noneMatch(l -> l.startsWith("[CALRAREL")), g.chat.toString());
    }
}
