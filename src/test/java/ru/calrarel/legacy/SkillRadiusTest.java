/*
 * Places allies and zombies just inside and just outside each radius around Dan, who holds mira,
 * and casts his skills 1, 3 and 4. It reads the allies' health and the zombies' effects to check
 * that distances are measured in blocks.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;
import static ru.calrarel.legacy.SkillsTest.zombie;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class SkillRadiusTest {
    /** Skills radii are blocks: foes 6 (slot 4: 8), allies 5; a mob or ally just inside is touched, just outside not. */
    @Test void justInsideButNotJustOutside() {
        Game game = Play.start("Admin", 4); game.tick();
        // Eve at z 5.4 and Fay at 5.6 are 4.9 and 5.1 blocks from Dan at .5, .5, on either side of
        // the ally radius of 5.
        ServerPlayer eve = game.server.join("Eve", 0, .5, 64, 5.4), fay = game.server.join("Fay", 0, .5, 64, 5.6);
        game.server.join("Dan", 0, .5, 64, .5);
        // Both allies drop from 20 to 14 so that a heal can show.
        for (String line : new String[]{"/archeonult assign mira Dan", "/archeonult assign bard Eve", "/archeonult assign azrail Fay", "/damage Eve 6", "/damage Fay 6"}) game.line(line);
        // The zombies stand 5.9, 6.1, 7.9 and 8.1 blocks from Dan along x.
        List<LivingEntity> z = List.of(zombie(game, 6.4, .5), zombie(game, 6.6, .5), zombie(game, 8.4, .5), zombie(game, 8.6, .5));
        game.line("as Dan /archeonskill 1"); game.line("as Dan /archeonskill 3"); game.line("as Dan /archeonskill 4");
        // Only Eve, inside the radius of 5, is healed by 3; Fay keeps 14.
        assertEquals(List.of(17f, 14f), List.of(eve.getHealth(), fay.getHealth()));
        // Slowness reaches only the zombie at 5.9, inside the radius of 6.
        assertEquals(List.of(true, false, false, false), z.stream().map(e -> e.hasEffect("minecraft:slowness")).toList());
        // Weakness, with the radius of 8, reaches the three zombies up to 7.9.
        assertEquals(List.of(true, true, true, false), z.stream().map(e -> e.hasEffect("minecraft:weakness")).toList());
    }
}
