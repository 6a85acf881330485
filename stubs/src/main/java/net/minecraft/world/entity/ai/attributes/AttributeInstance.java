// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Attribute attribute; private double base; private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    public AttributeInstance(Attribute attribute) { this.attribute = attribute; base = attribute.defaultValue(); }
    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }
    public void addPermanentModifier(AttributeModifier m) { if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!"); }
    public void addTransientModifier(AttributeModifier m) { addPermanentModifier(m); }
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double r = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) r += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) r *= 1 + m.amount();
        return r;
    }
}
