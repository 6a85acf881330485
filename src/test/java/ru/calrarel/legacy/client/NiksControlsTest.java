/*
 * Opens the menu as the owner, checks the damage row and the Niks ability page, then clicks the
 * damage switch. It checks that the page text changes and that a NIKS DAMAGE line reached the
 * player but not chat.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 16 (owner rows): F7 opens the owner's menu with the damage row; the Niks page reads the damage switch. */
class NiksControlsTest {
    @Test void ownerGetsTheDamageRowAndNiksControls() {
        Game g = Play.start("ExampleOwner", 4);
        g.tick(); g.line("key F7"); g.tick();
        assertTrue(Game.describe(g.client.gui.screen()).contains("Урон мобам: ?"));
        g.line("click Способности / HUD"); g.tick();
        String page = Game.describe(g.client.gui.screen());
        // The regex accepts either state, so only the change after the click is asserted, not a
        // starting value.
        assertTrue(page.contains("1. Шаг Бездны — 15 блоков / КД 5 с. [Keypad 1]") && page.matches("(?s).*Урон по мобам: (ВКЛ|ВЫКЛ).*"), page);
        g.line("click Урон по мобам"); g.tick();
        assertNotEquals(page, Game.describe(g.client.gui.screen()));
        assertTrue(g.player.received.stream().anyMatch(l -> l.startsWith("[CALRAREL NIKS DAMAGE] ")));
        assertTrue(g.chat.stream().noneMatch(l -> l.startsWith("[CALRAREL")), g.chat.toString());
    }
}
