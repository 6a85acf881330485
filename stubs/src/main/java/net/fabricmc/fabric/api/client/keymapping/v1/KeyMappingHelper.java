// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static final List<KeyMapping> MAPPINGS = new ArrayList<>();
    /**
     * Duplicates are simply added; Fabric throws on a second mapping with an equal name.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) { MAPPINGS.add(mapping); return mapping; }
}
