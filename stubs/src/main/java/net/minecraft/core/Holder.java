// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();
    record Direct<T>(T value) implements Holder<T> {}
}
