/*
 * Walks a depth invasion through every refusal to start, a protected sculk block and an abort,
 * then checks that the land is restored, the mobs are gone and the run is archived as aborted.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DepthInvasionAbortTest {
    static List<BlockPos> sculk(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        // Matches the state string exactly, so only plain sculk at y 63 within 32 blocks of the
        // origin on x and z counts.
        for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++) if (level.getBlockState(new BlockPos(x, 63, z)).toString().equals("Block{minecraft:sculk}")) out.add(new BlockPos(x, 63, z));
        return out;
    }

    /** The refusals, a protected sculk block, then abort: mobs gone, every block back, the run archived as aborted. */
    @Test void abortRestoresTheLand() {
        Game game = Play.start("ExampleOwner", 4);
        // Bob has op level 0 and stands 5 blocks from the owner.
        ServerPlayer owner = game.player, bob = game.server.join("Bob", 0, 5.5, 64, .5);
        ServerLevel level = owner.level();
        game.line("as Bob /archeondepth start");
        assertTrue(Play.chat(bob).contains("§cТолько Владыка Глубин может вызвать вторжение."));
        // At y 80 the owner is off the surface, so the start is refused.
        owner.setPos(.5, 80, .5); game.line("/archeondepth start");
        assertTrue(Play.chat(owner).contains("§cВстаньте на поверхность открытой местности."));
        owner.setPos(.5, 64, .5); game.line("/difficulty peaceful"); game.line("/archeondepth start");
        assertTrue(Play.chat(owner).contains("§cДля вторжения нужна сложность выше мирной."));
        // None of the refused starts may have left a raid behind.
        assertNull(DepthInvasion020.raid);
        // The second start comes while the first raid is running and must be refused.
        game.line("/difficulty normal"); game.line("/archeondepth start"); game.line("/archeondepth start");
        assertTrue(Play.chat(owner).contains("§cСначала завершите текущее вторжение."));
        DepthInvasion020.Raid r = DepthInvasion020.raid;
        // The 300 ticks give the sculk time to spread and the mobs time to appear.
        game.tick(300);
        List<BlockPos> sculk = sculk(level); BlockPos b = sculk.get(0);
        // Every sculk block in the scan must be one that the raid tracks.
        assertEquals(r.blocks.size(), sculk.size());
        assertFalse(DepthInvasionWinTest.tagged(level, r.tag()).isEmpty());
        game.line("break " + b.getX() + " 63 " + b.getZ());
        assertEquals("Block{minecraft:sculk}", level.getBlockState(b).toString());
        assertTrue(Play.chat(owner).contains("[actionbar] §4Скалк Ордена нельзя разрушить вручную. Победите Вторжение Глубин!"));
        game.line("/archeondepth abort");
        // The loop ends as soon as the raid clears, and stops after 600 ticks so a stuck abort
        // fails the test instead of hanging it.
        for (int i = 0; i < 600 && DepthInvasion020.raid != null; i++) game.tick();
        assertEquals(List.of(), sculk(level));
        assertEquals(List.of(), DepthInvasionWinTest.tagged(level, r.tag()));
        assertTrue(Files.exists(Path.of("world/calrarel_depth_invasion/" + r.id + "-aborted.properties")));
    }
}
