/*
 * Arms the ritual with seven heroes and follows the whole ceremony. All heroes reach the void,
 * each is teleported to the lane's end, and then they stand on their pads again while the roles
 * file holds one entry per hero.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RitualCeremonyTest {
    /** Seven heroes on their altars (Ernest has no nick): countdown, the void lanes, back on the pads, roles granted. */
    @Test void sevenHeroesAwakenTheirHeritage() throws Exception {
        Game game = Altars.place("Admin");
        game.line("/archeonritual status");
        List<ServerPlayer> heroes = new ArrayList<>();
        // Altar index 2 is skipped, so Sample_Nick1 to Sample_Nick7 take altars 0, 1 and 3 to 7,
        // and heroes.get(6) is the hero on altar 7.
        for (int i = 0, n = 1; i < 8; i++) if (i != 2) heroes.add(Altars.join(game, "Sample_Nick" + n++, i));
        game.line("/archeonritual arm");
        game.tick(400);
        for (ServerPlayer p : heroes) assertEquals(RitualScene.VOID, Altars.dim(p));
        // Each hero keeps its x and is moved to y 1, z 26.5, the end of the void lane.
        for (ServerPlayer p : heroes) game.line("/execute as " + p.getScoreboardName() + " at @s run tp @s ~ 1 26.5");
        game.tick(100);
        ServerPlayer mira = heroes.get(6);
        assertTrue(Play.chat(mira).contains("[actionbar] §dНачало церемонии через §f10 §dсек."), Play.chat(mira));
        // Mira is back in the overworld, centred one block above her pad at 24 64 16.
        assertEquals(List.of("minecraft:overworld", 24.5, 65.0, 16.5), List.of(Altars.dim(mira), mira.getX(), mira.getY(), mira.getZ()));
        assertTrue(game.server.log.stream().anyMatch(l -> l.contains("НАСЛЕДИЕ ПРОБУЖДЕНО")));
        String roles = Files.readString(Path.of("config/calrarel_ultimate_roles.properties"));
        assertTrue(roles.contains(mira.getUUID() + "=mira") && !roles.contains("=ernest"), roles);
        // Seven key=value lines, one for each hero with a nick.
        assertEquals(7, roles.lines().filter(l -> l.contains("=")).count(), roles);
    }
}
