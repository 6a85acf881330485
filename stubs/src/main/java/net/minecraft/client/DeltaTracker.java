// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
