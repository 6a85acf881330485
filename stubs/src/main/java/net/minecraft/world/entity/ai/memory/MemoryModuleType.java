// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.memory;

public record MemoryModuleType<U>(String name) {
    public static final MemoryModuleType<Object> ATTACK_TARGET = new MemoryModuleType<>("attack_target"), IS_EMERGING = new MemoryModuleType<>("is_emerging"),
            DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
}
