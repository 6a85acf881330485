/*
 * Sets the shader quality through the menu and sends the player a RIFTS99 system line. After one
 * tick it checks which post effect the renderer holds and that the effect is on.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Game;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** A RIFTS99 line puts the rift post effect of the chosen quality in the renderer's slot. */
class RiftShaderTest {
    @Test void riftEffectFollowsTheQualityButton() {
        Game g = Play.start("ExamplePlayer", 4);
        g.tick(); g.line("key F7"); g.tick(); g.line("click high"); g.line("key F7"); g.tick();
        // The line carries the same four numbers repeated nine times.
        g.player.sendSystemMessage(Component.literal("[CALRAREL CINEMA] RIFTS99 " + "0 64 0 1 ".repeat(9)));
        g.tick();
        assertEquals("calrarel_legacy:ritual_rifts99_medium", String.valueOf(g.client.gameRenderer.postEffectId));
        assertTrue(g.client.gameRenderer.effectActive);
    }
}
