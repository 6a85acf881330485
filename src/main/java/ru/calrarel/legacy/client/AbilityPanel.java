/*
 * Builds a hero-ability panel for a menu and draws it as an overlay, with five layout settings
 * (anchor corner, size, opacity, x and y offset) kept in a properties file. The settings are
 * static and shared by every owner: load reads the file once per run, and each settings button
 * changes a value, saves the file and refreshes the menu through edit. footer adds two buttons to
 * the menu, and page draws one of three extra pages chosen by a per-owner page number. draw checks
 * that a player exists and no screen is open, then render lays out the panel from the settings and
 * UltimateHud state.
 */
package ru.calrarel.legacy.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public final class AbilityPanel {
    static final Path FILE = Path.of("config/calrarel-ability-hud.properties");
    /**
     * IDS and NAMES are parallel: IDS[i] is paired with NAMES[i]. name and the eight-button loop
     * on page 2 rely on both having the same order and at least eight entries.
     */
    static final String[] IDS = {"niks","vir","ernest","ivan","azrail","uriel","bard","mira"};
    static final String[] NAMES = {"Красный Барон","Вир","Эрнест","Иван Князев","Азраил","Уриель","Бард Песков","Мира"};
    static final String[] NIKS = {"Разрез Бездны","Теневой шаг","Эхо Вардена","Сердце скалка"};
    /**
     * Holds the page number for each menu object, with weak keys so an entry can go once its owner
     * is unreachable. An owner with no entry counts as page 0.
     */
    static final Map<Object,Integer> pages = new WeakHashMap<>();
    /**
     * These defaults are the same ones load uses for missing keys and Сброс restores. anchor
     * (0..3), size and opacity (0..2) are used as indices into label and pixel arrays, so they
     * must stay in range. dx and dy stay within ±200.
     */
    static int anchor = 0, size = 1, opacity = 2, dx = 0, dy = 0;
    /**
     * Set before the file is read, so a failed read is not retried and the defaults stay for the
     * rest of the run.
     */
    static boolean loaded = false;

    static {
        // The static block replaces all four entries of NIKS, so these are the labels page 1 shows
        // when the hero is "niks".
        NIKS[0] = "Шаг Бездны";
        NIKS[1] = "Падение Глубин";
        NIKS[2] = "Рёв Владыки";
        NIKS[3] = "Столпы Глубины";
    }

    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * A missing key falls back to def as text. An unparsable value returns def, and an
     * out-of-range value is clamped, so size=7 becomes 2 and x=-500 becomes -200.
     */
    static int val(Properties p, String key, int def, int min, int max) {
        try { return clamp(Integer.parseInt(p.getProperty(key, "" + def)), min, max); } catch (Exception ignored) { return def; }
    }

    static void load() {
        if (loaded) return;
        loaded = true;
        try {
            Properties p = new Properties();
            // If the file is absent, p stays empty and every val call below returns its default.
            if (Files.exists(FILE)) try (BufferedReader r = Files.newBufferedReader(FILE)) { p.load(r); }
            anchor = val(p, "anchor", 0, 0, 3); size = val(p, "size", 1, 0, 2); opacity = val(p, "opacity", 2, 0, 2);
            dx = val(p, "x", 0, -200, 200); dy = val(p, "y", 0, -200, 200);
        } catch (IOException e) { QualitySettings.warn(e); }
    }

    static void save() {
        try {
            // Creates the config directory first so the writer can open the file. Every call
            // rewrites all five keys.
            Files.createDirectories(FILE.getParent());
            Properties p = new Properties();
            p.setProperty("anchor", anchor + ""); p.setProperty("size", size + ""); p.setProperty("opacity", opacity + "");
            p.setProperty("x", dx + ""); p.setProperty("y", dy + "");
            try (BufferedWriter w = Files.newBufferedWriter(FILE)) { p.store(w, "CALRAREL ability HUD"); }
        } catch (IOException e) { QualitySettings.warn(e); }
    }

    static String name(String id) {
        // Unknown or null ids fall through to "Не выбрано", because equals on a null argument
        // returns false.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return "Не выбрано";
    }

    static void go(Object owner, int page) {
        // The page is stored before the refresh, so the rebuilt menu calls page() and sees the new
        // number.
        pages.put(owner, page);
        PartyMenu.refresh(owner);
    }

    static void edit(Object owner, Runnable r) {
        // The order matters: the value changes first, then it is saved, and the refresh rebuilds
        // the buttons so their labels show the new value.
        r.run();
        save();
        PartyMenu.refresh(owner);
    }

    static void button(Object owner, String label, int x, int y, int width, int height, Runnable action) throws Exception {
        PartyMenu.button(owner, label, x, y, width, height, action);
    }

    public static void footer(Object owner) {
        try {
            load();
            int width = (Integer) PartyMenu.field(owner, "width");
            int height = (Integer) PartyMenu.field(owner, "height");
            // At width 400, w = 350, x = 25 and each half-button is 173. Widths below 92 give half <
            // 40, and the footer is skipped.
            int w = Math.min(width - 8, 350), x = (width - w) / 2, half = (w - 4) / 2;
            if (half < 40 || height < 24) return;
            button(owner, QualitySettings.label(), x, height - 22, half, 18, () -> {
                try {
                    String current = QualitySettings.current();
                    // Cycles high → medium → low → high. Any other stored value jumps to high.
                    QualitySettings.save(current.equals("high") ? "medium" : current.equals("medium") ? "low" : "high");
                } catch (IOException e) { QualitySettings.warn(e); }
                PartyMenu.refresh(owner);
            });
            button(owner, "Наследие / HUD", x + half + 4, height - 22, w - half - 4, 18, () -> go(owner, 1));
        } catch (Exception e) { QualitySettings.warn(e); }
    }

    public static boolean page(Object owner) {
        // NiksControls gets the first chance to draw a page. true means a page was drawn here or
        // there. false means page 0 or a failure.
        if (NiksControls.page(owner)) return true;
        int page = pages.getOrDefault(owner, 0);
        if (page == 0) return false;
        try {
            load();
            int width = (Integer) PartyMenu.field(owner, "width");
            int height = (Integer) PartyMenu.field(owner, "height");
            int w = Math.min(340, width - 12), x = (width - w) / 2, half = (w - 4) / 2;
            // Button height is (height-12)/9 clamped to 12..20. A height of 200 gives 20, and 120
            // gives 12. gap adds 2 px between rows.
            int bh = Math.max(12, Math.min(20, (height - 12) / 9)), gap = bh + 2, y = 4;
            if (page == 1) {
                String hero = UltimateHud.hero;
                button(owner, "Наследие: " + name(hero), x, y, w, bh, () -> {});
                y += gap;
                button(owner, "Выбор героя", x, y, half, bh, () -> go(owner, 2));
                button(owner, "Настройка HUD", x + half + 4, y, w - half - 4, bh, () -> go(owner, 3));
                y += gap;
                for (int i = 0; i < 4; i++) {
                    // i + 1 is evaluated as a number before it is joined to the text, so i=0 gives
                    // "1. ".
                    String label = i + 1 + ". " + ("niks".equals(hero) ? NIKS[i] : "Способность " + (i + 1)) + " [закрыто]";
                    AbilityIcons.button(owner, label, x, y, w, bh, () -> {}, hero, i);
                    y += gap;
                }
                button(owner, "5. " + UltimateHud.titles.getOrDefault(hero, "Ультимейт") + " [" + UltimateHud.key() + "]", x, y, w, bh, () -> {});
                y += gap;
                button(owner, "Назад", x, y, w, bh, () -> go(owner, 0));
            } else if (page == 2) {
                button(owner, "Выбери Наследие (один раз)", x, y, w, bh, () -> {});
                y += gap;
                // Lays the eight heroes out in two columns: i%2 picks the column and i/2 the row.
                // i=5 lands in the right column of the third row.
                for (int i = 0; i < 8; i++) {
                    String id = IDS[i];
                    button(owner, NAMES[i], x + (i % 2) * (half + 4), y + (i / 2) * gap, half, bh, () -> {
                        // Sends the chosen id as an "archeonchoose" command and returns to page 1.
                        // A failed send is only logged.
                        try { PartyMenu.send("archeonchoose " + id); go(owner, 1); } catch (Exception e) { QualitySettings.warn(e); }
                    });
                }
                // Skips past the four rows the hero grid took up.
                y += gap * 4;
                button(owner, "Назад", x, y, w, bh, () -> go(owner, 1));
            } else {
                button(owner, "HUD: положение и оформление", x, y, w, bh, () -> {});
                y += gap;
                String[] corners = {"право-низ", "лево-низ", "право-верх", "лево-верх"};
                // Steps through the four corners in the order of corners[], wrapping from 3 back
                // to 0.
                button(owner, "Угол: " + corners[anchor], x, y, w, bh, () -> edit(owner, () -> anchor = (anchor + 1) % 4));
                y += gap;
                String[] sizes = {"малый", "обычный", "большой"};
                button(owner, "Размер: " + sizes[size], x, y, half, bh, () -> edit(owner, () -> size = (size + 1) % 3));
                button(owner, "Фон: " + new String[]{"35%","65%","90%"}[opacity], x + half + 4, y, w - half - 4, bh, () -> edit(owner, () -> opacity = (opacity + 1) % 3));
                y += gap;
                // Each press moves 8 px, clamped to the same ±200 range that load enforces.
                button(owner, "← X: " + dx, x, y, half, bh, () -> edit(owner, () -> dx = clamp(dx - 8, -200, 200)));
                button(owner, "X: " + dx + " →", x + half + 4, y, w - half - 4, bh, () -> edit(owner, () -> dx = clamp(dx + 8, -200, 200)));
                y += gap;
                button(owner, "↑ Y: " + dy, x, y, half, bh, () -> edit(owner, () -> dy = clamp(dy - 8, -200, 200)));
                button(owner, "Y: " + dy + " ↓", x + half + 4, y, w - half - 4, bh, () -> edit(owner, () -> dy = clamp(dy + 8, -200, 200)));
                y += gap;
                button(owner, "Сброс", x, y, half, bh, () -> edit(owner, () -> {
                    anchor = 0; size = 1; opacity = 2; dx = 0; dy = 0;
                }));
                button(owner, "Назад", x + half + 4, y, w - half - 4, bh, () -> go(owner, 1));
            }
            return true;
        } catch (Exception e) {
            QualitySettings.warn(e);
            // Dropping the entry sends the owner back to page 0, so a page that keeps failing is
            // not rebuilt on every refresh.
            pages.remove(owner);
            return false;
        }
    }

    static int textWidth(Object owner, String text) throws Exception {
        // Calls a "width" method on whatever object is passed. The callers pass the menu owner or
        // the font, and the result is read as a Number.
        return ((Number) PartyMenu.call(owner, "width", text)).intValue();
    }

    static String fit(Object owner, String text, int width) throws Exception {
        if (textWidth(owner, text) <= width) return text;
        while (text.length() > 0 && textWidth(owner, text + "…") > width) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    public static void draw(Object owner) {
        try {
            load();
            // The hero "none" hides the overlay completely.
            if ("none".equals(UltimateHud.hero)) return;
            Object mc = PartyMenu.mc();
            // Draws nothing without a player or while a screen is open.
            if (PartyMenu.field(mc, "player") == null || PartyMenu.call(PartyMenu.field(mc, "gui"), "screen") != null) return;
            render(owner, PartyMenu.field(mc, "font"), ((Number) PartyMenu.call(owner, "guiWidth")).intValue(), ((Number) PartyMenu.call(owner, "guiHeight")).intValue(), UltimateHud.hero, UltimateHud.state, UltimateHud.left, UltimateHud.key());
        } catch (Exception e) { QualitySettings.warn(e); }
    }

    static void render(Object owner, Object font, int screenWidth, int screenHeight, String hero, String state, int ticks, String key) throws Exception {
        load();
        if (screenWidth < 90 || screenHeight < 65) return;
        // The slot size comes from the size setting (22, 28 or 34), capped so five slots fit. At
        // width 90 the cap is 70/5-3 = 11, so the next check hides the panel. Widths of 95 or more
        // give at least 12.
        int slot = Math.min(new int[]{22,28,34}[size], (screenWidth - 20) / 5 - 3);
        if (slot < 12) return;
        // With slot 28, spacing is 31, giving a panel width of 31*5+9 = 164 and a height of 64.
        int spacing = slot + 3, width = spacing * 5 + 9, height = slot + 36;
        // Even anchors sit on the right and odd ones on the left. Anchors below 2 sit at the
        // bottom, matching corners[] on the settings page.
        int baseX = (anchor % 2 == 0) ? screenWidth - width - 7 : 7;
        // Keeps the panel on screen. Math.max stops the upper bound from falling below 2 when the
        // panel is wider than the screen.
        int x = clamp(baseX + dx, 2, Math.max(2, screenWidth - width - 2));
        int baseY = (anchor < 2) ? screenHeight - height - 30 : 8;
        int y = clamp(baseY + dy, 2, Math.max(2, screenHeight - height - 2));
        int color = UltimateHud.colors.getOrDefault(hero, 0xff5ef0dc);
        // The opacity index picks the alpha byte. 89, 166 and 230 are about 35%, 65% and 90% of
        // 255, matching the labels on the settings page. The byte is shifted above the RGB
        // 0x0c1721.
        UltimateHud.fill(owner, x, y, width, height, (new int[]{89,166,230}[opacity] << 24) | 0x0c1721);
        UltimateHud.fill(owner, x, y, width, 1, color);
        UltimateHud.text(owner, font, fit(font, UltimateHud.titles.getOrDefault(hero, "Ультимейт"), width - 12), x + 6, y + 5, color);
        for (int i = 0; i < 5; i++) {
            int sx = x + 6 + i * spacing, sy = y + 17;
            // The first four slots are drawn locked, and only the fifth shows the ultimate.
            boolean locked = i < 4;
            UltimateHud.fill(owner, sx, sy, slot, slot, locked ? 0xff4a5867 : color);
            UltimateHud.fill(owner, sx + 1, sy + 1, slot - 2, slot - 2, locked ? 0xff17212b : 0xff183c42);
            if (locked) {
                // padlock icon
                int cx = sx + slot / 2, cy = sy + slot / 2;
                // Four rectangles centred on the slot make the padlock: the shackle, its hollow,
                // the body and the keyhole.
                UltimateHud.fill(owner, cx - 4, cy - 5, 8, 7, 0xff91a0af);
                UltimateHud.fill(owner, cx - 2, cy - 3, 4, 4, 0xff17212b);
                UltimateHud.fill(owner, cx - 6, cy, 12, 8, 0xff91a0af);
                UltimateHud.fill(owner, cx - 1, cy + 2, 2, 4, 0xff17212b);
                UltimateHud.text(owner, font, NiksControls.hudLabel(i + 1), sx + 2, sy + 2, 0xffb1bdc8);
            } else {
                UltimateHud.text(owner, font, "5", sx + 2, sy + 2, color);
                String shortKey = fit(font, key, slot - 4);
                // Centres the key text horizontally inside the slot.
                UltimateHud.text(owner, font, shortKey, sx + (slot - textWidth(font, shortKey)) / 2, sy + slot - 10, 0xffffffff);
                int c = slot / 2;
                UltimateHud.fill(owner, sx + c - 2, sy + 5, 4, 6, color);
                UltimateHud.fill(owner, sx + c - 5, sy + 7, 10, 2, color);
            }
            AbilityIcons.draw(owner, hero, i, sx, sy, slot, color);
        }
        // charge is checked first, then active. After that, ticks are turned into seconds at 20
        // per second, so 30 ticks shows "1.5 с".
        String status = state.equals("charge") ? "Нажми для выпуска" : state.equals("active") ? "Ульта активна" : ticks > 0 ? String.format(Locale.ROOT, "Перезарядка: %.1f с", ticks / 20.0) : "Готова";
        UltimateHud.text(owner, font, fit(font, status, width - 12), x + 6, y + slot + 20, 0xffe4eaf0);
        UltimateHud.fill(owner, x + 6, y + height - 3, width - 12, 2, 0xff334453);
        // Ticks are clamped to 0..60. With width 164 and 15 ticks, the bar is 152*(1-0.25) = 114
        // px. At 60 or more ticks it is 0 and is skipped.
        int filled = state.equals("active") || state.equals("charge") ? width - 12 : Math.round((width - 12) * (1.0F - clamp(ticks, 0, 60) / 60.0F));
        if (filled > 0) UltimateHud.fill(owner, x + 6, y + height - 3, filled, 2, color);
    }
}
