// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.network.chat;

public final class Component {
    private final String text;
    private Component(String text) { this.text = text; }
    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }
    public String getString() { return text; }
    public Component append(String more) { return new Component(text + more); }
    public Component append(Component more) { return new Component(text + more.text); }
    @Override public String toString() { return text; }
}
