// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * These registries start empty here, while the game fills them with vanilla entries.
     */
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
}
