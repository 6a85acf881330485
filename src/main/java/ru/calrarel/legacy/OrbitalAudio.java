/*
 * Gives a fusion scene whose mask is 255 a longer view range for its item_display summons, and
 * plays a fixed set of cues as orbital variants to every nearby player. Both methods leave every
 * other scene or cue unchanged.
 */
package ru.calrarel.legacy;

import java.util.Set;

public final class OrbitalAudio {
    /**
     * Cue ids handled here; play adds the prefix, so "fusion92_hit" plays
     * calrarel_legacy:orbital910_fusion92_hit.
     */
    private static final Set<String> CUES = Set.of(
            "fusion92_charge", "fusion92_space", "fusion92_charge2",
            "fusion92_release", "fusion92_hit", "fusion92_after",
            "fusion92_collapse", "niks78_slash", "ivan66_quarantine");

    /**
     * Only full-mask item_display summons get view_range:8f, which is inserted before
     * shadow_radius.
     */
    public static String visibility(String summon, FusionEngine.Scene s) {
        // If the summon text lacks shadow_radius:0f, replace leaves it unchanged.
        return s.mask == 255 && summon.startsWith("summon minecraft:item_display ")
                ? summon.replace("shadow_radius:0f", "view_range:8f,shadow_radius:0f") : summon;
    }

    /**
     * Returns false when the cue is not handled here, so the caller can play it another way.
     */
    public static boolean play(FusionEngine.Scene s, String id, Object anchor, double volume) throws Exception {
        if (s.mask != 255 || !CUES.contains(id)) return false;
        // Every player within 96 blocks hears it at pitch 1, with volume floored at 0.85 and a
        // minimum volume of 0.85.
        IvanUltimate.cmd(s.fx, "playsound calrarel_legacy:orbital910_" + id
                + " master @a[distance=..96] " + IvanUltimate.pos(anchor)
                + " " + Math.max(0.85, volume) + " 1 0.85");
        return true;
    }
}
