// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public final class CreativeModeTabEvents {
    private static final Map<Object, Event<ModifyOutput>> EVENTS = new HashMap<>();
    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<?> tab) { return EVENTS.computeIfAbsent(tab, k -> new Event<>(ModifyOutput.class)); }
    public interface ModifyOutput { void modifyOutput(Output output); }
    public interface Output { void accept(ItemLike item); }
}
