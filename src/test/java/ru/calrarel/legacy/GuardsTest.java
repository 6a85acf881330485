/*
 * Calls Guards.protect directly on a blast just outside the raid's rim and checks that only plain
 * blocks outside the zone stay in the blast list.
 */
package ru.calrarel.legacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GuardsTest {
    /** The hook's target (DepthExplosion047Mixin is not woven): a blast on the raid's rim keeps only plain blocks outside the zone. */
    @Test void explosionsSpareTheInvasionZoneAndSculk() {
        Game game = Play.start("ExampleOwner", 4);
        ServerLevel level = game.player.level();
        // This sculk is placed by command before the raid starts, and it must still be spared.
        game.line("/setblock 15 64 0 minecraft:sculk");
        game.line("/archeondepth start"); game.tick(300);
        int radius = DepthInvasion020.raid.radius();
        // The blast is centred half a block outside the rim at power 4, so its area reaches both
        // inside and outside the zone.
        ServerExplosion blast = new ServerExplosion(level, new Vec3(radius + .5, 63.5, .5), 4);
        List<BlockPos> all = blast.calculateExplodedPositions();
        List<?> kept = Guards.protect(blast, all);
        BlockPos sculk = new BlockPos(15, 64, 0), zone = new BlockPos(radius - 1, 63, 0), plain = new BlockPos(radius + 3, 63, 0);
        assertFalse(kept.contains(sculk)); assertFalse(kept.contains(zone)); assertTrue(kept.contains(plain));
        // Example: with a radius of 12, block 12 63 0 has its centre at 12.51 from the origin and
        // may stay in the list.
        for (Object o : kept) { BlockPos p = (BlockPos) o; assertTrue(Math.hypot(p.getX() + .5, p.getZ() + .5) > radius, p.toString()); }
    }
}
