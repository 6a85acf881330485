/*
 * Checks that the choose command always answers with a refusal and leaves the player without a
 * role.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

class ChooseHeritageTest {
    /** Job 8: choosing a hero only answers that heritage is given by an admin or the ceremony; no role is set. */
    @Test void chooseIsAlwaysDenied() {
        Game game = Play.start("Bob", 0);
        game.tick();
        game.line("/archeonchoose uriel");
        assertTrue(Play.chat(game.player).endsWith("§cНаследие выдаёт администратор или церемония."));
        // A refusal must not leave a role entry behind for the player.
        assertNull(PartyUltimate.roles.get(game.player.getUUID()));
    }
}
