/*
 * Checks the fusion refusals and a successful invite by reading the last four chat lines, one
 * reply for each invite.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

class FusionRefusalTest {
    /** One hero, the leader's role left out, a partner beyond 16 blocks: refused; within 16: invited. */
    @Test void refusals() {
        Game game = Play.start("Admin", 4); game.tick();
        // If the admin is at 0.5 0.5, Bob is 16.1 blocks away on x, just beyond 16, and Cid is
        // 15.9 away on z, just within it.
        game.server.join("Bob", 0, 16.6, 64, .5); game.server.join("Cid", 0, .5, 64, 16.4);
        for (String line : new String[]{"/archeonult assign uriel Admin", "/archeonult assign ivan Bob", "/archeonult assign mira Cid",
                "/archeonfusion invite 32", "/archeonfusion invite 136", "/archeonfusion invite 40", "/archeonfusion invite 160"}) game.line(line);
        // The replies must come in the same order as the four invites.
        assertEquals(String.join("\n", "§cНевозможно начать объединение.", "§cВключи своего назначенного героя в состав.",
                "§cНет готового игрока: Иван (радиус 16 блоков).", "§dРезонанс: Демониума · Топи §7— ожидание подтверждений (15 сек.)"),
                String.join("\n", game.chat.subList(game.chat.size() - 4, game.chat.size())));
    }
}
