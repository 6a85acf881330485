/*
 * Stages the final burst of a Vir scene. prepare, called with the scene's ticks, plays a sound 28
 * ticks after release and spawns two shrinking layers at tick 30. hit with index 1 spawns beams, a
 * core, rings, eight lightning jets and particles. Every effect is emitted through VirTesseract,
 * and any exception is logged, never propagated. layer and t build the start and end display
 * transformations from scale and spin.
 */
package ru.calrarel.legacy.vir;

public final class VirFinal {
    /**
     * Roll is about Y as quaternion (0, sin r/2, 0, cos r/2); roll π/4 gives about (0, 0.382683,
     * 0, 0.923880).
     */
    static String t(double x, double y, double z, double roll) {
        // For example, t(1, 2, 3, 0) gives left_rotation [0, 0, 0, 1] and scale [1, 2, 3].
        return VirTesseract.fmt("{translation:[0f,0f,0f],left_rotation:[0f,%.6ff,0f,%.6ff],scale:[%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f]}", Math.sin(roll / 2D), Math.cos(roll / 2D), x, y, z);
    }

    /**
     * Start scale (r1, h1, r2) and end scale (r3, h2, r4) share one spin.
     */
    static void layer(Object commands, Object scene, Object pos, String display, double r1, double h1, double r2, double r3, double h2, double r4, double spin, int life) throws Exception {
        // Start and end use the same spin, so a layer only changes scale over its life.
        VirTesseract.transientFx(commands, scene, pos, display, t(r1, h1, r2, spin), t(r3, h2, r4, spin), true, life);
    }

    public static void prepare(Object commands, Object scene) {
        try {
            int release = VirTesseract.integer(scene, "releaseTick");
            // A negative releaseTick means not yet released, so nothing runs.
            if (release < 0) return;
            // The tick is counted from release. Exact equality makes the sound fire only at 28 and
            // the layers only at 30.
            int tick = VirTesseract.integer(scene, "t") - release;
            if (tick == 28) {
                // Plays at 1 block above the scene for players within 96 blocks, with volume 2.5,
                // pitch 1 and minimum volume 0.3.
                VirTesseract.cmd(commands, scene, VirTesseract.fmt("execute positioned %s run playsound calrarel_legacy:vir82_final master @a[distance=..96] ~ ~ ~ 2.5 1 0.3", VirTesseract.xyz(VirTesseract.offset(scene, 0D, 1D, 0D))));
            }
            if (tick != 30) return;
            // The core shrinks from 10 to 2, and the flat ring shrinks in radius from 32 to 6,
            // both over 7 ticks.
            layer(commands, scene, VirTesseract.offset(scene, 0D, 3D, 0D), "vir80_core", 10D, 10D, 10D, 2D, 2D, 2D, 0D, 7);
            layer(commands, scene, VirTesseract.offset(scene, 0D, .4D, 0D), "vir80_ring", 32D, 1D, 32D, 6D, 1D, 6D, 0D, 7);
        } catch (Exception e) {
            VirTesseract.log(e);
        }
    }

    public static void hit(Object commands, Object scene, int index) {
        // Only index 1 produces the burst.
        if (index != 1) return;
        try {
            Object center = VirTesseract.offset(scene, 0D, 3D, 0D);
            Object sky = VirTesseract.offset(scene, 0D, 25D, 0D);
            // The beams are centred 25 blocks up, stay 50 tall and widen, from 8 to 22 here and
            // from 6 to 17 in the next.
            layer(commands, scene, sky, "vir80_beam", 8D, 50D, 8D, 22D, 50D, 22D, 0D, 25);
            // This beam is turned π/4 from the first, and the white layer at π/8 sits between
            // them.
            layer(commands, scene, sky, "vir80_beam", 6D, 50D, 6D, 17D, 50D, 17D, 0.7853981633974483D, 25);
            layer(commands, scene, sky, "vir80_white", 2.8D, 50D, 2.8D, 6D, 50D, 6D, 0.39269908169872414D, 17);
            // The core grows from 5 to 19, and the two rings widen from 4 to 68 and from 2 to 48,
            // at different heights and spins.
            layer(commands, scene, center, "vir80_core", 5D, 5D, 5D, 19D, 19D, 19D, 0D, 18);
            layer(commands, scene, VirTesseract.offset(scene, 0D, .43D, 0D), "vir80_ring", 4D, 1D, 4D, 68D, 1D, 68D, 0D, 20);
            layer(commands, scene, VirTesseract.offset(scene, 0D, .65D, 0D), "vir80_ring", 2D, 1D, 2D, 48D, 1D, 48D, 0.39269908169872414D, 15);
            // Eight jets at 45° steps. Even jets are steep and short (slope 1.3, length 23), odd
            // jets flat and long (0.38, 30).
            for (int i = 0; i < 8; i++) {
                double yaw = i * Math.PI / 4D;
                // For example, i = 1 gives yaw π/4 and dx = dz ≈ 0.707, with slope 0.38, n ≈ 1.070
                // and length 30.
                double dx = Math.cos(yaw), dz = Math.sin(yaw);
                double slope = i % 2 == 0 ? 1.3D : .38D;
                double length = i % 2 == 0 ? 23D : 30D;
                // (dx, dz) is already unit, so n = √(1 + slope²). For slope 1.3, n ≈ 1.640 and ny
                // ≈ 0.793.
                double n = Math.sqrt(1D + slope * slope), nx = dx / n, ny = slope / n, nz = dz / n;
                // The centre is half a length along the direction from 2 blocks up, so each jet
                // starts at that point.
                VirTesseract.transientFx(commands, scene, VirTesseract.offset(scene, nx * length / 2D, 2D + ny * length / 2D, nz * length / 2D), "vir80_jet", VirTesseract.lightning(nx, ny, nz, 1.3D, length), VirTesseract.lightning(nx, ny, nz, 4.2D, length), true, 18);
            }
            // The particles are a single flash at the core, 85 reverse_portal with spread 2.2, and
            // 60 electric_spark 7 blocks up with spread 2.
            VirTesseract.particle(commands, scene, "flash", center, 1, 0D);
            VirTesseract.particle(commands, scene, "reverse_portal", center, 85, 2.2D);
            VirTesseract.particle(commands, scene, "electric_spark", VirTesseract.offset(scene, 0D, 7D, 0D), 60, 2D);
        } catch (Exception e) {
            VirTesseract.log(e);
        }
    }
}
