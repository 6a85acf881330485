/*
 * Wins the smallest invasion plan by killing each wave, then checks the finale warden's
 * absorption, the restored land, the archive, the reward CSV and the defender's diamonds.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class DepthInvasionWinTest {
    /**
     * Only mobs inside the box from -40 to 40 on x and z and from 30 to 100 on y are counted.
     */
    static List<Mob> tagged(ServerLevel level, String tag) { return level.getEntitiesOfClass(Mob.class, new AABB(-40, 30, -40, 40, 100, 40), m -> m.getTags().contains(tag)); }

    static int alive(ServerPlayer p) {
        // Parses the last message the player received, so it must be called right after a status
        // command.
        Matcher m = Pattern.compile("Вторжение: fight, волна 1, живых (\\d+), создано \\d+/30").matcher(p.received.get(p.received.size() - 1));
        assertTrue(m.find(), Play.chat(p)); return Integer.parseInt(m.group(1));
    }

    /** The smallest plan (6 waves, set on the raid): sculk spreads, waves are killed, the land comes back, the archive, the CSV and the defender's reward. */
    @Test void aWonRunRestoresTheLandAndPaysTheDefender() throws Exception {
        Game game = Play.start("ExampleOwner", 4);
        ServerPlayer owner = game.player, defender = game.server.join("Defender", 0, 3.5, 64, 3.5);
        ServerLevel level = owner.level();
        game.line("/archeondepth start");
        // The plan is set right after start, before the first tick.
        DepthInvasion020.Raid r = DepthInvasion020.raid; r.plan = 1;
        game.tick(500);
        assertEquals("Block{minecraft:sculk}", level.getBlockState(new BlockPos(0, 63, 0)).toString());
        game.line("/archeondepth status");
        int alive = alive(owner);
        assertTrue(alive > 0); assertEquals(alive, tagged(level, r.tag()).size());
        game.line("/kill @e[tag=" + r.tag() + ",limit=1]"); game.line("/archeondepth status");
        // Killing one tagged mob with limit=1 must lower the live count by exactly one.
        assertEquals(alive - 1, alive(owner));
        // Clears every tagged mob each 20 ticks until the finale begins, giving up after 3000
        // ticks.
        for (int i = 0; i < 3000 && !r.finale(); i += 20) { game.line("/kill @e[tag=" + r.tag() + "]"); game.tick(20); }
        // Three defenders lift a finale warden to 1100: 1024 health and 76 absorption, granted once, not again every second.
        game.line("join Second -3 64 3"); game.line("join Third 3 64 -3"); game.tick(40);
        // The maximum is taken over all tagged mobs, so mobs with no absorption do not matter;
        // with no mobs at all the result is 0 and the check fails.
        assertEquals(76, tagged(level, r.tag()).stream().mapToDouble(Mob::getAbsorptionAmount).max().orElse(0));
        // Keeps killing until the raid ends, bounded as before.
        for (int i = 0; i < 3000 && DepthInvasion020.raid != null; i += 20) { game.line("/kill @e[tag=" + r.tag() + "]"); game.tick(20); }
        // The extra 100 ticks leave time for the messages, the reward and the restored blocks.
        game.tick(100);
        assertTrue(Play.chat(owner).contains("§4§lФИНАЛ: ТРИ ВАРДЕНА"));
        assertTrue(Play.chat(owner).contains("§b§lГЛУБИНА ОТСТУПИЛА"), Play.chat(owner));
        assertTrue(Play.chat(defender).contains("§bНаграда защитника: 32 алмаза!"));
        assertTrue(game.server.log.contains("[command] give Defender minecraft:diamond 32"));
        assertEquals("Block{minecraft:stone}", level.getBlockState(new BlockPos(0, 63, 0)).toString());
        Path dir = Path.of("world/calrarel_depth_invasion");
        String uuid = defender.getUUID().toString(), won = Files.readString(dir.resolve(r.id + "-won.properties"));
        assertTrue(won.contains("victor." + uuid + "=1") && won.contains("paid." + uuid + "=1"), won);
        // Exact equality allows only the header and one row, for Defender, with transaction id
        // depth:id:uuid and 5000 echo shards.
        assertEquals("transaction_id,uuid,nick,echo_shards\ndepth:" + r.id + ":" + uuid + "," + uuid + ",Defender,5000\n", Files.readString(dir.resolve(r.id + "-echo-rewards.csv")));
    }
}
