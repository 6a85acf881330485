// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    /**
     * Unlike the game, this stub checks no characters, and ":x" gets an empty namespace instead of
     * minecraft.
     */
    public static Identifier parse(String id) { int i = id.indexOf(':'); return i < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, i), id.substring(i + 1)); }
    public static Identifier of(String id) { return parse(id); }
    public static Identifier tryParse(String id) { return id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+") ? null : parse(id); }
    @Override public String toString() { return namespace + ":" + path; }
}
