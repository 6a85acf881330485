/*
 * Takes one player through each refusal of the cast command in turn, reading the last received
 * line after each attempt. The shared static game lets cast and marks act on it. Order matters,
 * since each step keeps the world state left by the one before.
 */
package ru.calrarel.legacy.ernest;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import ru.calrarel.legacy.Play;
import org.junit.jupiter.api.Test;

class ErnestCastRefusalTest {
    static Game game;

    /**
     * Sends the setup lines, then the cast, and returns the newest line the player received; an
     * empty list would make get throw.
     */
    static String cast(String... lines) {
        for (String line : lines) game.line(line);
        game.line("/legacyernest cast");
        return game.player.received.get(game.player.received.size() - 1);
    }

    /**
     * Five player_attack hits by Ernest, the count the refusal message asks for.
     */
    static void marks(String target) { for (int i = 0; i < 5; i++) game.line("/damage " + target + " 2 minecraft:player_attack by Ernest"); }

    @Test void castRefusals() {
        game = Play.start("Ernest", 4); game.tick();
        game.line("join Bob 4 64 6");
        assertEquals("Ты не Эрнест.", cast());
        game.line("/legacyernest bind");
        assertEquals("§cНужно 5 отметок. /legacyernest status", cast());
        marks("Bob");
        assertEquals("Цель потеряна.", cast("leave Bob"));
        game.line("/summon minecraft:zombie 4 64 6"); marks("@e[type=minecraft:zombie,limit=1]");
        assertEquals("Цель должна быть видна в пределах 18 блоков.", cast("/fill 0 64 3 8 66 3 minecraft:stone"));
        assertEquals("Цель должна быть видна в пределах 18 блоков.", cast("/fill 0 64 3 8 66 3 minecraft:air", "/tp @e[type=minecraft:zombie] 4 64 30"));
        assertEquals("Для приговора нужно 6 свободных блоков над целью.", cast("/tp @e[type=minecraft:zombie] 4 64 6", "/setblock 4 68 6 minecraft:stone"));
        game.line("/damage Ernest 1 minecraft:mob_attack by @e[type=minecraft:zombie,limit=1]");
        assertTrue(Play.chat(game.player).contains("§cПрицел сбит: 60 с."));
        assertEquals("§cНужно 5 отметок. /legacyernest status", cast("/setblock 4 68 6 minecraft:air"));
    }
}
