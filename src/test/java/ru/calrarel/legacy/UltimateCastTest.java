/*
 * Casts every ultimate except niks on the same tick. Each hero stands alone 100 blocks from the
 * next, with a 100-health zombie six blocks away, and ivan and mira also have a hurt teammate. The
 * test then reads damage, effects, wardens, chat and the server log at fixed tick marks. Each tick
 * call adds to the ones before, so every mark counts from the moment of the casts.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class UltimateCastTest {
    /**
     * The list order sets each hero's x: ivan at 100, azrail at 200, and so on up to ernest at
     * 700.
     */
    static final List<String> ROLES = List.of("ivan", "azrail", "uriel", "bard", "mira", "vir", "ernest");

    /** Job 3 (cast): every role's ultimate but niks (the overload cast, OverloadTest) on a 100-health zombie 100 blocks from the others; ivan and mira heal a hurt teammate. */
    @Test void eachRoleCastsItsUltimate() {
        Game game = Play.start("Admin", 4);
        Map<String, ServerPlayer> hero = new LinkedHashMap<>(); Map<String, Monster> mob = new LinkedHashMap<>(); Map<String, ServerPlayer> mate = new LinkedHashMap<>();
        game.tick(); game.line("/team add party");
        for (int i = 0; i < ROLES.size(); i++) {
            String role = ROLES.get(i), name = "H_" + role; int x = 100 * (i + 1);
            hero.put(role, game.server.join(name, 0, x + .5, 64, .5));
            game.line("/summon minecraft:zombie " + x + " 64 6");
            // Finds the zombie just summoned at x 64 6 with a narrow box around it.
            Monster m = game.player.level().getEntitiesOfClass(Monster.class, new AABB(x - 1, 60, 0, x + 1, 70, 10)).get(0);
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); m.setHealth(100); mob.put(role, m);
            // Only ivan and mira get a mate at 5 health, put on the shared team with the hero, so
            // that their heals can be checked.
            if (role.equals("ivan") || role.equals("mira")) {
                ServerPlayer friend = game.server.join("M_" + role, 0, x + 2, 64, 2); friend.setHealth(5); mate.put(role, friend);
                game.line("/team join party " + name); game.line("/team join party M_" + role);
            }
            game.line("/archeonult assign " + role + " " + name);
        }
        game.line("/archeonult cast");
        // Admin has no role, so his cast is refused.
        assertTrue(Play.chat(game.player).endsWith("§7Администратор ещё не назначил тебе ульту."));
        for (String role : ROLES) game.line("as H_" + role + " /archeonult cast");
        // A second bard cast while the first is still running is refused.
        game.line("as H_bard /archeonult cast");
        assertTrue(Play.chat(hero.get("bard")).endsWith("§cУльта активна или восстанавливается."));
        assertTrue(Play.chat(hero.get("vir")).contains("§5§lРАЗЛОМ НЕБЫТИЯ"));
        assertTrue(Play.chat(hero.get("ernest")).contains("§4§lКАРА БОЖЬЯ §r§c· Приговор вынесен"));
        game.tick(30);
        assertTrue(mob.get("ivan").effects.containsKey("minecraft:slowness")); // infected at the first pulse
        game.tick(30);
        ServerPlayer uriel = hero.get("uriel");
        // Three wardens tagged as demons stand near Uriel.
        assertEquals(3, uriel.level().getEntitiesOfClass(Warden.class, uriel.getBoundingBox().inflate(30), w -> w.getTags().contains("calrarel86_demon")).size());
        assertTrue(Play.chat(uriel).contains("§6Уриель получает Венец Трёх Пламеней §7(12 сек., 3 заряда)"));
        assertTrue(uriel.effects.containsKey("minecraft:fire_resistance"));
        assertTrue(uriel.received.stream().anyMatch(l -> l.matches("\\[actionbar\\] §6Венец Трёх Пламеней §7\\d+с §6■◆◆◆")), Play.chat(uriel)); // all three demons stood at the seal
        // 30 + 30 + 208 = 268 ticks since the casts, two before the quarantine ends.
        game.tick(208); // 268 ticks since the casts
        assertFalse(hero.get("ivan").received.contains("[CALRAREL CINEMA] END"));
        game.tick(4);
        assertTrue(hero.get("ivan").received.contains("[CALRAREL CINEMA] END")); // the quarantine ends at 270
        game.tick(30);
        // 100 − 30 − 24 leaves 46 health.
        assertEquals(100 - 10 * 3 - (20 + 10 * .4f), mob.get("ivan").getHealth(), .01); // ten pulses of 3, then 20 + 0.4 per charge
        // 100 − 36 − 46 leaves 18 health.
        assertEquals(100 - 3 * 12 - 46, mob.get("azrail").getHealth(), .01); // three marked strikes, then the finale
        // 100 − 30 − 40 leaves 30 health.
        assertEquals(100 - 3 * 10 - 40, mob.get("bard").getHealth(), .01);
        // 100 − 32 − 32 leaves 36 health.
        assertEquals(100 - 4 * 8 - 32, mob.get("mira").getHealth(), .01);
        assertTrue(mob.get("uriel").getHealth() < 100);
        assertTrue(Play.chat(uriel).contains("§6§lНЕБЕСНАЯ КАРА! §7Финальный удар 15 сердец · радиус 15 блоков."));
        // No wardens remain once the finale is over.
        assertEquals(0, uriel.level().getEntitiesOfClass(Warden.class, uriel.getBoundingBox().inflate(30)).size());
        // Both mates started at 5, so more than 15 means over 10 health was restored.
        assertTrue(mate.get("ivan").getHealth() > 15 && mate.get("mira").getHealth() > 15);
        assertTrue(game.server.log.stream().anyMatch(l -> l.contains("\"calrarel_legacy:ivan67_infected\"")));
        // 100.500 and 6.500 are ivan's zombie, summoned at 100 64 6, so the log shows the effect
        // drawn over that infected mob.
        assertTrue(game.server.log.contains("[command] execute positioned 100.500 66.400 6.500 run particle minecraft:dust{color:[0.30,0.92,0.15],scale:1.1} ~ ~ ~ 0.450 0.216 0.450 0.025 12 force @a[distance=..64]")); // HeroFx.augment over an infected mob
    }
}
