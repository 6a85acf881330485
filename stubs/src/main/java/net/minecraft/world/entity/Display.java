// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class Display extends Entity {
    public Display(EntityType<?> type, ServerLevel level) { super(type, level); }
    public static class ItemDisplay extends Display { public ItemDisplay(EntityType<?> type, ServerLevel level) { super(type, level); } }
    public static class BlockDisplay extends Display {
        /**
         * Starts as null here, while Minecraft's block display starts as air.
         */
        private BlockState state;
        public BlockDisplay(EntityType<?> type, ServerLevel level) { super(type, level); }
        public void setBlockState(BlockState state) { this.state = state; }
        public BlockState getBlockState() { return state; }
    }
}
