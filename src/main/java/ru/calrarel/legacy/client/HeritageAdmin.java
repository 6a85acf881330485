/*
 * Builds the in-game admin and settings menu on a client screen through PartyMenu reflection
 * helpers. It sends chat commands for hero assignment, the ritual, the intro and mob damage. Page
 * choice is driven by weak per-screen sets: main checks intro, effects and fusion before drawing
 * the main list, and footer adds quality, abilities and fusion buttons on most pages. Buttons
 * change those sets and ask PartyMenu to refresh the screen. Per-screen form state lives in
 * states, and damageStatus uses RitualMenu.pages so page() rebuilds the screen showing the damage
 * toggle.
 */
package ru.calrarel.legacy.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds the heritage admin screen. Which page shows is decided by the screen's membership in the
 * weak sets below, checked in the order used by main.
 */
public final class HeritageAdmin {
    /**
     * IDS and NAMES are parallel. State.hero indexes both.
     */
    static final String[] IDS = {"niks", "vir", "ernest", "ivan", "azrail", "uriel", "bard", "mira"};
    /**
     * Display names in the same order as IDS; the hero button label reads NAMES[state.hero].
     */
    static final String[] NAMES = {"Красный Барон", "Вир", "Эрнест", "Иван Князев", "Азраил",
            "Уриель Расса", "Бард Песков", "Мира"};
    /**
     * Screens showing the shader test page; weak keys let a closed screen drop out without
     * explicit removal.
     */
    static final Set<Object> effects = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Admin form state per screen, created on the first admin build and reused on every rebuild of
     * the same screen.
     */
    static final Map<Object, State> states = new WeakHashMap<>();
    /**
     * Screens on the fusion page, toggled by the footer button and dropped by main when
     * FusionMenu.init declines.
     */
    static final Set<Object> fusion = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Screens marked for the intro page; main keeps the mark only while CinemaMonitor.owner
     * passes.
     */
    static final Set<Object> intro = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null until the first status report arrives, shown as "?".
     */
    static Boolean damage;
    /**
     * Last screen that drew the mob-damage row, held weakly so remembering it never keeps a closed
     * screen alive.
     */
    static WeakReference<Object> damageScreen = new WeakReference<>(null);

    /**
     * Records the reported mob-damage setting, then on the client thread rebuilds the open screen
     * if it is the one showing that setting.
     */
    static void damageStatus(boolean enabled) {
        // Only the first report or an actual change triggers a refresh.
        boolean changed = damage == null || damage != enabled;
        damage = enabled;
        // Example: null then true schedules a refresh; true then true returns here; true then
        // false refreshes again.
        if (!changed) return;
        try {
            Object mc = PartyMenu.mc();
            // Screen work is handed to the client's execute so it runs on that thread.
            PartyMenu.call(mc, "execute", (Runnable) () -> {
                try {
                    Object gui = PartyMenu.field(mc, "gui");
                    Object current = PartyMenu.call(gui, "screen");
                    // With no open screen there is nothing to refresh.
                    if (current == null) return;
                    // Refreshes either the ability page 1 of the NiksControls screen or the
                    // last screen that showed the damage button, but only when no sub-page is
                    // active on it.
                    if (current == NiksControls.screenRef.get()
                            && Integer.valueOf(1).equals(AbilityPanel.pages.get(current)))
                        PartyMenu.refresh(current);
                    else if (current == damageScreen.get()
                            && !effects.contains(current)
                            && !fusion.contains(current)
                            && !AbilityPanel.pages.containsKey(current)) {
                        // The flag makes page() rebuild this screen as the main menu plus footer.
                        RitualMenu.pages.put(current, true);
                        PartyMenu.refresh(current);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Only sends the toggle; the row label changes when damageStatus later records the new value,
     * because the label reads damage.
     */
    static void toggleDamage() {
        try {
            PartyMenu.send("archeonniks mobdamage toggle");
        } catch (Exception e) {
            QualitySettings.warn(e);
        }
    }

    /**
     * Admin is inferred from the client command tree containing "archeonult assign".
     */
    static boolean admin() {
        try {
            Object connection = PartyMenu.call(PartyMenu.mc(), "getConnection");
            Object commands = PartyMenu.call(connection, "getCommands");
            Object root = PartyMenu.call(commands, "getRoot");
            Object ult = PartyMenu.call(root, "getChild", "archeonult");
            // Both the archeonult node and its assign child must be present, and any exception
            // along the chain yields false.
            return ult != null && PartyMenu.call(ult, "getChild", "assign") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the live edit box text into state so it survives screen rebuilds.
     */
    static String nick(State state) {
        // Without an edit box the stored nick is kept. The stored value stays untrimmed so a
        // rebuilt box shows exactly what was typed, while callers get the trimmed form.
        try {
            if (state.edit != null)
                state.nick = (String) PartyMenu.call(state.edit, "getValue");
        } catch (Exception ignored) {
        }
        return state.nick.trim();
    }

    /**
     * preview and ceremony send fixed ritual commands, while grant and revoke assign by player
     * name; any other mode behaves as revoke. A successful send closes the screen.
     */
    static void send(Object screen, State state, String mode) {
        try {
            // Non-admins send nothing.
            if (!admin()) return;
            if (mode.equals("preview")) {
                PartyMenu.send("archeonritual preview");
                PartyMenu.close();
                return;
            }
            // Arming the ceremony needs no player name.
            if (!mode.equals("ceremony")) {
                String target = nick(state);
                // Names must be 1–16 letters, digits or underscores. Otherwise the status is set
                // and the screen stays open.
                if (!target.matches("[A-Za-z0-9_]{1,16}")) {
                    state.status = "Введите корректный ник игрока";
                    PartyMenu.refresh(screen);
                    return;
                }
                // Revoke sends "none" in place of a hero id.
                String hero = mode.equals("grant") ? IDS[state.hero] : "none";
                // Example: grant with hero 2 and nick "Alex_1" sends "archeonult assign ernest
                // Alex_1".
                PartyMenu.send("archeonult assign " + hero + " " + target);
            } else PartyMenu.send("archeonritual arm");
            PartyMenu.close();
        } catch (Exception e) {
            // On failure the screen stays open with a status message instead of closing.
            state.status = "Не удалось отправить команду";
            PartyMenu.refresh(screen);
            QualitySettings.warn(e);
        }
    }

    /**
     * Pass-through so the page code here calls one local name.
     */
    static void button(Object screen, String label, int x, int y, int w, int h, Runnable action) throws Exception {
        PartyMenu.button(screen, label, x, y, w, h, action);
    }

    /**
     * Builds the player-name EditBox reflectively and binds it to state. It runs on each admin
     * rebuild, so a fresh box replaces the old one every time.
     */
    static void edit(Object screen, State state, int x, int y, int w, int h) throws Exception {
        Object font = PartyMenu.field(screen, "font");
        Object hint = PartyMenu.comp("Ник игрока");
        Object[] args = {font, x, y, w, h, hint};
        Object box = null;
        // Picks the first public EditBox constructor whose parameter types accept these arguments.
        // If none matches, building the page fails.
        for (Constructor<?> ctor : Class.forName("net.minecraft.client.gui.components.EditBox").getConstructors())
            if (PartyMenu.ok(ctor.getParameterTypes(), args)) {
                box = ctor.newInstance(args);
                break;
            }
        if (box == null) throw new IllegalStateException("EditBox constructor not found");
        // Matches the 16-character limit of the name pattern.
        PartyMenu.call(box, "setMaxLength", 16);
        // Refills the box with the text nick() saved before the rebuild.
        PartyMenu.call(box, "setValue", state.nick);
        // A failure to set the hint is ignored and the box is still added.
        try {
            PartyMenu.call(box, "setHint", hint);
        } catch (Exception ignored) {
        }
        PartyMenu.call(screen, "addRenderableWidget", box);
        // Kept so nick() can read what was typed.
        state.edit = box;
    }

    /**
     * Sends archeonintro with start, preview or stop. A click from a non-owner does nothing and
     * leaves the page open.
     */
    static void introAction(Object screen, String mode) {
        try {
            // Only the owner may send intro commands. The intro flag is cleared so the next open
            // shows the main page.
            if (!CinemaMonitor.owner()) return;
            PartyMenu.send("archeonintro " + mode);
            intro.remove(screen);
            PartyMenu.close();
        } catch (Exception e) {
            QualitySettings.warn(e);
        }
    }

    static void introMenu(Object screen) throws Exception {
        // Four 20-high rows, 24 apart, centred in a 100-high block; for height 240 the first row
        // sits at y=70.
        int sw = (Integer) PartyMenu.field(screen, "width"),
                sh = (Integer) PartyMenu.field(screen, "height"),
                w = Math.min(300, sw - 16), x = (sw - w) / 2,
                y = Math.max(4, (sh - 100) / 2);
        button(screen, "Призвать всех — разлом", x, y, w, 20, () -> introAction(screen, "start"));
        button(screen, "Предпросмотр вступления — один", x, y + 24, w, 20,
                () -> introAction(screen, "preview"));
        button(screen, "Остановить и вернуть игроков", x, y + 48, w, 20,
                () -> introAction(screen, "stop"));
        button(screen, "Назад", x, y + 72, w, 20, () -> {
            intro.remove(screen);
            PartyMenu.refresh(screen);
        });
    }

    /**
     * Pages are checked in order: intro (owner only; anyone else has the flag dropped), effects,
     * fusion, then the main page. When FusionMenu declines, fusion is dropped and the main page is
     * built.
     */
    public static void main(Object screen) {
        try {
            if (intro.contains(screen)) {
                if (CinemaMonitor.owner()) {
                    introMenu(screen);
                    return;
                }
                intro.remove(screen);
            }
            if (effects.contains(screen)) {
                CinemaMonitor.menu(screen);
                return;
            }
            if (fusion.contains(screen)) {
                if (FusionMenu.init(screen)) return;
                fusion.remove(screen);
            }
            int sw = (Integer) PartyMenu.field(screen, "width"), sh = (Integer) PartyMenu.field(screen, "height"),
                    w = Math.min(300, sw - 16), x = (sw - w) / 2;
            // admin adds the name form and owner adds the damage row; both are re-evaluated on
            // every build.
            boolean admin = admin(), owner = CinemaMonitor.owner();
            // Row height is clamped to 10–20. For example, height 250 with count 9 gives 22,
            // clamped to 20.
            int count = (admin ? 9 : 4) + (owner ? 3 : 0),
                    h = Math.max(10, Math.min(20, (sh - 30) / count - 2)), step = h + 2,
                    y = Math.max(3, (sh - 25 - count * step) / 2), i = 0;
            if (admin) {
                // One State per screen, so the hero choice, typed name and status persist across
                // refreshes of the same screen.
                State state = states.computeIfAbsent(screen, ignored -> new State());
                // Read the box before it is rebuilt so typed text is kept.
                nick(state);
                edit(screen, state, x, y + step * i++, w, h);
                button(screen, "Герой: " + NAMES[state.hero] + "  ›", x, y + step * i++, w, h, () -> {
                    nick(state);
                    // Cycles through the heroes and wraps back to the first.
                    state.hero = (state.hero + 1) % IDS.length;
                    PartyMenu.refresh(screen);
                });
                button(screen, "Выдать Наследие", x, y + step * i++, w, h, () -> send(screen, state, "grant"));
                button(screen, "Забрать Наследие", x, y + step * i++, w, h, () -> send(screen, state, "revoke"));
                // An inert button serves as a text line and appears only after a failed send or an
                // invalid name.
                if (!state.status.isEmpty()) button(screen, state.status, x, y + step * i++, w, h, () -> {});
            } else
                button(screen, "Способности / HUD", x, y + step * i++, w, h, () -> AbilityPanel.go(screen, 1));
            if (owner) {
                // Remembered so damageStatus can refresh this screen when the setting changes.
                damageScreen = new WeakReference<>(screen);
                // "?" shows until the first damageStatus report arrives.
                button(screen, "Урон мобам: " + (damage == null ? "?" : damage ? "ВКЛ" : "ВЫКЛ"),
                        x, y + step * i++, w, h, HeritageAdmin::toggleDamage);
            }
            button(screen, "Настроить клавиши способностей", x, y + step * i++, w, h,
                    () -> SkillKeys.settings(screen));
            button(screen, "Тест 5 шейдеров", x, y + step * i++, w, h, () -> {
                effects.add(screen);
                PartyMenu.refresh(screen);
            });
            // Uses i without incrementing because Close is the last row.
            button(screen, "Закрыть", x, y + step * i, w, h, PartyMenu::close);
        } catch (Exception e) {
            QualitySettings.warn(e);
        }
    }

    /**
     * Adds a bottom bar of three equal buttons with 4-pixel gaps. Example: width 400 gives w=350,
     * x=25 and bw=114, placed at sh-22.
     */
    public static void footer(Object screen) {
        try {
            // The effects and intro pages get no footer.
            if (effects.contains(screen) || intro.contains(screen)) return;
            int sw = (Integer) PartyMenu.field(screen, "width"), sh = (Integer) PartyMenu.field(screen, "height"),
                    w = Math.min(350, sw - 8), x = (sw - w) / 2, bw = (w - 8) / 3, y = sh - 22;
            // The label is the quality name read at build time, so it updates only on refresh.
            button(screen, QualitySettings.current(), x, y, bw, 18, () -> {
                try {
                    String mode = QualitySettings.current();
                    // Cycles high → medium → low → high. Any other value goes to high.
                    QualitySettings.save(mode.equals("high") ? "medium" : mode.equals("medium") ? "low" : "high");
                    PartyMenu.refresh(screen);
                } catch (Exception e) {
                    QualitySettings.warn(e);
                }
            });
            button(screen, "Способности / HUD", x + bw + 4, y, bw, 18,
                    () -> {
                        // Clears the fusion mark so returning to this screen does not reopen the
                        // fusion page.
                        fusion.remove(screen);
                        AbilityPanel.go(screen, 1);
                    });
            button(screen, fusion.contains(screen) ? "Назад" : "Слияния", x + bw * 2 + 8, y, bw, 18,
                    () -> {
                        // Toggles the fusion page. Entering it clears assignment mode so
                        // FusionMenu builds the screen.
                        if (!fusion.remove(screen)) {
                            fusion.add(screen);
                            FusionMenu.state(screen).assignment = false;
                        }
                        PartyMenu.refresh(screen);
                    });
        } catch (Exception e) {
            QualitySettings.warn(e);
        }
    }

    /**
     * Returns false when no rebuild was requested, so the caller can tell whether this screen was
     * built here.
     */
    public static boolean page(Object screen) {
        // The flag is removed before rebuilding, so each flag causes exactly one rebuild.
        if (!Boolean.TRUE.equals(RitualMenu.pages.get(screen))) return false;
        RitualMenu.pages.remove(screen);
        main(screen);
        footer(screen);
        return true;
    }

    /**
     * Per-screen admin form: nick mirrors the edit box, hero indexes IDS and NAMES and cycles 0–7,
     * edit is the live box, and status is an optional message row.
     */
    static class State {
        String nick = "";
        int hero = 0;
        Object edit;
        String status = "";
    }
}
