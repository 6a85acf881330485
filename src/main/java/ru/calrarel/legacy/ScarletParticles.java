/*
 * Turns named particle effects into red dust particles shown to players within 64 blocks, issued
 * through IvanUltimate's command helper.
 */
package ru.calrarel.legacy;

import java.util.Locale;

final class ScarletParticles {
    // Smoke-like effects get a darker red dust colour.
    static void emit(IvanUltimate.Cast cast, String effect, Object location, double dx, double dy, double dz, int count) throws Exception {
        String pos = IvanUltimate.pos(location);
        String color = effect.toLowerCase(Locale.ROOT).contains("smoke") ? "[0.28,0.012,0.019]" : "[1.0,0.017,0.035]";
        // The spread goes into the particle delta, with a fixed speed of 0.03.
        IvanUltimate.cmd(cast, IvanUltimate.fmt(
            "particle minecraft:dust{color:%s,scale:1.1} %s %.3f %.3f %.3f 0.03 %d force @a[distance=..64]",
            color, pos, dx, dy, dz, count));
    }

    static void skill(NiksSkillFx.Scene scene, String effect, Object location, int count, double radius) throws Exception {
        // The radius is used as the spread on all three axes.
        emit(scene.c, effect, location, radius, radius, radius, count);
    }

    static void three(ThreeUltimates.Scene scene, String effect, Object location, int count, double radius) throws Exception {
        // Only a hero named niks, in any letter case, gets red dust. Other heroes keep the effect
        // as named.
        if ("niks".equalsIgnoreCase(scene.hero)) emit(scene.fx, effect, location, radius, radius, radius, count);
        else IvanUltimate.particle(scene.fx, effect, location, radius, radius, radius, count);
    }
}
