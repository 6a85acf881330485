// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;

public final class EntityTypes {
    public static final EntityType<Monster> ZOMBIE = monster("zombie", .6f, 1.95f), SKELETON = monster("skeleton", .6f, 1.99f), HUSK = monster("husk", .6f, 1.95f),
            STRAY = monster("stray", .6f, 1.99f), SPIDER = monster("spider", 1.4f, .9f), CAVE_SPIDER = monster("cave_spider", .7f, .5f),
            DROWNED = monster("drowned", .6f, 1.95f), PILLAGER = monster("pillager", .6f, 1.95f), VINDICATOR = monster("vindicator", .6f, 1.95f),
            BOGGED = monster("bogged", .6f, 1.99f), CREEPER = monster("creeper", .6f, 1.7f), WITCH = monster("witch", .6f, 1.95f),
            ENDERMAN = monster("enderman", .6f, 2.9f), WITHER_SKELETON = monster("wither_skeleton", .7f, 2.4f), SILVERFISH = monster("silverfish", .4f, .3f),
            ENDERMITE = monster("endermite", .4f, .3f), RAVAGER = monster("ravager", 1.95f, 2.2f);
    public static final EntityType<Warden> WARDEN = new EntityType<>("minecraft:warden", MobCategory.MONSTER, .9f, 2.9f, Warden::new);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("minecraft:item_display", MobCategory.MISC, 0, 0, Display.ItemDisplay::new);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("minecraft:block_display", MobCategory.MISC, 0, 0, Display.BlockDisplay::new);
    /**
     * Creating a player throws here, while in Minecraft create on the player type gives null.
     */
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("minecraft:player", MobCategory.MISC, .6f, 1.8f, (t, l) -> { throw new IllegalStateException("players join, they are not summoned"); });

    /**
     * Every monster listed here is a plain Monster, not its own class such as Zombie, so checks
     * against those classes cannot match.
     */
    private static EntityType<Monster> monster(String id, float w, float h) { return new EntityType<>("minecraft:" + id, MobCategory.MONSTER, w, h, Monster::new); }
}
