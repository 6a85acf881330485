// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public final Properties properties;
    public Item(Properties properties) { this.properties = properties; }
    public Item asItem() { return this; }
    public static class Properties {
        public ResourceKey<?> id;
        /**
         * Has no effect here; the game makes the item use its block's description key.
         */
        public Properties useBlockDescriptionPrefix() { return this; }
        public Properties setId(ResourceKey<?> id) { this.id = id; return this; }
    }
}
