// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public record PlayerInfo(GameProfile profile) { public GameProfile getProfile() { return profile; } }
