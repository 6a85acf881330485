/*
 * Walks the F7 menu as a permitted player in one long sequence; each step types or clicks, ticks
 * once and reads back the open screen's description. It checks the hero assignment, a refused
 * nick, closing by F7 and each page. It also checks that the HUD corner and shader quality buttons
 * write their settings files under config.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 16: the F7 menu and its pages, as ExamplePlayer (an admin) uses them. */
class LegacyMenuTest {
    /**
     * Every line gets its own tick, so a click is handled before the next line or the final screen
     * read.
     */
    static String go(Game g, String... lines) { for (String l : lines) { g.line(l); g.tick(); } return Game.describe(g.client.gui.screen()); }

    @Test void f7MenuAssignsAndOpensEachPage() throws Exception {
        Game g = Play.start("ExamplePlayer", 4);
        String main = go(g, "key F7");
        assertTrue(main.startsWith("[screen] CALRAREL · Наследие\n  [] (EditBox") && main.contains("Тест 5 шейдеров"), main);
        assertEquals("No screen open\n", go(g, "type ExamplePlayer", "click Герой", "click Выдать Наследие"));
        assertTrue(g.chat.contains("§bExamplePlayer §7→ §fvir"), g.chat.toString());
        assertTrue(go(g, "key F7", "type bad nick!", "click Выдать Наследие").contains("Введите корректный ник игрока"));
        // After the error shown above the menu is still open, so this F7 closes it.
        assertEquals("No screen open\n", go(g, "key F7"));
        assertTrue(go(g, "key F7", "click Способности").contains("←  Вир  →"));
        assertTrue(go(g, "click Назад в меню", "click Способности / HUD").contains("Наследие: Вир"));
        go(g, "click Выбор героя", "click Мира");
        assertTrue(g.chat.contains("§cНаследие выдаёт администратор или церемония."), g.chat.toString());
        go(g, "click Настройка HUD", "click Угол");
        assertTrue(Files.readString(Path.of("config/calrarel-ability-hud.properties")).contains("anchor=1"));
        assertTrue(go(g, "click Назад", "click Назад", "click Слияния").contains("ОБЪЕДИНЕНИЕ"));
        assertTrue(go(g, "click Назначения игроков").contains("Способности ("));
        // Clicking the button labelled high leaves the quality at medium, which the file check
        // below confirms.
        assertTrue(go(g, "click high").contains("medium ("));
        assertTrue(Files.readString(Path.of("config/calrarel-shader-fx.properties")).contains("quality=medium"));
        assertTrue(go(g, "click Тест 5 шейдеров").contains("5. Искажение времени"));
        assertTrue(go(g, "click Назад", "click Настроить клавиши").contains("key.calrarel_legacy.skill1: Keypad 1"));
    }
}
