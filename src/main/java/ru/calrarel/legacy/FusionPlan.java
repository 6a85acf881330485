/*
 * Encodes a group of the eight heroes as an 8-bit mask, where bit i stands for index i in the
 * parallel IDS, NAMES, COLORS, PARTICLES, SFX and ROOT arrays. From the mask it derives a title,
 * timings, a radius, damage and the hero pairs inside it. The full mask 255 takes fixed values
 * throughout, and other masks scale with their bit count.
 */
package ru.calrarel.legacy;

import java.util.StringJoiner;
import java.util.stream.IntStream;

public final class FusionPlan {
    public static final String[] IDS = {"niks","vir","ernest","ivan","azrail","uriel","bard","mira"};
    public static final String[] NAMES = {"Красный Барон","Вир","Эрнест","Иван","Азраил","Уриель","Бард","Мира"};
    public static final String[] COLORS = {"#5ef0dc","#b166ff","#ffd67b","#4eea8a","#ff405a","#eb55de","#b568ff","#a5ee63"};
    public static final String[] PARTICLES = {"soul_fire_flame","reverse_portal","end_rod","happy_villager","flame","witch","dragon_breath","spore_blossom_air"};
    public static final String[] SFX = {"rift","vir_open","ernest_land","ivan66_glass","azrail70_impact","vir_open","charge","ivan66_quarantine"};
    public static final String[] ROOT = {"Бездны","Разлома","Небес","Карантина","Клинков","Демониума","Миров","Топи"};

    /**
     * An unknown id gives 0, which leaves a mask unchanged when OR-ed in.
     */
    public static int bit(String id) { for (int i=0;i<8;i++) if (IDS[i].equals(id)) return 1 << i; return 0; }
    /**
     * A group needs at least two heroes, so mask 4 fails and mask 5 passes.
     */
    public static boolean valid(int m) { return m > 0 && m < 256 && Integer.bitCount(m) >= 2; }
    public static int[] members(int m) { return IntStream.range(0,8).filter(i -> (m & (1<<i)) != 0).toArray(); }
    /**
     * Masks 3, 36 and 18 are niks+vir, ernest+uriel and vir+azrail. Any other mask joins its ROOT
     * words in index order, so mask 6 gives "Резонанс: Разлома · Небес".
     */
    public static String title(int m) {
        if (m == 255) return "ОРБИТАЛЬНОЕ ОБНУЛЕНИЕ";
        if (m == 3) return "Коллапс Бездны";
        if (m == 36) return "Суд Рая и Ада";
        if (m == 18) return "Арсенал Бесконечности";
        StringJoiner j = new StringJoiner(" · ");
        for (int i : members(m)) j.add(ROOT[i]);
        return "Резонанс: " + j;
    }
    /**
     * For mask 3 (two bits) these give duration 224, hit 156, radius 24 and damage 120.
     */
    public static int duration(int m) { return m == 255 ? 560 : 200 + Integer.bitCount(m) * 12; }
    public static int hit(int m) { return m == 255 ? 390 : duration(m) - 68; }
    public static double radius(int m) { return m == 255 ? 50 : 18 + Integer.bitCount(m) * 3; }
    public static float damage(int m) { return m == 255 ? 500f : 60f + Integer.bitCount(m) * 30f; }
    // Index 0..27 of an unordered pair of the 8 heroes, ordered (0,1),(0,2),...,(0,7),(1,2),...,(6,7)
    public static int pairIndex(int a, int b) {
        if (a > b) { int t=a; a=b; b=t; }
        // Both indices should be distinct and within 0..7. As worked cases, (1,2) gives 7 - 0 + 2
        // - 1 - 1 = 7, and (6,7) gives 42 - 15 + 7 - 6 - 1 = 27.
        return a * 7 - (a * (a - 1) / 2) + b - a - 1;
    }
    /**
     * Reverses pairIndex by searching every pair in order, and throws for any p outside 0..27.
     */
    public static int[] pair(int p) {
        for (int a=0;a<8;a++) for (int b=a+1;b<8;b++) if (pairIndex(a,b)==p) return new int[]{a,b};
        throw new IllegalArgumentException();
    }
    /**
     * Mask 7 gives [0, 1, 7] for the pairs (0,1), (0,2) and (1,2). A mask with fewer than two bits
     * gives an empty array.
     */
    public static int[] pairs(int mask) {
        return IntStream.range(0,28).filter(p -> { int[] q=pair(p); return (mask & (1<<q[0])) != 0 && (mask & (1<<q[1])) != 0; }).toArray();
    }
}
