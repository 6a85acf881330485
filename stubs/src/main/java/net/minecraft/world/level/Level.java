// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public abstract BlockState getBlockState(BlockPos pos);
    public abstract boolean setBlockAndUpdate(BlockPos pos, BlockState state);
}
