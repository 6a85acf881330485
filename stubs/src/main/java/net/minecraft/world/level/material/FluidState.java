// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level.material;

public record FluidState(boolean fluid) {
    public boolean isEmpty() { return !fluid; }
}
