// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = reg("air", true, false), CAVE_AIR = reg("cave_air", true, false), VOID_AIR = reg("void_air", true, false),
            LAVA = reg("lava", false, true),
            STONE = reg("stone"), GRASS_BLOCK = reg("grass_block"), DIRT = reg("dirt"), COARSE_DIRT = reg("coarse_dirt"), ROOTED_DIRT = reg("rooted_dirt"),
            PODZOL = reg("podzol"), MYCELIUM = reg("mycelium"), MUD = reg("mud"), CLAY = reg("clay"), SAND = reg("sand"), RED_SAND = reg("red_sand"),
            GRAVEL = reg("gravel"), GRANITE = reg("granite"), DIORITE = reg("diorite"), ANDESITE = reg("andesite"), TUFF = reg("tuff"),
            DEEPSLATE = reg("deepslate"), POLISHED_DEEPSLATE = reg("polished_deepslate"), NETHERRACK = reg("netherrack"),
            END_STONE = reg("end_stone"), MOSS_BLOCK = reg("moss_block"), SNOW_BLOCK = reg("snow_block"), POWDER_SNOW = reg("powder_snow"),
            MAGMA_BLOCK = reg("magma_block"), CACTUS = reg("cactus"), CAMPFIRE = reg("campfire"), BARRIER = reg("barrier"),
            DARK_PRISMARINE = reg("dark_prismarine"), SCULK = reg("sculk"), CALIBRATED_SCULK_SENSOR = reg("calibrated_sculk_sensor"),
            AMETHYST_BLOCK = reg("amethyst_block"), BLACKSTONE = reg("blackstone");
    private static Block reg(String name) { return reg(name, false, false); }
    /**
     * Every block is registered with empty properties, so hardness and resistance stay zero,
     * unlike the game's blocks.
     */
    private static Block reg(String name, boolean air, boolean fluid) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(BlockBehaviour.Properties.of(), air, fluid)); }
}
