/*
 * Gives wardens with one of three exact custom names their own body proportions and a recoloured
 * texture at render time. remember links a render state to a variant index, and shape and texture
 * later read that index through variant; the weak map lets discarded states drop out. Reflection
 * helpers find methods and fields by name. texture builds each variant's image once from the stock
 * warden texture, registers it and caches the resulting identifier.
 */
package ru.calrarel.legacy.client;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** Per-entity model scaling and recoloured warden textures for three named demon variants. */
public final class DemonWardenLook {
    /**
     * Keys are render state objects and values are indexes into NAMES; the map is synchronized for
     * access from more than one thread.
     */
    private static final Map<Object, Integer> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-variant cache of texture keys, plus a flag that stops retrying after a failure.
     */
    private static final Object[] TEX = new Object[3]; private static final boolean[] FAILED = new boolean[3];
    private static final String[] NAMES = {"Демониум · Катенах", "Демониум · Гульфагор", "Демониум · Вителас"};

    public static void remember(Object entity, Object state) {
        try {
            Object custom = invoke(entity, "getCustomName");
            String name = custom == null ? "" : String.valueOf(invoke(custom, "getString"));
            int index = Arrays.asList(NAMES).indexOf(name);
            // An unnamed entity or any other name clears the entry, so a reused state does not
            // keep a stale variant.
            if (index >= 0) STATES.put(state, index); else STATES.remove(state);
        } catch (Exception error) { STATES.remove(state); }
    }
    /**
     * Returns -1 when the state has no variant.
     */
    public static int variant(Object state) { return STATES.getOrDefault(state, -1); }

    /**
     * Calls the first public method with this name and argument count whose parameter types accept
     * every non-null argument, and a Class target means a static call. A primitive parameter never
     * matches a non-null argument, because isInstance is false for primitive classes.
     */
    static Object invoke(Object target, String name, Object... arguments) throws Exception {
        Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            boolean match = true; Class<?>[] expected = method.getParameterTypes();
            for (int i = 0; i < arguments.length; i++) if (arguments[i] != null && !expected[i].isInstance(arguments[i])) match = false;
            if (!match) continue; method.setAccessible(true);
            return method.invoke(target instanceof Class<?> ? null : target, arguments);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
    /**
     * Reads a field of any access, searching the class and then each superclass.
     */
    static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    /**
     * Multiplies the named part's public xScale, yScale and zScale fields, so repeated calls
     * compound; any failure is silently ignored.
     */
    static void scale(Object model, String name, float x, float y, float z) {
        try { Object part = field(model, name); for (var entry : Map.of("xScale", x, "yScale", y, "zScale", z).entrySet()) { Field field = part.getClass().getField(entry.getKey()); field.setFloat(part, field.getFloat(part) * entry.getValue()); } }
        catch (Exception ignored) { }
    }

    public static void shape(Object boundHumanoidModel, Object state) {
        // States without a variant keep the stock model.
        int variant = variant(state); if (variant < 0) return;
        switch (variant) {
            case 0 -> { scale(boundHumanoidModel, "leftArm", .85f, 1.17f, .9f); scale(boundHumanoidModel, "rightArm", .85f, 1.17f, .9f); scale(boundHumanoidModel, "leftTendril", 1.25f, 1.35f, 1f); scale(boundHumanoidModel, "rightTendril", 1.25f, 1.35f, 1f); scale(boundHumanoidModel, "head", .94f, 1.08f, .96f); }
            case 1 -> { scale(boundHumanoidModel, "leftArm", 1.28f, 1.06f, 1.22f); scale(boundHumanoidModel, "rightArm", 1.28f, 1.06f, 1.22f); scale(boundHumanoidModel, "body", 1.18f, 1.03f, 1.2f); scale(boundHumanoidModel, "head", 1.12f, 1.02f, 1.1f); }
            case 2 -> { scale(boundHumanoidModel, "leftArm", .72f, 1.12f, .75f); scale(boundHumanoidModel, "rightArm", .72f, 1.12f, .75f); scale(boundHumanoidModel, "leftTendril", 1.4f, 1.65f, 1f); scale(boundHumanoidModel, "rightTendril", 1.4f, 1.65f, 1f); scale(boundHumanoidModel, "head", .9f, 1.12f, .88f); }
            default -> { }
        }
    }

    public static Object texture(Object state) {
        // A variant is built at most once: a cached key is returned directly, and after a failure
        // null is returned for good.
        int variant = variant(state); if (variant < 0 || FAILED[variant]) return null; if (TEX[variant] != null) return TEX[variant];
        try {
            Class<?> id = Class.forName("net.minecraft.resources.Identifier"), mc = Class.forName("net.minecraft.client.Minecraft"), nativeImage = Class.forName("com.mojang.blaze3d.platform.NativeImage"), dyn = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture");
            Object client = invoke(mc, "getInstance"), manager = invoke(client, "getResourceManager");
            Object warden = invoke(id, "fromNamespaceAndPath", "minecraft", "textures/entity/warden/warden.png"), key = invoke(id, "fromNamespaceAndPath", "calrarel_legacy", "demon86/warden_" + variant);
            BufferedImage image; try (InputStream in = (InputStream) invoke(manager, "open", warden)) { image = ImageIO.read(in); }
            if (image == null) throw new IOException("warden atlas unavailable");
            // Each opaque pixel takes its variant's hue, plus a small share of its own hue when
            // saturated, then gets one of two fixed saturations and is brightened. For hsb (0.7,
            // 0.5, 0.5) in variant 0, this gives hue .795, saturation .76 and brightness .56.
            float[] hues = {.79f, .89f, .86f};
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
                // Fully transparent pixels are skipped, and the others keep their alpha.
                int argb = image.getRGB(x, y), alpha = argb >>> 24; if (alpha == 0) continue;
                float[] hsb = Color.RGBtoHSB(argb >> 16 & 255, argb >> 8 & 255, argb & 255, null);
                float brightness = hsb[2], saturation = hsb[1] < .22f ? .33f : .76f;
                image.setRGB(x, y, alpha << 24 | (Color.HSBtoRGB(hues[variant] + (hsb[1] > .4f ? .025f * (hsb[0] - .5f) : 0), saturation, Math.min(1f, brightness * (variant == 1 ? 1.06f : 1.12f))) & 0xffffff));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(image, "PNG", png);
            // The recoloured image is written to PNG bytes and read back as a NativeImage.
            Object data = invoke(nativeImage, "read", new ByteArrayInputStream(png.toByteArray())), texture = null;
            // Accepts whichever DynamicTexture constructor exists: (Supplier of name, image),
            // (String name, image) or (image).
            for (Constructor<?> constructor : dyn.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 2 && parameters[1].isInstance(data)) {
                    if (Supplier.class.isAssignableFrom(parameters[0])) texture = constructor.newInstance((Supplier<String>) () -> "CALRAREL demon warden", data);
                    else if (parameters[0] == String.class) texture = constructor.newInstance("CALRAREL demon warden", data);
                } else if (parameters.length == 1 && parameters[0].isInstance(data)) texture = constructor.newInstance(data);
                if (texture != null) break;
            }
            if (texture == null) throw new NoSuchMethodException("DynamicTexture constructor");
            invoke(invoke(client, "getTextureManager"), "register", key, texture);
            // The texture is registered under calrarel_legacy:demon86/warden_N, and that
            // identifier is cached and returned.
            return TEX[variant] = key;
        } catch (Throwable error) { FAILED[variant] = true; System.err.println("[CALRAREL demon texture] " + error); return null; }
    }
}
