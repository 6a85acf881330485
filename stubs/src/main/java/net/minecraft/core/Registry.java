// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A name-to-value map; registering a taken name keeps the first value, as a frozen registry would refuse it. */
public class Registry<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    /**
     * The game throws on a taken id; here the new value is dropped but still returned.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { registry.values.putIfAbsent(id, value); return value; }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key.identifier(), value); }
    public T getValue(Identifier id) { return values.get(id); }
    public Identifier getKey(T value) { for (var e : values.entrySet()) if (e.getValue() == value) return e.getKey(); return null; }
}
