// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    /**
     * Drops the block, unlike the game's BlockItem, which keeps it.
     */
    public BlockItem(Block block, Item.Properties properties) { super(properties); }
}
