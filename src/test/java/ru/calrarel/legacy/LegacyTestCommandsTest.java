/*
 * Exercises /legacytest: cancelling an overload cast, the limit on visual previews and their
 * 140-tick length, denial at op level 0, and the pilot being put back on quit mid-cast.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LegacyTestCommandsTest {
    /**
     * The pilot's spawn point, which both cancel and quit must restore exactly.
     */
    static final Vec3 START = new Vec3(.5, 64, .5);

    /** Job 2: cancel returns the pilot; previews end after 140 ticks, a third is refused; op 0 has no /legacytest; quit returns a pilot mid-cast. */
    @Test void cancelPreviewsAndQuit() {
        Game game = Play.start("TestPilot", 4);
        ServerPlayer pilot = game.player, ann = game.server.join("Ann", 4, 20, 64, 0), ben = game.server.join("Ben", 4, -20, 64, 0), guest = game.server.join("Guest", 0, 0, 64, 20);
        game.line("/summon minecraft:zombie 4 64 6");
        game.line("/legacytest overload"); game.tick(40);
        // Being above y 66 shows that the cast has lifted the pilot.
        assertTrue(pilot.getY() > 66);
        game.line("/legacytest cancel"); game.tick();
        assertEquals(START, pilot.position());
        game.line("as Ann /legacytest visual uriel"); game.line("as Ben /legacytest visual bard"); game.line("/legacytest visual niks");
        assertTrue(Play.chat(ann).contains("Визуальный тест: URIEL — эффект в 8 блоках перед тобой. Смотри прямо!"));
        // Two previews are already running, so the pilot's third one is refused.
        assertTrue(Play.chat(pilot).endsWith("Лимит визуальных тестов."));
        game.tick(138);
        assertFalse(ann.received.contains("[CALRAREL CINEMA] END"));
        // END arrives exactly 140 ticks after Ann's preview began: not at 138, but at 140.
        game.tick(2);
        assertTrue(ann.received.contains("[CALRAREL CINEMA] END"));
        // Once the preview has ended, its slot is free and the pilot's preview is accepted.
        game.line("/legacytest visual niks");
        assertTrue(Play.chat(pilot).endsWith("Визуальный тест: NIKS — эффект в 8 блоках перед тобой. Смотри прямо!"));
        game.line("as Guest /legacytest visual niks");
        assertTrue(Play.chat(guest).endsWith("Unknown or incomplete command: legacytest visual niks"));
        game.tick(100);
        game.line("/legacytest overload"); game.tick(30);
        assertTrue(pilot.getY() > 66);
        PrintStream err = System.err; ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is captured so the quit can be checked for exception output, and the
        // finally block restores it.
        System.setErr(new PrintStream(captured));
        try { game.line("quit"); } finally { System.setErr(err); }
        assertFalse(captured.toString().contains("Exception"), captured.toString());
        assertEquals(START, pilot.position());
    }
}
