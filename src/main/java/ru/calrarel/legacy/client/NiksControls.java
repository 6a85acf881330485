/*
 * Builds page 1 of a party menu screen as nine stacked buttons: four skill buttons, a mob damage
 * toggle, key rebinding, HUD setup, the ultimate and a back button. Skill buttons show the bound
 * key through label, which shortens SkillKeys.label, and hudLabel cuts the same text down for the
 * HUD. Every command goes through send, which logs failures with QualitySettings.warn and does not
 * rethrow them. page returns true only when the page was actually built.
 */
package ru.calrarel.legacy.client;

import java.lang.ref.WeakReference;

public final class NiksControls {
    /**
     * Order matches skill index 0..3. Buttons send "archeonskill" with index + 1.
     */
    static final String[] NAMES = {
        "Шаг Бездны — 15 блоков / КД 5 с.",
        "Падение Глубин — прыжок 20 б.",
        "Рёв Владыки — стан 3 с",
        "Столпы Глубины — 15 б. / +7 б."
    };
    /**
     * A weak reference, so holding the last page screen does not keep it alive.
     */
    static WeakReference<Object> screenRef = new WeakReference<>(null);

    static void send(String command, boolean close) {
        try {
            PartyMenu.send(command);
            // The menu is closed only after the command was sent, so if send throws, the menu
            // stays open.
            if (close) PartyMenu.close();
        } catch (Exception error) {
            QualitySettings.warn(error);
        }
    }

    /**
     * The replacement order matters, because "Num " is a prefix of "Num Pad ". For example, "Num
     * Pad 1" becomes "N1" here, but it would become "NPad 1" if "Num " were replaced first.
     */
    static String label(int skill) {
        return SkillKeys.label(skill)
            .replace("NumPad ", "N")
            .replace("Num Pad ", "N")
            .replace("Num ", "N")
            .replace("Клавиатура ", "");
    }

    /**
     * skill is 1-based and clamped to 1..4. The label is cut to 4 characters for the HUD.
     */
    public static String hudLabel(int skill) {
        // For example, skill 0 and skill 1 both read key index 0, and skill 9 reads index 3.
        String value = label(Math.max(0, Math.min(3, skill - 1)));
        // For example, "Клавиатура Enter" loses its prefix to give "Enter", which is cut to
        // "Ente".
        return value.length() > 4 ? value.substring(0, 4) : value;
    }

    public static boolean page(Object screen) {
        // Builds the page only when CinemaMonitor owns the menu and the screen is on page 1.
        if (!CinemaMonitor.owner() || !Integer.valueOf(1).equals(AbilityPanel.pages.get(screen))) return false;
        try {
            // The reflective value is unboxed to int. A missing or non-Integer field throws, which
            // the catch below turns into a false result.
            int width = (int) PartyMenu.field(screen, "width");
            int height = (int) PartyMenu.field(screen, "height");
            // The button width is capped at 350 and leaves 6 px on each side. For example, width
            // 300 gives buttonWidth 288 and left 6.
            int buttonWidth = Math.min(350, width - 12);
            int left = (width - buttonWidth) / 2;
            // Nine rows, each with a 2 px gap. For example, height 200 gives step 20 and top 10.
            int step = Math.max(10, Math.min(20, (height - 20) / 9 - 2)) + 2;
            // On a short screen the rows overflow downward instead of shrinking. For example,
            // height 100 gives (80/9 - 2) = 6, which is raised to 10, so step is 12, and top is
            // max(3, -4) = 3.
            int top = Math.max(3, (height - step * 9) / 2);
            // The screen is held weakly. Nothing in this file reads screenRef back.
            screenRef = new WeakReference<>(screen);
            for (int index = 0; index < 4; index++) {
                // An effectively final copy for the lambda.
                int value = index;
                // Each button is step - 2 tall, which leaves the 2 px gap. The text reads, for
                // example, "1. <name> [N1]", and the command is 1-based.
                PartyMenu.button(screen, (index + 1) + ". " + NAMES[index] + " [" + label(index) + "]",
                    left, top + step * index, buttonWidth, step - 2,
                    () -> send("archeonskill " + (value + 1), true));
            }
            // Shows "?" until the status reply requested at the end of this method arrives.
            PartyMenu.button(screen, "Урон по мобам: "
                    + (HeritageAdmin.damage == null ? "?" : (HeritageAdmin.damage ? "ВКЛ" : "ВЫКЛ")),
                left, top + step * 4, buttonWidth, step - 2, HeritageAdmin::toggleDamage);
            PartyMenu.button(screen, "Переназначить клавиши",
                left, top + step * 5, buttonWidth, step - 2, () -> SkillKeys.settings(screen));
            PartyMenu.button(screen, "Настроить HUD", left, top + step * 6, buttonWidth,
                step - 2, () -> AbilityPanel.go(screen, 3));
            PartyMenu.button(screen, "Ультимейт — " + UltimateHud.key(), left, top + step * 7,
                buttonWidth, step - 2, () -> send("archeonult cast", true));
            // Switches the screen back to the ritual page map and rebuilds it.
            PartyMenu.button(screen, "Назад", left, top + step * 8, buttonWidth, step - 2, () -> {
                AbilityPanel.pages.remove(screen);
                RitualMenu.pages.put(screen, true);
                PartyMenu.refresh(screen);
            });
            // false keeps the menu open while the status request goes out after the buttons exist.
            send("archeonniks mobdamage status", false);
            return true;
        } catch (Exception error) {
            // A reflective or button failure is logged, and false is returned.
            QualitySettings.warn(error);
            return false;
        }
    }
}
