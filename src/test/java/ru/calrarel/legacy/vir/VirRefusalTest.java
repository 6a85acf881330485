/*
 * Checks the rift role's refusals as a second joined player. It covers a cast without the role, a
 * release before three seconds of charge, and a cast right after cancel, which gets the closed and
 * cooldown lines.
 */
package ru.calrarel.legacy.vir;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import ru.calrarel.legacy.Play;
import org.junit.jupiter.api.Test;

class VirRefusalTest {
    /** Not Vir; then Vir by role through /archeonult cast: too early to release, cancel, cooldown. */
    @Test void refusals() {
        Game game = Play.start("Admin", 4); game.tick();
        game.line("join Bob 3 64 3");
        // The joined player is found by profile name so that player's own chat can be read.
        ServerPlayer bob = game.server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals("Bob")).findFirst().orElseThrow();
        game.line("as Bob /legacyvir cast");
        assertTrue(Play.chat(bob).endsWith("§cТы не Вир. Для теста: /legacyvir bind"));
        game.line("/archeonult assign vir Bob");
        game.line("as Bob /archeonult cast");
        assertTrue(Play.chat(bob).contains("РАЗЛОМ НЕБЫТИЯ"));
        // 59 ticks is one short of the 3 seconds (60 ticks) the release needs.
        game.tick(59);
        game.line("as Bob /legacyvir release");
        assertTrue(Play.chat(bob).endsWith("§5Необходимо накопить минимум 3 секунды."));
        game.line("as Bob /legacyvir cancel");
        game.line("as Bob /legacyvir cast");
        assertTrue(Play.chat(bob).endsWith("§5Разлом закрыт.\n§5Перезарядка."));
    }
}
