// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

/**
 * Only two categories exist here, while Minecraft has more, such as CREATURE and AMBIENT.
 */
public enum MobCategory { MONSTER, MISC }
