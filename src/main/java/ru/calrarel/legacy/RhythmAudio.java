package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.List;

import ru.calrarel.legacy.ernest.Ernest;

/** Звуковые клипы ремиксов Нексуса и подмена звука взрыва в финале Эрнеста. */
public final class RhythmAudio {

    /** Добавляет клипы niks78_ и niks92_ к базовому списку и убирает пасхальный клип. */
    public static List<String> extend(List<String> base) {
        // Works on a copy, so the caller's list is left unchanged.
        ArrayList<String> out = new ArrayList<>(base);
        for (String phase : List.of("launch","charge","dive","impact","suspend","slash","finale"))
            out.add("niks78_" + phase);
        // Removes only the first occurrence and does nothing if the clip is absent.
        out.remove("niks_launch_easteregg076");
        out.add("niks92_launch");
        out.add("niks92_slow");
        out.add("niks92_release");
        out.add("niks92_return");
        out.add("niks92_dive");
        out.add("niks92_slash");
        out.add("niks92_teleport");
        out.add("niks92_finale");
        return out;
    }

    private static final ThreadLocal<Boolean> NIKS = ThreadLocal.withInitial(() -> false);

    /**
     * Передает клип в {@link Ernest#boostFinale}. Для niks92_finale на время вызова
     * включается подмена звука взрыва в {@link #blastCommand}.
     */
    public static void boost(Object scene, Object protagonist, String clip) {
        // The previous flag is restored in finally, so nested calls and exceptions leave the outer
        // state intact.
        boolean prev = NIKS.get();
        boolean quiet = "niks92_finale".equals(clip);
        NIKS.set(quiet);
        // niks92_finale is played as the plain finale clip, with the flag changing only the blast
        // sound.
        try { Ernest.boostFinale(scene, protagonist, quiet ? "finale" : clip); }
        finally { NIKS.set(prev); }
    }

    /**
     * Rewrites only while boost has the flag set on this thread. Both replacements are literal
     * substrings, so a command with different text passes through unchanged.
     */
    public static String blastCommand(String command) {
        return NIKS.get()
            ? command.replace("minecraft:entity.warden.sonic_boom", "calrarel_legacy:niks78_tail")
                .replace(" 4 0.65 0.35", " 1 1 0.15")
            : command;
    }
}
