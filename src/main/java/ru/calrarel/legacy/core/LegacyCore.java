/*
 * Holds fixed timing and balance rules as pure static helpers with no shared state. step turns an
 * absolute tick into a phase of one sequence, and the strike part of that sequence grows with the
 * target count. The height checks, the sorted return-offset list, the damage total, the resonance
 * factor and id for a hero set, and the difficulty table are independent lookups. Out-of-range
 * input is rejected with IllegalArgumentException rather than clamped.
 */
package ru.calrarel.legacy.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LegacyCore {
    private LegacyCore() {}
    public enum Hero { NIKS, VIR, URIEL, AZRAIL, BARD, MIRA, IVAN }
    public enum Phase { ASCEND, HOVER, DIVE, LIFT, PAUSE, STRIKE, FINISH, DONE }
    /**
     * One tick's place in the sequence. progress runs from 1/length up to 1 within ascend, dive
     * and lift, and is 1 elsewhere. target is the strike index or -1. event flags the first ascend
     * tick, the first lift tick, each strike start and the last finish tick.
     */
    public record Step(Phase phase, double progress, int target, boolean event) {}

    public static final int ASCEND = 8, HOVER = 10, DIVE = 7, LIFT = 6, PAUSE = 30;
    public static final int MAX_TARGETS = 15, INTERVAL = 4, FINISH_PAUSE = 10;
    public static final int RADIUS = 18, COOLDOWN_TICKS = 60;
    public static final int IMPACT_DAMAGE = 10, STRIKE_DAMAGE = 40, FINAL_DAMAGE = 30;

    // Maps an absolute tick to its phase, walking the phases in order and subtracting each one's length.
    public static Step step(int tick, int targets) {
        if (tick < 0 || targets < 0 || targets > MAX_TARGETS) throw new IllegalArgumentException();
        if (tick < ASCEND) return new Step(Phase.ASCEND, (tick + 1.0) / ASCEND, -1, tick == 0);
        tick -= ASCEND;
        if (tick < HOVER) return new Step(Phase.HOVER, 1, -1, false);
        tick -= HOVER;
        // Tick 20 leaves 2 after ascend and hover, which gives DIVE with progress 3/7.
        if (tick < DIVE) return new Step(Phase.DIVE, (tick + 1.0) / DIVE, -1, false);
        tick -= DIVE;
        if (tick < LIFT) return new Step(Phase.LIFT, (tick + 1.0) / LIFT, -1, tick == 0);
        tick -= LIFT;
        if (tick < PAUSE) return new Step(Phase.PAUSE, 1, -1, false);
        tick -= PAUSE;
        // The phases before strike total 61 ticks. With 3 targets, strike covers local ticks 0 to
        // 11, finish covers 12 to 21, and DONE starts at absolute tick 83. Local tick 8 gives
        // target 2 with an event, and 9 gives target 2 without one. With zero targets strike is
        // skipped.
        int strike = targets * INTERVAL;
        if (tick < strike) return new Step(Phase.STRIKE, 1, tick / INTERVAL, tick % INTERVAL == 0);
        tick -= strike;
        if (tick < FINISH_PAUSE) return new Step(Phase.FINISH, 1, -1, tick == FINISH_PAUSE - 1);
        return new Step(Phase.DONE, 1, -1, false);
    }

    public static boolean safeHeight(double floor, double y) { return Double.isFinite(floor) && Double.isFinite(y) && y >= floor; }
    /**
     * Accepts targets from half a block below the origin up to RADIUS above it, both inclusive.
     * NaN or infinite values fail in safeHeight.
     */
    public static boolean safeTargetHeight(double originY, double targetY) { return safeHeight(originY - .5, targetY) && targetY <= originY + RADIUS; }

    public static List<double[]> returnOffsets() {
        List<double[]> out = new ArrayList<>();
        // The disc x²+z²≤16 holds 49 columns, each with nine heights from 0 to 4 in half steps, so
        // the list has 441 offsets.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) if (x * x + z * z <= 16) for (int y = 0; y <= 8; y++) out.add(new double[]{x, y * .5, z});
        // List.sort is stable, so equal distances keep their generation order. The first offset is
        // always 0,0,0.
        out.sort(Comparator.comparingDouble(p -> p[0] * p[0] + p[1] * p[1] + p[2] * p[2]));
        return out;
    }

    public static int damage(int summons) {
        // Only 0 or 1 summon is accepted: 0 gives 10+30=40 and 1 gives 80.
        if (summons < 0 || summons > 1) throw new IllegalArgumentException();
        return IMPACT_DAMAGE + STRIKE_DAMAGE * summons + FINAL_DAMAGE;
    }

    public static double resonanceFactor(Set<Hero> heroes) {
        // Hero has seven constants, so a set holds at most seven and only an empty set reaches the
        // default and throws.
        return switch (heroes.size()) {
            case 1 -> 1.0;
            case 2 -> 1.5;
            case 3 -> 2.0;
            case 4 -> 2.5;
            case 5 -> 3.0;
            case 6 -> 4.0;
            case 7 -> 5.0;
            default -> throw new IllegalArgumentException();
        };
    }

    public static String resonanceId(Set<Hero> heroes) {
        if (heroes.size() < 2) throw new IllegalArgumentException();
        // Names follow enum declaration order, not set order, so {IVAN, NIKS} yields niks_ivan.
        return heroes.stream().sorted().map(hero -> hero.name().toLowerCase(Locale.ROOT)).reduce((a, b) -> a + "_" + b).orElseThrow();
    }

    public record Difficulty(int intensity, double hpMultiplier, boolean waves) {}
    /**
     * Levels 0 to 7 are valid, and waves is true from level 3 up.
     */
    public static Difficulty difficulty(int level) {
        return switch (level) {
            case 0 -> new Difficulty(1, 1, false);
            case 1 -> new Difficulty(5, 2.25, false);
            case 2 -> new Difficulty(10, 3, false);
            case 3 -> new Difficulty(20, 4, true);
            case 4 -> new Difficulty(25, 5, true);
            case 5 -> new Difficulty(30, 6, true);
            case 6 -> new Difficulty(35, 7, true);
            case 7 -> new Difficulty(40, 8, true);
            default -> throw new IllegalArgumentException();
        };
    }
}
