// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike { Item asItem(); }
