/*
 * Drives the mob-damage setting through console lines as the owner and as Bob. It checks the
 * owner's chat and action bar, the properties file in the world folder, and that Bob's attempt
 * changes nothing. Each toggle flips the stored value, so the order of the lines decides what
 * every check expects.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class NiksMobDamageTest {
    /** Job 6: the owner toggles and reads the setting, saved in the world folder; anyone else is refused without a word. */
    @Test void ownerTogglesMobDamage() throws Exception {
        Game game = Play.start("ExampleOwner", 4);
        ServerPlayer owner = game.player, bob = game.server.join("Bob", 4, 3, 64, 3);
        Path file = Path.of("world/calrarel_niks_powers.properties");
        game.tick();
        game.line("/archeonniks mobdamage toggle");
        assertTrue(owner.received.contains("[CALRAREL NIKS DAMAGE] false"));
        assertTrue(owner.received.contains("[actionbar] §bУрон способностей по мобам: §cВЫКЛ"));
        assertTrue(Files.readString(file).contains("damageMobs=false"));
        game.line("as Bob /archeonniks mobdamage toggle");
        // An empty inbox, not an error line, is what shows Bob's refusal is silent.
        assertTrue(bob.received.isEmpty(), Play.chat(bob));
        game.line("/archeonniks mobdamage status");
        // Status must still report false, since Bob's toggle did not flip the value left by the
        // first one.
        assertEquals("[CALRAREL NIKS DAMAGE] false", owner.received.get(owner.received.size() - 1));
        game.line("/archeonniks mobdamage toggle");
        assertTrue(Files.readString(file).contains("damageMobs=true"));
    }
}
