/*
 * Adds a burst of effects for each of eight fusion slots on top of FusionEngine's scene. module
 * runs only in phase 1 and switches on the slot index, placing that slot's models through
 * FusionEngine.model and one sound through FusionEngine.soundAt. at resolves a point over the slot
 * at a given height, and every placement asks for its own height.
 */
package ru.calrarel.legacy;

public final class FusionExtra {
    /**
     * Always passes false for the engine's boolean flag.
     */
    static void model(FusionEngine.Scene scene, String key, Object p, double dx, double dy, double dz, int t)
            throws Exception { FusionEngine.model(scene, key, p, dx, dy, dz, false, t); }

    /**
     * Asks FusionEngine.node for slot i, passing 8 plus the scene's hero count and the height up.
     */
    static Object at(FusionEngine.Scene scene, int i, double up) throws Exception {
        return FusionEngine.node(scene, i, 8 + scene.heroes.length, up);
    }

    /**
     * Only phase == 1 does anything. Case i follows FusionPlan.IDS order, and any other i does
     * nothing. An exception logs and skips the rest of that case.
     */
    public static void module(FusionEngine.Scene s, int i, int phase) {
        // Calls for any other phase return at once without touching the scene.
        if (phase != 1) return;
        try {
            // p, 2 blocks up, is used only as the sound position. Models take their own heights.
            Object p = at(s, i, 2.0);
            // Every model in this module lasts t = 28.
            int t = 28;
            // Indexes outside 0..7 match no case and place nothing.
            switch (i) {
                case 0 -> { // Красный Барон: разрез и печать замедления
                    // The three numbers after the point go to FusionEngine.model unchanged, and
                    // the last argument is the shared t.
                    model(s, "niks78_cut", p, 8, 1.2, 8, t);
                    model(s, "niks92_slow_sigil", at(s, i, .2), 7, .4, 7, t);
                    FusionEngine.soundAt(s, "niks92_slash", p, 1.0);
                }
                case 1 -> { // Вир: вертикальный разрыв
                    // The same vertical-point pattern repeats in later cases: floor pieces sit at
                    // height .2 and taller pieces are anchored higher.
                    model(s, "vir80_jet", at(s, i, 5), 2.5, 10, 2.5, t);
                    model(s, "vir80_ring", at(s, i, .2), 8, .4, 8, t);
                    FusionEngine.soundAt(s, "vir81_rift", p, 1.0);
                }
                case 2 -> { // Эрнест: крылья, нимб и колокол вердикта
                    // Both wing models share one height and size and differ only in their keys.
                    model(s, "angel61_wingl", at(s, i, 5), 4, 5, 4, t);
                    model(s, "angel61_wingr", at(s, i, 5), 4, 5, 4, t);
                    model(s, "angel61_halo", at(s, i, 8), 4, 1, 4, t);
                    FusionEngine.soundAt(s, "ernest_verdict_bell", p, 1.0);
                }
                case 3 -> { // Иван: целебный круг, заражение и звон стекла
                    model(s, "ivan67_heal_floor90", at(s, i, .2), 9, .5, 9, t);
                    model(s, "ivan67_infected", at(s, i, 3), 4, 5, 4, t);
                    FusionEngine.soundAt(s, "ivan66_glass", p, 1.0);
                }
                case 4 -> { // Азраил: крылья и метка
                    model(s, "azrail70_wings", at(s, i, 5), 6, 5, 6, t);
                    model(s, "azrail70_mark", at(s, i, .2), 7, .5, 7, t);
                    // This is the only case that plays its sound at volume 0.9; all the others use
                    // 1.0.
                    FusionEngine.soundAt(s, "ernest78_swish", p, 0.9);
                }
                case 5 -> { // Уриель: демонический разлом, глиф и связь
                    model(s, "demon85_rift", at(s, i, 3), 5, 7, 5, t);
                    model(s, "glyph84_uriel", at(s, i, .2), 8, .5, 8, t);
                    // Case 5 is the only one to place three models anchored at three different
                    // heights.
                    model(s, "demon85_link", at(s, i, 2), 4, 5, 4, t);
                    FusionEngine.soundAt(s, "fusion92_space", p, 1.0);
                }
                case 6 -> { // Бард: глиф и печать с резонансом
                    model(s, "glyph84_bard", at(s, i, .2), 8, .5, 8, t);
                    model(s, "sigil84_bard", at(s, i, 4), 6, 5, 6, t);
                    FusionEngine.soundAt(s, "bard84_resonance", p, 1.0);
                }
                case 7 -> { // Мира: глиф, печать и звук топи
                    model(s, "glyph84_mira", at(s, i, .2), 8, .5, 8, t);
                    model(s, "sigil84_mira", at(s, i, 4), 6, 5, 6, t);
                    FusionEngine.soundAt(s, "mira84_swamp", p, 1.0);
                }
            }
        } catch (Exception e) { System.err.println("[CALRAREL fusion extra] " + e); }
    }
}
