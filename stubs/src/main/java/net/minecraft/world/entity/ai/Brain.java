// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Memories only; expiry times are kept but nothing ticks them (mobs have no AI here). */
public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    /**
     * Any memory type can be read here, while Minecraft throws for a type the brain was not built
     * with.
     */
    @SuppressWarnings("unchecked") public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) { memories.put(type, value); }
}
