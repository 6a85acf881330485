/*
 * Exercises ritual setup as Admin: a use click on the block at 26 64 20, then bindhero with a
 * valid nick, a nick already taken and an invalid nick, then status. It checks that Bob is refused
 * both the altar click and the command, and it relaunches the game to show the vir binding was
 * saved.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RitualBindTest {
    /** Heart and altar clicks, bindhero (good, bad and repeated nick), status, a non-admin, and the file after a restart. */
    @Test void bindsHeroesAndListsThePads() throws Exception {
        Game game = Altars.place("Admin");
        game.line("use 26 64 20");
        game.line("/archeonritual bindhero vir Hero_A");
        // Hero_A already belongs to vir, so binding it to niks is refused as a duplicate.
        game.line("/archeonritual bindhero niks Hero_A");
        // bad-nick fails the nick check and produces the "wrong hero or nick" line.
        game.line("/archeonritual bindhero niks bad-nick");
        game.line("/archeonritual status");
        String chat = Play.chat(game.player);
        assertTrue(chat.contains("Сердце Наследия зарегистрировано"), chat);
        assertTrue(chat.contains("[CALRAREL CINEMA] ALTAR99 niks Sample_Nick1"), chat);
        assertTrue(chat.contains("Вир: Hero_A — сохранено в список героев"), chat);
        assertTrue(chat.contains("Ник уже назначен другому герою") && chat.contains("Неверный герой или ник Minecraft"), chat);
        assertTrue(chat.contains("Вир: 24 64 24 | Hero_A") && chat.contains("Мира: 24 64 16 | Sample_Nick7"), chat);
        // Status also lists Ernest as needing a unique nick.
        assertTrue(chat.contains("Укажи уникальный ник для: Эрнест"), chat);

        ServerPlayer bob = game.server.join("Bob", 0, 0, 64, 3);
        BlockPos altar = new BlockPos(26, 64, 20);
        // Calls the registered use-block callback directly with Bob hitting the top face of the
        // block at 26 64 20, as a right click would.
        UseBlockCallback.EVENT.invoker().interact(bob, bob.level(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        assertTrue(Play.chat(bob).contains("Алтарь доступен администратору вне церемонии."), Play.chat(bob));
        // The command node's requirement rejects Bob's source, so he cannot use the command at
        // all.
        assertFalse(game.server.getCommands().getDispatcher().getRoot().getChild("archeonritual").canUse(bob.createCommandSourceStack()));
        // Shuts this game down so the relaunch below starts from the saved files.
        game.line("quit");

        // The child JVM only has the saved files, so Hero_A appearing on vir's pad shows the
        // binding survived.
        String after = Play.launch(List.of("--username", "Admin"), "/archeonritual status");
        assertTrue(after.contains("Вир: 24 64 24 | Hero_A"), after);
    }
}
