// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
}
