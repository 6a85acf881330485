/*
 * Runs the test-only overload command as TestPilot among three summoned zombies, then checks the
 * chat summary, the health left on a hardened zombie, the pilot's landing spot, the cooldown and
 * the name check. One zombie is raised to 100 health so it survives the air strikes, and its
 * remaining health pins down both the strike damage and the finale damage.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OverloadTest {
    /** Job 1: TestPilot lifts and strikes the mobs around, ends on the ground at the start, then the cooldown; other names are refused. */
    @Test void overloadStrikesTheMobsAndReturnsThePilot() {
        Game game = Play.start("TestPilot", 4);
        game.server.join("Other", 4, 5, 64, 0);
        for (String at : List.of("4 64 6", "-3 64 5", "2 64 -4")) game.line("/summon minecraft:zombie " + at);
        List<Monster> mobs = game.player.level().getEntitiesOfClass(Monster.class, new AABB(-10, 60, -10, 10, 70, 10));
        // Whichever zombie the box query lists first becomes the tough one; the other two keep 20
        // health and die to four strikes of 5.
        Monster tough = mobs.get(0);
        tough.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); tough.setHealth(100);
        game.line("/legacytest overload");
        // Waits for the whole cast and landing to finish before chat, health and position are
        // read.
        game.tick(185);
        String chat = Play.chat(game.player);
        assertTrue(chat.contains("§4§lАЛЫЙ РЕЗОНАНС §r§c· Красный Барон"), chat);
        assertTrue(chat.contains("§cАлый резонанс: захвачено врагов — 3"), chat);
        assertTrue(chat.contains("§cАлый резонанс: удары — 3, поражено врагов — 1"), chat); // the 20-health zombies fell to the air strikes
        // 100 − 20 − 40 leaves 40 health.
        assertEquals(100 - 4 * 5 - 40, tough.getHealth(), .01); // four air strikes of 5, then the finale
        assertEquals(List.of(tough), mobs.stream().filter(Monster::isAlive).toList());
        // Equal to the player's starting position, so the pilot is back on the ground where the
        // cast began.
        assertEquals(new Vec3(.5, 64, .5), game.player.position());
        game.line("/legacytest overload");
        // An immediate recast lands inside the cooldown, reported as 3 seconds.
        assertTrue(Play.chat(game.player).endsWith("Перезарядка: 3 сек."), Play.chat(game.player));
        game.line("as Other /legacytest overload");
        // The refusal names TestPilot, so Other is blocked by the name check.
        assertTrue(Play.chat(game.server.getPlayerList().getPlayerByName("Other")).endsWith("Тестовый Алый резонанс доступен только TestPilot."));
    }
}
