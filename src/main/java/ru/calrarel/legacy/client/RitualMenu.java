/*
 * Sends ritual commands for a menu page and shows an altar status line. startCheck() marks the
 * screen as the status page, remembers it weakly and requests "status". receiveStatus() stores the
 * reply and refreshes only that screen. Other buttons send a row's command and close the menu, and
 * the quality button cycles QualitySettings.
 */
package ru.calrarel.legacy.client;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class RitualMenu
{
    static final Map<Object, Boolean> pages = new WeakHashMap<>();
    static String status = "Проверить алтари автоматически";
    static WeakReference<Object> current = new WeakReference<>(null);

    static void send(String arguments)
    {
        try
        {
            PartyMenu.send("archeonritual " + arguments);
            // Every command except the status query closes the menu after it is sent.
            if (!arguments.equals("status"))
            {
                PartyMenu.close();
            }
        }
        catch (Exception exception)
        {
            QualitySettings.warn(exception);
        }
    }

    public static void footer(Object screen)
    {
        HeritageAdmin.footer(screen);
    }

    static void receiveStatus(String text)
    {
        status = "Алтари: " + text;
        Object screen = current.get();
        // The refresh only happens while the remembered screen is still alive and still flagged as
        // showing the status page.
        if (screen != null && Boolean.TRUE.equals(pages.get(screen)))
        {
            PartyMenu.refresh(screen);
        }
    }

    public static boolean page(Object screen)
    {
        return HeritageAdmin.page(screen);
    }

    private static void onPageButton(int slot, Object screen, String[] rows)
    {
        // Slot 6 leaves the status page and clears both the flag and the weak reference; any other
        // slot must have a row at that index.
        if (slot == 6)
        {
            pages.remove(screen);
            current = new WeakReference<>(null);
            PartyMenu.refresh(screen);
            return;
        }
        send(rows[slot]);
    }

    private static void startCheck(Object screen)
    {
        pages.put(screen, true);
        current = new WeakReference<>(screen);
        status = "Проверка алтарей…";
        PartyMenu.refresh(screen);
        send("status");
    }

    private static void openAbilities(Object screen)
    {
        AbilityPanel.go(screen, 1);
    }

    private static void cycleQuality(Object screen)
    {
        String value = QualitySettings.current();
        try
        {
            // The same high, medium, low cycle as the button in QualitySettings.add.
            QualitySettings.save(value.equals("high") ? "medium" : value.equals("medium") ? "low" : "high");
        }
        catch (Exception exception)
        {
            QualitySettings.warn(exception);
        }
        PartyMenu.refresh(screen);
    }
}
