// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) { public static Category register(Identifier id) { return new Category(id); } }
    private final String name; private final int key; private final Category category; private int clicks;
    public KeyMapping(String name, int key, Category category) { this.name = name; this.key = key; this.category = category; }
    public String getName() { return name; }
    public int getKey() { return key; }
    public Category getCategory() { return category; }
    /** The stand-in's key press: one queued click. */
    public void press() { clicks++; }
    public boolean consumeClick() { if (clicks == 0) return false; clicks--; return true; }
    /**
     * Only F-keys (290 gives F1) and keypad digits get names, any other code a bare character; the
     * game translates each key's name.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(key >= 290 && key <= 314 ? "F" + (key - 289) : key >= 320 && key <= 329 ? "Keypad " + (key - 320) : String.valueOf((char) key)); }
}
