/*
 * Maps the NIKS hero's cast timeline to a per-stage post-effect chain name. It picks a screen or
 * world scene and a quality level, and logs each new chain once.
 */
package ru.calrarel.legacy.client;

public final class NiksCinema {
    /**
     * The last chain name, so a log line is written only when it changes.
     */
    private static String lastLogged = "";

    /**
     * Stage boundaries in local ticks: 19, 55, 63, 119, 129 and 153.
     */
    static int stage(int age, int cast, int dots) {
        if (cast < 0) return 0;
        // local is 1 on the cast tick; for example, age 100 with cast 50 gives 51, which is stage
        // 1.
        int local = age - cast + 1;
        if (local < 19) return 0;
        if (local < 55) return 1;
        if (local < 63) return 2;
        if (local < 119) return 3;
        if (local < 129) return 4;
        if (local < 153) return 5;
        return 6;
    }

    public static String choose(String old, String hero, String setting, int age, int cast, int dots) {
        // Other heroes and the "off" setting keep the incoming chain unchanged and skip logging.
        if (!"NIKS".equals(hero) || "off".equals(setting)) return old;
        int current = stage(age, cast, dots);
        // Unknown settings fall back to "high". For example, stage 3 gives
        // "niks029_screen_high_3".
        String scene = old.startsWith("cinema028_world_fx") ? "world" : "screen";
        String quality = "low".equals(setting) ? "low" : "ultra".equals(setting) ? "ultra" : "high";
        String value = "niks029_" + scene + "_" + quality + "_" + current;
        if (!value.equals(lastLogged)) {
            System.out.println("[CALRAREL Niks029] phase=" + current
                + " tick=" + (age - cast + 1) + " chain=" + value);
            lastLogged = value;
        }
        return value;
    }
}
