/*
 * Keeps a client graphics-quality level in a properties file and adds a button that cycles it.
 * current() serves a cached value and rereads the file at most once per second, and creates the
 * file at "high" if it is missing. save() merges into the existing file, writes it through a
 * temporary file and refreshes the cache. The reflection helpers work on a screen's "height" and
 * "width" fields: reserve() and restore() shrink that height and put it back, and add() places the
 * cycle button. Every failure goes through warn(), which prints only the first problem.
 */
package ru.calrarel.legacy.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

public final class QualitySettings
{
    /**
     * Relative path, so it resolves against the process working directory.
     */
    static final Path PATH = Path.of("config/calrarel-shader-fx.properties");
    static String quality = "high";
    /**
     * Time in milliseconds before which current() returns the cached value without touching the
     * file.
     */
    static long nextRead = 0;
    /**
     * Shared by every caller of warn(), so only the first failure of any kind is printed.
     */
    static boolean warned = false;

    /**
     * Any unknown or misspelled value falls back to "high", so callers can rely on one of four
     * values; " LOW " becomes "low".
     */
    static String normalize(String value)
    {
        return switch (value.trim().toLowerCase(Locale.ROOT))
        {
            case "off" -> "off";
            case "low" -> "low";
            case "medium" -> "medium";
            default -> "high";
        };
    }

    static String current()
    {
        long now = System.currentTimeMillis();
        if (now >= nextRead)
        {
            // The next read time is set before the I/O, so a failing read is retried only a second
            // later instead of on every call.
            nextRead = now + 1000L;
            try
            {
                if (!Files.exists(PATH))
                {
                    // A missing file is created at the default level, and save() also refreshes
                    // the cache.
                    save("high");
                }
                else
                {
                    Properties properties = new Properties();
                    try (BufferedReader reader = Files.newBufferedReader(PATH))
                    {
                        properties.load(reader);
                    }
                    quality = normalize(properties.getProperty("quality", "high"));
                }
            }
            catch (IOException exception)
            {
                warn(exception);
            }
        }
        return quality;
    }

    static void warn(Throwable throwable)
    {
        if (!warned)
        {
            warned = true;
            System.err.println("[CALRAREL quality] " + throwable);
        }
    }

    static void save(String value) throws IOException
    {
        // The parent must exist before the temporary file is written; the path always has a
        // "config" parent.
        Files.createDirectories(PATH.getParent());
        Properties properties = new Properties();
        // Other keys already in the file are loaded first so that rewriting "quality" keeps them.
        if (Files.exists(PATH))
        {
            try (BufferedReader reader = Files.newBufferedReader(PATH))
            {
                properties.load(reader);
            }
        }
        properties.setProperty("quality", normalize(value));
        // The temporary file sits next to the target, so the move stays on the same file store.
        Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(temporary))
        {
            properties.store(writer, "CALRAREL: quality=high / medium / low / off");
        }
        try
        {
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException exception)
        {
            // The plain replacing move is only used when the file system rejects an atomic move.
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
        quality = normalize(value);
        // Updating the cache and pushing the next read forward means the following current() calls
        // return the new value without rereading the file.
        nextRead = System.currentTimeMillis() + 1000L;
    }

    /**
     * Maps the stored level one step up, so "high" becomes "ultra" and "medium" becomes "high",
     * while "low" and "off" pass through unchanged.
     */
    public static String internal()
    {
        return switch (current())
        {
            case "high" -> "ultra";
            case "medium" -> "high";
            default -> current();
        };
    }

    /**
     * Only "ultra" and "low" have their own names, and every other input, including "high" and
     * "off", gets the medium effect.
     */
    public static String effectName(String internal)
    {
        return switch (internal)
        {
            case "ultra" -> "world_fx";
            case "low" -> "world_fx_low";
            default -> "world_fx_medium";
        };
    }

    static String label()
    {
        String value = switch (current())
        {
            case "low" -> "Низкая";
            case "medium" -> "Средняя";
            case "off" -> "Выкл.";
            default -> "Высокая";
        };
        return "Графика ультимейтов: " + value;
    }

    /**
     * Walks up from the runtime class to its superclasses, so inherited private fields are found
     * too, and throws only after Object's superclass (null) is reached.
     */
    static Field field(Object target, String name) throws Exception
    {
        Class<?> type = target.getClass();
        while (type != null)
        {
            try
            {
                Field result = type.getDeclaredField(name);
                result.setAccessible(true);
                return result;
            }
            catch (NoSuchFieldException ignored)
            {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Takes 24 from the screen height, but not below 1, and returns the old height so the caller
     * can hand it to restore(); -1 marks a failure.
     */
    public static int reserve(Object screen)
    {
        try
        {
            Field height = field(screen, "height");
            int original = height.getInt(screen);
            height.setInt(screen, Math.max(1, original - 24));
            return original;
        }
        catch (Exception exception)
        {
            warn(exception);
            return -1;
        }
    }

    public static void restore(Object screen, int height)
    {
        // A negative height is the failure marker from reserve(), so nothing is written back.
        if (height < 0)
        {
            return;
        }
        try
        {
            field(screen, "height").setInt(screen, height);
        }
        catch (Exception exception)
        {
            warn(exception);
        }
    }

    public static void add(Object screen)
    {
        try
        {
            int height = field(screen, "height").getInt(screen);
            int width = field(screen, "width").getInt(screen);
            // The button is at most 240 wide and keeps 4 pixels on each side. For example, a width
            // of 200 gives 192, placed at x=4 and y=height-22.
            int buttonWidth = Math.min(240, width - 8);
            if (buttonWidth < 40 || height < 24)
            {
                return;
            }
            PartyMenu.button(screen, label(), (width - buttonWidth) / 2, height - 22, buttonWidth, 18, () ->
            {
                String value = current();
                try
                {
                    // Cycles high to medium to low and back to high; "off" also moves to "high".
                    save(value.equals("high") ? "medium" : value.equals("medium") ? "low" : "high");
                }
                catch (IOException exception)
                {
                    warn(exception);
                }
                PartyMenu.refresh(screen);
            });
        }
        catch (Exception exception)
        {
            warn(exception);
        }
    }
}
