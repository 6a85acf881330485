// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private double base; private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    public AttributeInstance(Attribute attribute) { base = attribute.defaultValue(); }
    public void setBaseValue(double value) { base = value; }
    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }
    public void addPermanentModifier(AttributeModifier m) { if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!"); }
    public void addTransientModifier(AttributeModifier m) { addPermanentModifier(m); }
    public double getValue() {
        double v = base;
        // Amounts are only added up, with no clamping, while Minecraft also applies multiplying
        // operations and clamps the result to the attribute's allowed range.
        for (AttributeModifier m : modifiers.values()) v += m.amount();
        return v;
    }
}
