// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    public Identifier postEffectId; public boolean effectActive; private final Camera camera = new Camera();
    public Camera mainCamera() { return camera; }
}
