/*
 * Holds fixed data for eight heroes keyed by one shared index: the position of an id in IDS picks
 * that hero's four ability names, four cooldowns, one particle key and one sound key. Every lookup
 * goes through hero.
 */
package ru.calrarel.legacy;

/** Восемь наследий, 32 отдельные способности. */
public final class SkillCatalog {
    public static final String[] IDS={"niks","vir","ernest","ivan","azrail","uriel","bard","mira"};
    public static final String[][] NAMES={
    {"Эхо Глубины","Скалковые шипы","Разрыв Тишины","Печать Бездны"},
    {"Молния Иллирия","Покров Тьмы","Пространственный импульс","Мифриловый сосуд"},
    {"Косой удар","Шаг тени","Божье предупреждение","Кровь Чёрных Роз"},
    {"Антидот","Карантин","Сыворотка","Аномальный реагент"},
    {"Печать Врат","Крылья хранителя","Косация","Последняя милость"},
    {"Печать Кхемии","Осколок трансмутации","Демонические путы","Триединый обет"},
    {"Корни летописи","Эхо Энда","Песнь исцеления","Память глубин"},
    {"Тина","Прыжок духа","Болотное святилище","Зов хранителя"}};
    /**
     * CD[h][s] is the cooldown for NAMES[h][s]. The static block overwrites rows 0 and 5, so those
     * rows end as 5,25,30,35 and 15,15,12,12.
     */
    public static final int[][] CD={{5,28,35,40},{12,24,18,30},{10,12,18,28},{18,20,24,16},{24,18,14,34},{16,12,20,30},{18,12,24,24},{14,12,26,28}};
    public static final String[] PARTICLES={"soul_fire_flame","reverse_portal","end_rod","happy_villager","enchant","dragon_breath","end_rod","spore_blossom_air"};
    public static final String[] SOUNDS={"niks92_slow","vir81_rift","ernest78_swish","ivan66_glass","ernest_choir","fusion92_space","bard84_resonance","mira84_swamp"};
    static { NAMES[0][0]="Шаг Бездны"; CD[0][0]=5; NAMES[0][1]="Падение Глубин"; CD[0][1]=25; NAMES[0][2]="Рёв Владыки"; CD[0][2]=30; NAMES[0][3]="Столпы Глубины"; CD[0][3]=35;
    NAMES[5][0]="Цепи Каэнри"; CD[5][0]=15;
    NAMES[5][0]="Цепи Каэнри"; CD[5][0]=15; NAMES[5][1]="Магмовый отпор (пассив)"; CD[5][1]=0; NAMES[5][2]="Кислотный выстрел (пассив)"; CD[5][2]=0; NAMES[5][3]="Ледяной рывок"; CD[5][3]=0;
    NAMES[5][0]="Цепи Каэнри"; NAMES[5][1]="Магмовый отпор (автоматически)"; NAMES[5][2]="Кислотный выстрел"; NAMES[5][3]="Ледяной рывок";
    NAMES[5][0]="Цепи Каэнри"; CD[5][0]=15; NAMES[5][1]="Магмовый отпор"; CD[5][1]=15; NAMES[5][2]="Кислотный выстрел"; CD[5][2]=12; NAMES[5][3]="Ледяной рывок"; CD[5][3]=12;
    }
    /**
     * Linear search returning the first matching index or -1; a null id yields -1 because it is
     * passed to equals, never called on.
     */
    public static int hero(String id){ for(int i=0;i<IDS.length;i++) if(IDS[i].equals(id)) return i; return -1; }
    public static boolean enabled(String id){ return hero(id)>=0; }
    /**
     * Unknown ids or slots outside 0..3 get a generic label, e.g. name("vir",1) gives NAMES[1][1],
     * name("vir",4) the fallback.
     */
    public static String name(String id,int slot){ int h=hero(id); return h>=0&&slot>=0&&slot<=3?NAMES[h][slot]:"Способность"; }
}
