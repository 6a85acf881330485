// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Every profile that has joined this server. */
public class ProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();
    public void add(GameProfile profile) { profiles.put(profile.id(), profile); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profiles.get(id)); }
}
