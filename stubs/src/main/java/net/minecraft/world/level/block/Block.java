// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    public final boolean air, fluid; private final BlockState state = new BlockState(this); final BlockBehaviour.Properties properties;
    public Block(BlockBehaviour.Properties properties) { this(properties, false, false); }
    Block(BlockBehaviour.Properties properties, boolean air, boolean fluid) { this.properties = properties; this.air = air; this.fluid = fluid; }
    public BlockState defaultBlockState() { return state; }
    /**
     * Unregistered blocks give null here, whereas the game returns the air item.
     */
    public Item asItem() { Identifier id = BuiltInRegistries.BLOCK.getKey(this); return id == null ? null : BuiltInRegistries.ITEM.getValue(id); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
