/*
 * Records every command the client sends, then presses keys with and without the menu open and
 * compares the sent list in order.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 17: F8, F9 and numpad 1-4 send the ability commands; presses made in a menu are dropped. */
class SkillKeysTest {
    @Test void keysSendAbilityCommands() {
        Game g = Play.start("ExamplePlayer", 4);
        List<String> sent = new ArrayList<>();
        ClientSendMessageEvents.COMMAND.register(sent::add);
        g.tick(); g.line("/archeonult assign vir ExamplePlayer");
        // The F8 between the two F7 presses falls while the menu is open, so no command for it
        // appears in the list.
        g.line("key F7"); g.tick(); g.line("key F8"); g.tick(); g.line("key F7"); g.tick();
        for (String key : new String[]{"321", "324", "F8", "F9"}) { g.line("key " + key); g.tick(); }
        // Keys 321 and 324 come out as skills 1 and 4.
        assertEquals(List.of("archeonult assign vir ExamplePlayer", "archeonskill 1", "archeonskill 4", "archeonult cast", "archeonult combo"), sent);
        assertTrue(g.chat.stream().anyMatch(l -> l.contains("РАЗЛОМ НЕБЫТИЯ")) && g.chat.stream().anyMatch(l -> l.contains("Мифриловый сосуд")), g.chat.toString());
    }
}
