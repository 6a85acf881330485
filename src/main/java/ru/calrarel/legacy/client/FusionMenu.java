/*
 * Builds a fusion selection menu on a screen object through PartyMenu helpers. Each screen gets a
 * State with an eight-bit selection mask, starting with the two lowest bits set, and an assignment
 * flag. Button actions edit the mask and call refresh, or send an archeonfusion command and close
 * the menu.
 */
package ru.calrarel.legacy.client;

import java.util.Map;
import java.util.WeakHashMap;

import ru.calrarel.legacy.FusionPlan;

public final class FusionMenu {
    /**
     * Weak keys drop a screen's selection once the screen is gone.
     */
    static final Map<Object, State> states = new WeakHashMap<>();

    static class State {
        int mask = 3;
        boolean assignment = false;
    }

    static State state(Object screen) {
        return states.computeIfAbsent(screen, ignored -> new State());
    }

    /**
     * Counts as admin when the client's command tree has an archeonfusion node with a preview
     * child; any failed lookup means not admin.
     */
    static boolean admin() {
        try {
            Object connection = PartyMenu.call(PartyMenu.mc(), "getConnection");
            Object commands = PartyMenu.call(connection, "getCommands");
            Object root = PartyMenu.call(commands, "getRoot");
            Object fusion = PartyMenu.call(root, "getChild", "archeonfusion");
            return fusion != null && PartyMenu.call(fusion, "getChild", "preview") != null;
        } catch (Exception e) { return false; }
    }

    static void refresh(Object screen) { PartyMenu.refresh(screen); }

    static void send(String command) {
        try {
            PartyMenu.send(command);
            PartyMenu.close();
        } catch (Exception e) {
            System.err.println("[CALRAREL fusion menu] " + e);
        }
    }

    static void add(Object screen, String label, int x, int y, int w, int h, Runnable action) throws Exception {
        PartyMenu.button(screen, label, x, y, w, h, action);
    }

    public static boolean init(Object screen) {
        State state = state(screen);
        // Once the assignment flag is set this returns false without building, and nothing here
        // clears the flag.
        if (state.assignment) return false;
        try {
            int sw = (Integer) PartyMenu.field(screen, "width");
            int sh = (Integer) PartyMenu.field(screen, "height");
            int w = Math.min(350, sw - 12);
            int x = (sw - w) / 2;
            // Nine rows share the height, each a tenth of the usable height clamped to 11..22; a
            // 240-high screen gives h 22, step 24 and top y (240 - 216) / 2 = 12.
            int h = Math.max(11, Math.min(22, (sh - 8) / 10));
            int step = h + 2;
            int y = Math.max(4, (sh - step * 9) / 2);
            int half = (w - 4) / 2;
            boolean admin = admin();
            add(screen, "§b§lАРХЕОН • ОБЪЕДИНЕНИЕ", x, y, w, h, () -> {
            });
            // Eight toggles fill rows 1 to 4 in two columns; bit i goes in column i % 2, so bits 0
            // and 1 share row 1, and a click flips its bit by XOR.
            for (int i = 0; i < 8; i++) {
                int bit = 1 << i;
                int col = i % 2;
                int row = 1 + i / 2;
                add(screen, ((state.mask & bit) != 0 ? "§a✓ " : "§7○ ") + FusionPlan.NAMES[i],
                        x + col * (half + 4), y + row * step, half, h, () -> {
                            state.mask ^= bit;
                            refresh(screen);
                        });
            }
            // The counter label also works as a select-all button.
            add(screen, "§fВыбрано: " + Integer.bitCount(state.mask) + "/8", x, y + step * 5, half, h,
                    () -> {
                        state.mask = 0xff;
                        refresh(screen);
                    });
            add(screen, "Сбросить", x + half + 4, y + step * 5, half, h, () -> {
                state.mask = 0;
                refresh(screen);
            });
            // Masks FusionPlan rejects send nothing.
            add(screen, "§dПригласить выбранных", x, y + step * 6, half, h, () -> {
                if (FusionPlan.valid(state.mask))
                    send("archeonfusion invite " + state.mask);
            });
            add(screen, admin ? "§bПросмотр состава" : "§aПодтвердить [F9]",
                    x + half + 4, y + step * 6, half, h, () -> {
                        if (admin) {
                            if (FusionPlan.valid(state.mask))
                                send("archeonfusion preview " + state.mask);
                        } else send("archeonfusion confirm");
                    });
            // Selects all eight and sends 255 at once, as preview for admins and invite otherwise,
            // skipping the validity check the other buttons make.
            add(screen, "§4§l✦ §c§lОРБИТАЛЬНОЕ ОБНУЛЕНИЕ • 8/8", x, y + step * 7, w, h, () -> {
                state.mask = 0xff;
                send("archeonfusion " + (admin ? "preview" : "invite") + " 255");
            });
            // For admins this sets the assignment flag, so from then on init returns false for
            // this screen.
            add(screen, admin ? "Назначения игроков" : "Отменить запрос", x, y + step * 8, half, h,
                    () -> {
                        if (admin) {
                            state.assignment = true;
                            refresh(screen);
                        } else send("archeonfusion cancel");
                    });
            add(screen, "Закрыть", x + half + 4, y + step * 8, half, h, PartyMenu::close);
            return true;
        } catch (Exception e) {
            System.err.println("[CALRAREL fusion menu] " + e);
            return false;
        }
    }
}
