// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.api;

public interface ClientModInitializer { void onInitializeClient(); }
