/*
 * Filters and remaps Vir sound requests before passing them to VirTesseract.invoke as a "sound"
 * call.
 */
package ru.calrarel.legacy.vir;

public final class VirAudio {
    public static void sound(Object commands, Object scene, String sound, double volume, double pitch) throws Exception {
        // Charge, finale and direct sonic boom requests are dropped; only discharge produces a
        // sonic boom, with fixed volume and pitch.
        if (sound.equals("calrarel_legacy:vir_charge") || sound.equals("calrarel_legacy:vir_finale") || sound.equals("minecraft:entity.warden.sonic_boom")) return;
        // For example, a discharge request at any volume plays the sonic boom at volume 2.1 and
        // pitch 1.05.
        if (sound.equals("calrarel_legacy:vir_discharge")) { sound = "minecraft:entity.warden.sonic_boom"; volume = 2.1D; pitch = 1.05D; }
        VirTesseract.invoke(commands, "sound", scene, sound, volume, pitch);
    }
}
