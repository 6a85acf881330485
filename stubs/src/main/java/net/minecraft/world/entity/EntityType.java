// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class EntityType<T extends Entity> {
    static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();
    private final String id; private final MobCategory category; final float width, height; private final BiFunction<EntityType<T>, ServerLevel, T> factory;
    EntityType(String id, MobCategory category, float width, float height, BiFunction<EntityType<T>, ServerLevel, T> factory) {
        this.id = id; this.category = category; this.width = width; this.height = height; this.factory = factory; BY_ID.put(id, this);
    }
    /** The type registered under this id ("zombie" or "minecraft:zombie"), or null. */
    public static EntityType<?> byId(String id) { EntityTypes.ZOMBIE.id(); /* loads EntityTypes, which fills BY_ID */ return BY_ID.get(Identifier.parse(id).toString()); }
    public T create(ServerLevel level) { return factory.apply(this, level); }
    public MobCategory getCategory() { return category; }
    public String id() { return id; }
    @Override public String toString() { return "entity." + id.replace(':', '.'); }
}
