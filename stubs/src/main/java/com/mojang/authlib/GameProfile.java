// Stand-in for the host (authlib), not the real library: written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() { return name; }
}
