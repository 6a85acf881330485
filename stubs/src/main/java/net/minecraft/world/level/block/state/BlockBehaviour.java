// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.resources.ResourceKey;

public abstract class BlockBehaviour {
    public static class Properties {
        public ResourceKey<?> id; public float hardness, resistance;
        public static Properties of() { return new Properties(); }
        public Properties strength(float hardness, float resistance) { this.hardness = hardness; this.resistance = resistance; return this; }
        public Properties setId(ResourceKey<?> id) { this.id = id; return this; }
        /**
         * The light function is ignored here; the game keeps it for the block's light emission.
         */
        public Properties lightLevel(ToIntFunction<BlockState> light) { return this; }
    }
}
