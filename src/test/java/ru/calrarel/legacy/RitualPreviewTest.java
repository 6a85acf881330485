/*
 * Runs the ceremony preview for the admin alone, walks the lane, and checks the return and that no
 * roles were written.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

class RitualPreviewTest {
    /** The admin alone walks the void lane and is set back where they stood; no role is granted. */
    @Test void previewTakesTheAdminThroughTheVoidAndBack() {
        Game game = Altars.place("Admin");
        game.line("/archeonritual preview");
        game.tick(160);
        assertEquals(RitualScene.VOID, Altars.dim(game.player));
        // Moves the admin to the lane's end at z 26.5 inside the void.
        game.line("/tp @s 0.5 1 26.5");
        game.tick(90);
        // Set back at .5 64 .5, where the admin stood before the preview.
        assertEquals(List.of("minecraft:overworld", .5, 64.0, .5), List.of(Altars.dim(game.player), game.player.getX(), game.player.getY(), game.player.getZ()));
        assertTrue(Play.chat(game.player).contains("Превью церемонии") && Play.chat(game.player).contains("Ты вернулся."), Play.chat(game.player));
        // A preview never writes the roles file.
        assertFalse(Files.exists(Path.of("config/calrarel_ultimate_roles.properties")));
    }
}
