// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** A block without properties: one state per block. */
public final class BlockState {
    private final Block block;
    public BlockState(Block block) { this.block = block; }
    public Block getBlock() { return block; }
    public boolean isAir() { return block.air; }
    public FluidState getFluidState() { return new FluidState(block.fluid); }
    /**
     * Every non-air, non-fluid block counts as sturdy here, where the game checks the face against
     * the block's shape.
     */
    public boolean isFaceSturdy(Object level, BlockPos pos, Direction face) { return !block.air && !block.fluid; }
    public boolean blocksMotion() { return !block.air && !block.fluid; }
    @Override public String toString() { return block.toString(); }
}
