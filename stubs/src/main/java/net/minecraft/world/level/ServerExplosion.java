// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** An explosion: the blocks it would break are every non-air block within its radius (no rays, no resistance). */
public class ServerExplosion {
    private final ServerLevel level; private final Vec3 center; private final float radius;
    public ServerExplosion(ServerLevel level, Vec3 center, float radius) { this.level = level; this.center = center; this.radius = radius; }
    public ServerLevel level() { return level; }
    /**
     * The result never varies between calls, unlike the game, whose ray strengths are random each
     * explosion.
     */
    public List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> out = new ArrayList<>(); int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            BlockPos pos = BlockPos.containing(new Vec3(center.x + x, center.y + y, center.z + z));
            if (Vec3.atCenterOf(pos).distanceToSqr(center) <= radius * radius && !level.getBlockState(pos).isAir()) out.add(pos);
        }
        return out;
    }
}
