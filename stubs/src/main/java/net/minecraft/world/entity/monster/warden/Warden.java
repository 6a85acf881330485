// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;

public class Warden extends Monster {
    public final Map<UUID, Integer> anger = new HashMap<>();
    public Warden(EntityType<?> type, ServerLevel level) { super(type, level); getAttribute(Attributes.MAX_HEALTH).setBaseValue(500); setHealth(500); }
    public void increaseAngerAt(Entity entity) { increaseAngerAt(entity, 35, true); }
    /**
     * The listening flag is ignored in this stub, while the game's Warden acts on it.
     */
    public void increaseAngerAt(Entity entity, int amount, boolean listening) { anger.merge(entity.getUUID(), amount, (a, b) -> Math.min(150, a + b)); }
    public void clearAnger(Entity entity) { anger.remove(entity.getUUID()); }
}
