// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /**
     * Only addition exists here, while Minecraft also has the two multiplying operations.
     */
    public enum Operation { ADD_VALUE }
}
