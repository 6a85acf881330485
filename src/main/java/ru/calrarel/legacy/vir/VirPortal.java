/*
 * Plays the rift sounds that lead each Vir rift opening by 12 ticks, reading the scene through
 * VirTesseract's reflection helpers instead of typed fields. The index into OPEN also picks the
 * azimuth, radius and height that VirTesseract.open uses to place a rift, so each sound comes from
 * the spot where its rift will appear.
 */
package ru.calrarel.legacy.vir;

public final class VirPortal {
    /**
     * Must stay aligned with the azimuth table; index i sets each rift's placement.
     */
    private static final int[] OPEN = {13, 35, 57, 90, 180, 270, 360};

    /**
     * Counts openings at or before t: t = 60 gives 3, t < 13 gives 0.
     */
    public static int count(int t) {
        int n = 0;
        for (int tick : OPEN) if (t >= tick) n++;
        return n;
    }

    public static void pre(Object commands, Object scene) {
        // Fields are read by name, so a missing field or a scene that is not a Vir.Scene throws;
        // the catch logs it and the rest of this tick's rifts are skipped.
        try {
            // Rift sounds play only before release.
            if (VirTesseract.integer(scene, "releaseTick") >= 0) return;
            int t = VirTesseract.integer(scene, "t");
            // With OPEN starting at 13, the first sound plays at t = 1.
            for (int i = 0; i < OPEN.length; i++) {
                // the rift sound plays 12 ticks before each opening
                if (t != OPEN[i] - 12) continue;
                // The first three rifts use a 9.5 radius at height 4.5; later ones use 12.5 at
                // 8.5.
                double azimuth = VirTesseract.number(scene, "facing") + Math.toRadians(new double[]{0D, 120D, 240D, 60D, 300D, 180D, 90D}[i]);
                double distance = i < 3 ? 9.5D : 12.5D;
                // The last rift sits just above the center rather than on the circle, with its own
                // louder sound.
                Object p = i == 6 ? VirTesseract.offset(scene, 0D, .14D, 0D) : VirTesseract.offset(scene, Math.cos(azimuth) * distance, i < 3 ? 4.5D : 8.5D, Math.sin(azimuth) * distance);
                String sound = i == 6 ? "vir81_rift_final" : "vir81_rift";
                // Heard by players within 96 blocks; the final rift plays at volume 3.0 and the
                // others at 2.3, with pitch 1 and minimum volume 0.25.
                VirTesseract.cmd(commands, scene, VirTesseract.fmt("execute positioned %s run playsound calrarel_legacy:%s master @a[distance=..96] ~ ~ ~ %.3f 1 0.25", VirTesseract.xyz(p), sound, i == 6 ? 3.0D : 2.3D));
            }
        } catch (Exception e) {
            VirTesseract.log(e);
        }
    }

    public static Object muteOld(Object commands, String sound, Object[] args) {
        return null;
    }
}
