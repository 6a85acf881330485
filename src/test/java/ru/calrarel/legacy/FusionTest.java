/*
 * Runs a three-hero fusion through an invite, a cancel, a second invite and the confirmations,
 * checks the damage and healing it deals, then checks that only an op can preview it.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;
import static ru.calrarel.legacy.SkillsTest.zombie;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class FusionTest {
    /** Uriel + Ivan + Mira: invite, cancel, invite again, each confirms; at the hit monsters within 27 blocks take 60+30*3, the heroes heal 8; an admin previews. */
    @Test void threeHeroFusion() {
        Game game = Play.start("Admin", 4); game.tick();
        ServerPlayer admin = game.player, bob = game.server.join("Bob", 0, 3.5, 64, .5), cid = game.server.join("Cid", 0, .5, 64, 3.5);
        // Damaging the admin by 10 leaves 10 of 20 health, so the later heal of 8 shows up as 18.
        for (String line : new String[]{"/archeonult assign uriel Admin", "/archeonult assign ivan Bob", "/archeonult assign mira Cid", "/damage Admin 10", "/archeonfusion invite 168", "as Cid /archeonfusion cancel"}) game.line(line);
        assertTrue(Play.chat(admin).contains("§7Объединение отменено."));
        LivingEntity in = zombie(game, 28, 1.5), out = zombie(game, 1.5, 29);
        // Adding 480 to a zombie's 20 base health allows 500 health, so the 150 damage from
        // 60+30*3 leaves exactly 350.
        in.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(Identifier.parse("test:tough"), 480, AttributeModifier.Operation.ADD_VALUE)); in.setHealth(500);
        for (String line : new String[]{"/archeonfusion invite 168", "as Bob /archeonfusion confirm", "as Cid /archeonult combo"}) game.line(line);
        assertTrue(Play.chat(bob).contains("§bПодтверждено 2/3"));
        assertTrue(Play.chat(cid).contains("§d§lРезонанс: Карантина · Демониума · Топи"), Play.chat(cid));
        // After 170 ticks the hit has landed.
        game.tick(170);
        // out keeps its full 20 health because it stands beyond the reach of the hit.
        assertEquals(List.of(350f, 20f, 18f), List.of(in.getHealth(), out.getHealth(), admin.getHealth()));
        game.tick(130);
        game.line("as Bob /archeonfusion preview 255"); game.line("/archeonfusion preview 255");
        // Bob has op level 0, so preview is an unknown command for him.
        assertTrue(Play.chat(bob).contains("Unknown or incomplete command: archeonfusion preview 255"));
        assertTrue(Play.chat(admin).contains("§d§lОРБИТАЛЬНОЕ ОБНУЛЕНИЕ §7(просмотр)"));
        // The preview counts as busy until the admin cancels it.
        assertTrue(FusionEngine.busy(admin)); game.line("/archeonfusion cancel"); assertFalse(FusionEngine.busy(admin));
    }
}
