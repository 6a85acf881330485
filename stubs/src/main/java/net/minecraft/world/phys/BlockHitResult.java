// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final BlockPos pos;
    /**
     * Keeps only the position, unlike the game, which also stores location, face and inside flag.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this.pos = pos; }
    public BlockPos getBlockPos() { return pos; }
}
