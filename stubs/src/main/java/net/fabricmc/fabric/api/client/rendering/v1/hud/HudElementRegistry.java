// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();
    /**
     * The before id is ignored and elements keep registration order; Fabric draws this one just
     * before that element.
     */
    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) { ELEMENTS.put(id, element); }
}
