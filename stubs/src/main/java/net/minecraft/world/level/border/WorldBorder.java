// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final int MAX = 29999984;
    /**
     * The bounds are fixed here; the game's border follows its set size.
     */
    public boolean isWithinBounds(BlockPos p) { return Math.abs(p.getX()) < MAX && Math.abs(p.getZ()) < MAX; }
}
