/*
 * Builds a ritual setup: an admin game with the heart in the middle and eight hero altars around
 * it, then a use of the heart.
 */
package ru.calrarel.legacy;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;

/** Test helper: the heritage heart at 20 64 20 and the eight hero altars around it, registered by the admin. */
final class Altars {
    /** x and z of each hero's altar, in HeritageRitual.HEROES order. */
    static final int[][] PADS = {{26, 20}, {24, 24}, {20, 26}, {16, 24}, {14, 20}, {16, 16}, {20, 14}, {24, 16}};

    static Game place(String admin) {
        Game game = Play.start(admin, 4);
        game.line("/setblock 20 64 20 calrarel_legacy:heritage_heart");
        // PADS[i] and HeritageRitual.HEROES[i] must stay in the same order.
        for (int i = 0; i < 8; i++) game.line("/setblock " + PADS[i][0] + " 64 " + PADS[i][1] + " calrarel_legacy:heritage_" + HeritageRitual.HEROES[i]);
        // One tick runs before the heart is used.
        game.tick();
        game.line("use 20 64 20");
        return game;
    }

    /** A player joins standing on the altar of hero i. */
    static ServerPlayer join(Game game, String name, int i) {
        // The .5 centres the player on the altar block, and y 65 stands on top of a block at 64.
        return game.server.join(name, 0, PADS[i][0] + .5, 65, PADS[i][1] + .5);
    }

    static String dim(ServerPlayer p) { return p.level().dimension().identifier().toString(); }
}
