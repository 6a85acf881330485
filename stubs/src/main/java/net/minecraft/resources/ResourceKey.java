// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    /**
     * The game interns its keys so that == holds between them, but here only equals does.
     */
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) { return new ResourceKey<>(registry.identifier(), id); }
    public static <T> ResourceKey<T> createRegistryKey(Identifier id) { return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id); }
    public Identifier location() { return identifier; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
