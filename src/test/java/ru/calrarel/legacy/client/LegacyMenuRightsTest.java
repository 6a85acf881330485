/*
 * Opens the F7 menu for a player started with 0 in place of the 4 the other tests pass, and checks
 * that the admin give row and the fusion page's composition view are absent.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 16: a player without permission gets the menu without the admin rows. */
class LegacyMenuRightsTest {
    @Test void playerWithoutPermissionGetsNoAdminRows() {
        Game g = Play.start("ExamplePlayer", 0);
        g.line("key F7"); g.tick();
        assertFalse(Game.describe(g.client.gui.screen()).contains("Выдать Наследие"));
        g.line("click Слияния"); g.tick();
        String fusion = Game.describe(g.client.gui.screen());
        assertTrue(fusion.contains("ОБЪЕДИНЕНИЕ") && !fusion.contains("Просмотр состава"), fusion);
    }
}
