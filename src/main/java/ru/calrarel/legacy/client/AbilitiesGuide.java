/*
 * Adds a hero abilities reference to an existing menu screen. menuInit builds the menu's usual
 * widgets through AltarMenu99.init and adds a button that opens the guide. show stores a View for
 * that menu in the weak map open, so any later menuInit call on the same menu redraws the guide
 * instead. draw clears the menu and lays out a vertical column of buttons from the SKILLS table
 * for the View's hero and skill. Button actions change the View and redraw. All widget work goes
 * through private static helpers of PartyMenu called by reflection, and back removes the map entry
 * and restores the menu.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hero abilities guide, drawn as a column of buttons on an existing menu screen.
 */
public final class AbilitiesGuide {
    /**
     * IDS, HEROES and SKILLS are parallel by index: index() turns the hero id from currentHero
     * into a position, which selects both the display name and the skill row.
     */
    private static final String[] IDS = {
        "niks", "vir", "ernest", "ivan", "azrail", "uriel", "bard", "mira"
    };

    /**
     * Display names in the same order as IDS; the header button cycles through them modulo
     * HEROES.length.
     */
    private static final String[] HEROES = {
        "Красный Барон", "Вир", "Эрнест", "Иван Князев",
        "Азраиль", "Уриель Расса", "Бард Песков", "Мира"
    };

    /**
     * Every row holds exactly five entries; draw numbers indices 0 to 3 as 1 to 4 and labels index
     * 4 as the ultimate.
     */
    private static final Skill[][] SKILLS = {
        {
            new Skill("Разрез Бездны", "Пробивающий скалковый разрез перед Никсом.", "Урон по передней линии"),
            new Skill("Шаг Бездны", "Короткий телепорт в направлении взгляда.", "Дальность 15 блоков; КД 5 с"),
            new Skill("Эхо Вардена", "Звуковая волна Глубины отталкивает врагов.", "Атака по области"),
            new Skill("Сердце скалка", "Скалковая защита и ответные шипы.", "Защитная способность"),
            new Skill("Алый резонанс", "Никс поднимает врагов, проводит воздушное комбо и обрушивает их вниз.", "Ультимейт: 30 сердец общего базового урона")
        },
        {
            new Skill("Молния Иллирия", "Молниеносная атака магической энергией.", "Активный навык"),
            new Skill("Покров Тьмы", "Вир скрывает пространство покровом тьмы.", "Контроль поля боя"),
            new Skill("Пространственный импульс", "Всплеск энергии изменяет положение врагов.", "Контроль расстояния"),
            new Skill("Мифриловый сосуд", "Вир использует накопленную силу артефакта.", "Усиление"),
            new Skill("Молния Поглощённого Бога", "Чем дольше каст, тем больше порталов и сильнее финальный удар.", "Ультимейт: усиливается временем подготовки")
        },
        {
            new Skill("Косой удар", "Эрнест атакует цель косой.", "Активный навык"),
            new Skill("Шаг тени", "Быстрое перемещение сквозь тень.", "Мобильность"),
            new Skill("Божье предупреждение", "Предупреждающий знак перед атакой.", "Контроль"),
            new Skill("Кровь Чёрных Роз", "Кровавый эффект наследия Эрнеста.", "Активный навык"),
            new Skill("Ультимейт Эрнеста", "Захватывает живую цель по взгляду; выход во время прокаста не спасает цель.", "Захват до 18 блоков; звуки тише на 20 дБ")
        },
        {
            new Skill("Антидот", "Использование лечебного состава.", "Поддержка"),
            new Skill("Карантин", "Ограничение опасной зоны.", "Контроль"),
            new Skill("Сыворотка", "Экспериментальное усиление с помощью сыворотки.", "Активный навык"),
            new Skill("Аномальный реагент", "Применение нестабильного химического состава.", "Активный навык"),
            new Skill("Ультимейт Ивана", "Кульминация алхимических исследований и аномальных реагентов.", "Ультимейт")
        },
        {
            new Skill("Печать Врат", "Создание мистической печати для контроля зоны.", "Активный навык"),
            new Skill("Крылья хранителя", "Мобильность и защита крыльями хранителя.", "Мобильность"),
            new Skill("Косация", "Удар косой Азраиля.", "Боевой навык"),
            new Skill("Последняя милость", "Последняя воля хранителя.", "Активный навык"),
            new Skill("Ультимейт Азраиля", "Мощное проявление силы хранителя и косы.", "Ультимейт")
        },
        {
            new Skill("Печать Кхемии", "Накладывает алхимическую печать Каэнрии.", "Активный навык"),
            new Skill("Осколок трансмутации", "Применяет осколок преобразованной энергии.", "Активный навык"),
            new Skill("Демонические путы", "Сковывает противников силами Легиона.", "Контроль"),
            new Skill("Триединый обет", "Направляет силу Катенаха, Гульфагора и Вителаса.", "Усиление Легиона"),
            new Skill("Огненная Печать Легиона", "Три демона образуют печать; после взрыва Уриель получает Венец Трёх Пламеней.", "Ульта: каст 2 с; R15; 10 сердец; КД 90 с; венец 12 с")
        },
        {
            new Skill("Корни летописи", "Сила древних воспоминаний прорастает из земли.", "Контроль"),
            new Skill("Эхо Энда", "Разломы и энергия Энда поражают противников.", "Магия Энда"),
            new Skill("Песнь исцеления", "Песнь поддерживает союзников.", "Поддержка"),
            new Skill("Память глубин", "Пробуждает силу воспоминаний между мирами.", "Активный навык"),
            new Skill("Летопись миров", "Фиолетовые разломы, драконье дыхание и финальный энергетический выброс.", "Ультимейт: эндерская магия")
        },
        {
            new Skill("Тина", "Болотная магия контролирует землю.", "Контроль"),
            new Skill("Прыжок духа", "Быстрое перемещение силой болотного духа.", "Мобильность"),
            new Skill("Болотное святилище", "Открывает защитное святилище Мира.", "Поддержка"),
            new Skill("Зов хранителя", "Призывает покровительство болотного хранителя.", "Поддержка"),
            new Skill("Ультимейт Миры", "Масштабное проявление силы Старейшины Болот.", "Ультимейт")
        },
    };

    static {
        // Static initializers run in textual order, so SKILLS is already filled here; this block
        // overwrites all five entries of row 5 ("uriel" in IDS) with the texts below.
        var chains = new Skill("Цепи Каэнри", "Руны Каэнрии поднимают из земли железные оковы и удерживают до 12 мобов в 7 блоках 3 секунды. Кровотечение: 3 сердца в секунду; Уриэль исцеляется на 3 сердца за каждый успешный тик.", "Навык 1 · радиус 7 · КД 15 сек");
        SKILLS[5][0] = new Skill(chains.name, chains.info, chains.meta);
        Skill magma = new Skill("Красный фордж — Магмовый отпор", "Пассивный заряд после ульты. При получении урона автоматически выпускает магмовую волну на 3 блока: 3 сердца, отбрасывание и поджог на 3 секунды.", "Пассив · один заряд на Венец");
        SKILLS[5][1] = new Skill(magma.name, magma.info, magma.meta);
        Skill acid = new Skill("Зелёный фордж — Кислотный выстрел", "Пассивный заряд после ульты. Следующая атака создаёт кислотный удар на 4 блока: +3 сердца и токсичная зона на 3 секунды.", "Пассив · один заряд на Венец");
        SKILLS[5][2] = new Skill(acid.name, acid.info, acid.meta);
        Skill iceDash = new Skill("Синий фордж — Ледяной рывок", "Клавиша навыка 4 или двойной Shift после ульты. Рывок до 10 блоков, 3 сердца по врагам на пути, Замедление III и Отравление I на 3 секунды. Даёт Скорость III на 5 секунд.", "Навык 4 · один заряд на Венец");
        SKILLS[5][3] = new Skill(iceDash.name, iceDash.info, iceDash.meta);
        Skill ultimate = new Skill("Огненная Печать Легиона", "Уриэль призывает три форджа по треугольнику. Огненный вихрь притягивает врагов с 25 блоков к печати радиусом 15 блоков. Через 2 секунды наносится удар на 10 сердец и выдаётся Венец Трёх Пламеней.", "Ульта · каст 2 сек · КД 90 сек · Венец 12 сек");
        SKILLS[5][4] = new Skill(ultimate.name, ultimate.info, ultimate.meta);
    }

    /**
     * Maps each menu to the View of the guide it is currently showing. Weak keys let a discarded
     * menu be collected together with its entry, and the synchronized wrapper serialises access
     * from different threads.
     */
    private static final Map<Object, View> open = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Object> syncButtons = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set by the first install call so that later calls skip registering the tick listener.
     */
    private static volatile boolean installed;
    /**
     * Cached PartyMenu class; party() fills it on first use.
     */
    private static Class<?> party;

    private AbilitiesGuide() {}

    /**
     * If the class cannot be found, the exception goes to the caller and party stays null, so the
     * next call tries again.
     */
    private static Class<?> party() throws Exception {
        if (party == null) party = Class.forName("ru.calrarel.legacy.client.PartyMenu");
        return party;
    }

    /**
     * Calls a static method, private or not, by name and exact parameter types, so t must match
     * the declaration, for example Object[].class for a varargs parameter. Anything the target
     * throws arrives wrapped in InvocationTargetException, and the public entry points catch it.
     */
    private static Object stat(Class<?> c, String n, Class<?>[] t, Object... a) throws Exception {
        var m = c.getDeclaredMethod(n, t);
        m.setAccessible(true);
        return m.invoke(null, a);
    }

    /** Invokes PartyMenu's private "call" helper on the given menu. */
    private static Object call(Object menu, String method, Object... args) throws Exception {
        // args travels as one element of the outer array, which fills PartyMenu.call's Object[]
        // parameter.
        return stat(party(), "call", new Class[]{Object.class, String.class, Object[].class}, menu, method, args);
    }

    /**
     * Callers cast the result to Number to read the menu's width and height.
     */
    private static Object field(Object menu, String name) throws Exception {
        return stat(party(), "field", new Class[]{Object.class, String.class}, menu, name);
    }

    private static void button(Object target, String label, int x, int y, int width, int height, Runnable action)
            throws Exception {
        stat(party(), "button", new Class[]{
            Object.class, String.class, int.class, int.class, int.class, int.class, Runnable.class
        }, target, label, x, y, width, height, action);
    }

    /**
     * Builds the menu's normal widgets; menuInit and back fall back to it.
     */
    private static void originalMenu(Object menu) throws Exception {
        stat(Class.forName("ru.calrarel.legacy.client.AltarMenu99"), "init", new Class[]{Object.class}, menu);
    }

    /** Redraws an open guide, or builds the original menu and adds a "Способности" button to it. */
    public static void menuInit(Object menu) {
        try {
            // A guide already open on this menu takes priority: it is redrawn and the original
            // widgets are not built.
            var current = open.get(menu);
            if (current != null) {
                draw(menu, current);
                return;
            }

            originalMenu(menu);
            // The button sits near the right edge at width minus 120, but no further left than 4.
            // For example, width 427 gives x 307, and width 100 gives x 4.
            button(menu, "Способности", Math.max(4, ((Number) field(menu, "width")).intValue() - 120), 5, 112, 20,
                    () -> show(menu, false));
        } catch (Throwable err) {
            warn("menuInit", err);
            try {
                originalMenu(menu);
            } catch (Throwable ignored) {}
        }
    }

    /** Sets up PartyMenu keys and registers a client tick listener once. */
    public static void install() {
        try {
            // keys runs on every install call; only the listener registration below is guarded by
            // installed.
            stat(party(), "keys", new Class[0]);
        } catch (Throwable err) {
            warn("keys", err);
        }
        if (installed) return;
        installed = true;

        try {
            // Fabric classes are resolved by name, so if they are absent the lookup throws into
            // the catch and the failure is only logged.
            var events = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents");
            var end = events.getField("END_CLIENT_TICK").get(null);
            var tickType = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents$EndTick");
            // The proxy implements EndTick. It answers hashCode, toString and equals by identity,
            // so the event can store and compare it like an ordinary listener. Every other call
            // with a non-null first argument passes that argument, the client, to tick.
            var tick = Proxy.newProxyInstance(tickType.getClassLoader(), new Class[]{tickType}, (proxy, m, a) -> {
                if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (m.getName().equals("toString")) return "CALRAREL Ability Guide Tick";
                if (m.getName().equals("equals")) return a != null && a.length == 1 && a[0] == proxy;
                if (a != null && a.length > 0 && a[0] != null) tick(a[0]);
                return null;
            });
            // Event.register(Object) is invoked reflectively on the END_CLIENT_TICK event
            // instance.
            Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(end, tick);
        } catch (Throwable err) {
            warn("register tick", err);
        }
    }

    private static void tick(Object client) {
    }

    private static boolean isSyncMenu(Object screen) {
        String n = screen.getClass().getName().toLowerCase(Locale.ROOT);
        return n.contains("calrarel")
                && !n.contains("legacy")
                && (n.contains("menu") || n.contains("screen") || n.contains("gui"));
    }

    private static Object lastWidget(Object screen) {
        try {
            Object kids = call(screen, "children");
            if (kids instanceof List<?> list && !list.isEmpty()) return list.get(list.size() - 1);
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean exists(Object screen, Object widget) {
        if (widget == screen) return true;
        try {
            Object kids = call(screen, "children");
            return kids instanceof List<?> list && list.contains(widget);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Reads the static field hero of UltimateHud and lower-cases its text. A missing class or
     * field, or a null value, yields "none", which index maps to -1 because it is not in IDS.
     */
    private static String currentHero() {
        try {
            Field f = Class.forName("ru.calrarel.legacy.client.UltimateHud").getDeclaredField("hero");
            f.setAccessible(true);
            Object value = f.get(null);
            return value == null ? "none" : value.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "none";
        }
    }

    /**
     * Linear search; an unknown id returns -1, which draw shows as "no hero assigned".
     */
    private static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }

    /**
     * A new View starts on the current hero's skill list. It is put into open before draw, so a
     * menu re-init that happens afterwards keeps showing the guide.
     */
    private static void show(Object menu, boolean sync) {
        View view = new View(sync);
        view.hero = index(currentHero());
        open.put(menu, view);
        draw(menu, view);
    }

    private static void draw(Object menu, View view) {
        try {
            // Each draw rebuilds the whole column from scratch, so every action just changes the
            // View and calls draw again.
            call(menu, "clearWidgets");
            int screenW = ((Number) field(menu, "width")).intValue();
            int screenH = ((Number) field(menu, "height")).intValue();
            int gap = 2;
            // Width is capped at 380 and keeps 6-unit margins. Height is (screenH - 20) / 11
            // clamped to 15..21. Example: a 427x240 screen gives w 380, h 20 and x 23.
            int w = Math.min(380, screenW - 12);
            int h = Math.max(15, Math.min(21, (screenH - 20) / 11));
            int x = Math.max(6, (screenW - w) / 2);
            int y = 7;

            // Buttons with empty actions act as plain text rows.
            button(menu, "◆  CALRAREL  /  СПОСОБНОСТИ", x, y, w, h, () -> {});
            y += h + gap;

            int hero = view.hero;
            // No hero resolved: the guide shows a notice and a button that jumps to hero 0 in list
            // mode.
            if (hero < 0) {
                button(menu, "Наследие пока не назначено", x, y, w, h, () -> {});
                y += h + gap;
                button(menu, "Список героев →", x, y, w, h, () -> {
                    view.hero = 0;
                    view.skill = -1;
                    draw(menu, view);
                });
                y += h + gap;
                // Bottom button pinned h + 6 above the screen's lower edge.
                button(menu, "Назад", x, screenH - h - 6, w, h, () -> back(menu, view));
                return;
            }

            // Clicking the header advances to the next hero and wraps around, so hero 7 goes to (7
            // + 1) % 8 = 0. It also resets skill so the new hero's list is shown.
            button(menu, "←  " + HEROES[hero] + "  →", x, y, w, h, () -> {
                view.hero = (view.hero + 1) % HEROES.length;
                view.skill = -1;
                draw(menu, view);
            });
            y += h + gap;

            // skill -1 is list mode; any other value is the index of the skill whose details are
            // shown.
            if (view.skill == -1) {
                button(menu, "4 приёма и ультимейт | справочник", x, y, w, h, () -> {});
                y += h + gap;
                for (int i = 0; i < SKILLS[hero].length; i++) {
                    Skill s = SKILLS[hero][i];
                    // Final copy of the loop index so each button's action captures its own skill
                    // index.
                    final int at = i;
                    String prefix = (i == 4 ? "★ УЛЬТА: " : (i + 1) + ". ");
                    button(menu, clip(prefix + s.name, w), x, y, w, h, () -> {
                        view.skill = at;
                        draw(menu, view);
                    });
                    y += h + gap;
                }
                button(menu, "Нажми на навык для описания", x, y, w, h, () -> {});
            } else {
                Skill s = SKILLS[hero][view.skill];
                button(menu, clip((view.skill == 4 ? "★ " : "") + s.name, w), x, y, w, h, () -> {});
                y += h + gap;
                // Wrap width in characters is (w - 16) / 6, but at least 22; for w 380 that gives
                // 60 characters.
                for (String line : split(s.info, Math.max(22, (w - 16) / 6))) {
                    button(menu, clip(line, w), x, y, w, h, () -> {});
                    y += h + gap;
                }
                for (String line : split(s.meta, Math.max(22, (w - 16) / 6))) {
                    button(menu, clip(line, w), x, y, w, h, () -> {});
                    y += h + gap;
                }
                // Placed 3 below the last text line, but never lower than screenH - 2h - 8. That
                // keeps a 2-unit gap above the bottom button, which starts at screenH - h - 6.
                button(menu, "← К навыкам", x, Math.min(y + 3, screenH - 2 * h - 8), w, h, () -> {
                    view.skill = -1;
                    draw(menu, view);
                });
            }
            // Shown in both list and detail mode.
            button(menu, "Назад в меню", x, screenH - h - 6, w, h, () -> back(menu, view));
        } catch (Throwable err) {
            // On failure the error is logged and the widgets added before the failure stay on
            // screen.
            warn("draw", err);
        }
    }

    private static String clip(String text, int width) {
        /* Keep labels inside the button: roughly 6 px per character. */
        int max = Math.max(12, ((width - 10) / 6));
        // Text longer than max keeps its first max - 1 characters plus an ellipsis, so the result
        // is exactly max characters. For example, width 380 gives max 61.
        return text.length() <= max ? text : text.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Greedy word wrap on runs of spaces. A word longer than width gets its own line unbroken, and
     * clip truncates it later. Empty text produces no lines.
     */
    private static List<String> split(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" +")) {
            // Starts a new line when adding a space and the word would exceed width. For example,
            // with width 22, a line of 18 plus a 4-letter word needs 23, so the word moves down.
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    private static int[] cooldowns(int hero) {
        try {
            var cd = Class.forName("ru.calrarel.legacy.SkillCatalog").getField("CD").get(null);
            return ((int[][]) cd)[hero];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The entry leaves open first, so the menuInit call below builds the original menu instead of
     * redrawing the guide.
     */
    private static void back(Object menu, View view) {
        open.remove(menu);
        try {
            call(menu, "clearWidgets");
            if (view.sync) {
                syncButtons.remove(menu);
                // A sync view is restored through the menu's own rebuildWidgets, and its
                // syncButtons entry is dropped.
                call(menu, "rebuildWidgets");
                tick(stat(party(), "mc", new Class[0]));
            } else {
                menuInit(menu);
            }
        } catch (Throwable err) {
            try {
                stat(party(), "close", new Class[0]);
            } catch (Throwable ignored) {}
        }
    }

    private static void warn(String where, Throwable err) {
        // Logs to standard error with a fixed tag and the name of the failing step.
        System.err.println("[CALRAREL abilities] " + where + ": " + err);
    }

    private static void showSync(Object menu) {
        show(menu, true);
    }
}
