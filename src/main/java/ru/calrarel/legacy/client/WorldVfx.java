/*
 * Turns cinematic chat markers and the current camera and profile into a 352-byte uniform block
 * for world effects, and writes that block to the level's WorldFx buffer. marker() fills shared
 * static state (portal slots, dash endpoints, the VIR release tick), and set() or watch() binds
 * the objects for the current view. upload() calls frame(), which reads this state, or an
 * observer's copy of it, and packs matrices, timing values and eye-relative points. Game objects
 * are reached by reflection using member names. A failed upload, or no upload within 2.5 s of a
 * new binding, makes fallback() true.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ru.calrarel.legacy.FusionPlan;
import ru.calrarel.legacy.NiksMusic;

/** 3D-эффекты ролика: порталы, вспышки, линия рывка. */
public final class WorldVfx {
    /**
     * The block holds 22 four-float vectors at 16 bytes each, so BYTES is 352; frame checks the
     * packed size against it.
     */
    static final int VEC = 22, BYTES = VEC * 16;

    /**
     * Slots are indexed by the digit in a VFXP marker; portalTick stores the profile age when a
     * slot was set and drives its fade-in.
     */
    static final double[][] portals = new double[7][];
    static final int[] portalTick = new int[7];
    static double[] from, to;
    /**
     * At -1000 the dash fade is zero for any non-negative age, because 1 - (age + 1000) / 7 is
     * below 0.
     */
    static int dashTick = -1000;
    static Object camera, profile, mc;
    static ObserverVfx.Watch watcher;
    static String hero = "", quality = "high";
    static int age, release, ending, virRelease = -1;
    static long tickNanos, lastUpload, started;
    static boolean warned, failed;
    /**
     * One reused native-order buffer; frame clears and refills it on each call, so a returned
     * block is only valid until the next frame.
     */
    static final ByteBuffer data = java.nio.ByteBuffer.allocateDirect(BYTES)
        .order(java.nio.ByteOrder.nativeOrder());

    /**
     * Walks up the superclass chain so inherited private fields are found, and throws only after
     * passing Object.
     */
    static Field field(Object o, String name) throws Exception {
        Class<?> type = o.getClass();
        while (type != null) {
            try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    static Object get(Object o, String name) throws Exception { return field(o, name).get(o); }
    /**
     * Only public methods are scanned; a candidate with the right name and arity that rejects the
     * arguments with IllegalArgumentException is skipped for the next one.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try { m.setAccessible(true); return m.invoke(o, args); }
                catch (IllegalArgumentException ignored) {}
        throw new NoSuchMethodException(name);
    }
    static double[] xyz(Object vec) throws Exception {
        return new double[]{((Number) call(vec, "x")).doubleValue(), ((Number) call(vec, "y")).doubleValue(),
            ((Number) call(vec, "z")).doubleValue()};
    }
    static int age(Object profile) throws Exception { return (int) get(profile, "age"); }

    /** Разбирает маркеры ролика из чата: смену героя, порталы и точки рывка. */
    public static void marker(Object player, String line) {
        // Any parse or reflection exception is swallowed, so a malformed line changes nothing that
        // had not already been assigned.
        try {
            if (!line.startsWith("[CALRAREL CINEMA]")) return;
            // 17 is the length of the prefix; the fields are split on runs of spaces.
            String[] p = line.substring(17).trim().split(" +");
            String tag = p[0];
            if (tag.equals("VFXWATCH")) { ObserverVfx.receive(player, p); return; }
            if (Set.of("NIKS", "VIR", "ERNEST", "URIEL", "AZRAIL", "IVAN", "BARD", "MIRA", "COMBO", "END").contains(tag)) {
                // VIR keeps its portals but sets their tick to 0, so from age 4 on they are no
                // longer faded in and draw at full weight.
                if (!tag.equals("VIR")) Arrays.fill(portals, null);
                else for (int i = 0; i < 7; i++) if (portals[i] != null) portalTick[i] = 0;
                from = to = null; dashTick = -1000; virRelease = -1; return;
            }
            // Only the first RELEASE after a reset is kept.
            if (tag.equals("RELEASE")) { if (virRelease < 0) virRelease = age(player); return; }
            if (p.length != 4) return;
            double[] v = {Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])};
            // The sum is non-finite if any coordinate is NaN or infinite.
            if (!Double.isFinite(v[0] + v[1] + v[2])) return;
            if (tag.startsWith("VFXP") && tag.length() == 5) {
                // "VFXP3" gives slot 3; a non-digit falls outside 0..6 and is ignored.
                int i = tag.charAt(4) - '0';
                if (i >= 0 && i < 7) { portals[i] = v; portalTick[i] = age(player); }
            } else if (tag.equals("VFXFROM")) { from = v; dashTick = age(player); }
            else if (tag.equals("VFXTO")) { to = v; dashTick = age(player); }
        } catch (Exception ignored) {}
    }
    static void set(Object camera, Object profile, Object mc, String hero,
                    String quality, int age, int release, int ending) {
        // The timeout timers restart only when the camera object or the hero changes, not on every
        // call.
        if (WorldVfx.camera != camera || !WorldVfx.hero.equals(hero)) { started = System.nanoTime(); lastUpload = 0; }
        WorldVfx.camera = camera; WorldVfx.profile = profile; WorldVfx.mc = mc; watcher = null;
        // tickNanos is taken when age advances, which lets frame interpolate within the tick.
        WorldVfx.hero = hero; WorldVfx.quality = quality; if (WorldVfx.age != age || tickNanos == 0)
            tickNanos = System.nanoTime();
        WorldVfx.age = age; WorldVfx.release = release; WorldVfx.ending = ending;
    }
    static void watch(Object camera, Object mc, ObserverVfx.Watch profile, String quality) {
        if (watcher != profile) { started = System.nanoTime(); lastUpload = 0; }
        WorldVfx.camera = camera; WorldVfx.profile = profile; WorldVfx.mc = mc; hero = profile.hero;
        WorldVfx.quality = quality; watcher = profile; age = profile.age; release = profile.release;
        ending = profile.ending; tickNanos = System.nanoTime();
    }
    /** Резервный режим: загрузка упала или не состоялась за 2,5 с после старта. */
    static boolean fallback() { return failed || started != 0 && lastUpload == 0
        && System.nanoTime() - started > 2_500_000_000L; }
    /**
     * started, lastUpload and failed are left as they are, so fallback() keeps its state.
     */
    static void clear() { camera = profile = mc = null; watcher = null; hero = ""; tickNanos = 0; }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
    static void vec(float x, float y, float z, float w) { data.putFloat(x).putFloat(y).putFloat(z).putFloat(w); }
    /**
     * Coordinates are made relative to the eye before being narrowed to float; a null point writes
     * zeros with weight 0.
     */
    static void point(double[] point, double[] eye, float w) {
        if (point == null) vec(0, 0, 0, 0);
        else vec((float) (point[0] - eye[0]), (float) (point[1] - eye[1]), (float) (point[2] - eye[2]), w);
    }
    static double[] shift(double[] point, double x, double y, double z) { return new double[]{point[0]+x, point[1]+y, point[2]+z}; }
    /**
     * Takes the strongest decay from any beat in the last 7 ticks; 3 ticks after a beat gives
     * exp(-1.44) ≈ 0.24.
     */
    public static float beat(float time) {
        float value = 0;
        for (int beat : NiksMusic.BEATS) { float delta = time - beat; if (delta >= 0 && delta < 7)
            value = Math.max(value, (float) Math.exp(-delta * .48)); }
        return value;
    }
    /**
     * Falls from 1 at `at` to exp(-3) ≈ 0.05 at at + width and is 0 outside that range; impact(61,
     * 55, 18) = exp(-1) ≈ 0.37.
     */
    static float impact(float time, float at, float width) {
        return time < at || time > at + width ? 0 : (float) Math.exp(-(time - at) * 3 / width);
    }
    static float[] matrix(Object source) throws Exception { float[] out = new float[16]; call(source, "get", out); return out; }
    static void putMat(float[] m) { for (float f : m) data.putFloat(f); }
    /**
     * Projects the scaled vector and divides the third output row by the fourth, using the element
     * order filled by matrix().
     */
    static float ndcZ(float[] m, double[] v, double scale) {
        double x = v[0]*scale, y = v[1]*scale, z = v[2]*scale;
        return (float) ((m[2]*x + m[6]*y + m[10]*z + m[14]) / (m[3]*x + m[7]*y + m[11]*z + m[15]));
    }

    static ByteBuffer frame() throws Exception {
        // A block from RiftShader takes precedence over this one.
        ByteBuffer riftBlock = RiftShader.frame();
        if (riftBlock != null) return riftBlock;
        data.clear();
        // With nothing bound, a zero-filled block of full size is still sent.
        if (camera == null || profile == null || mc == null) {
            while (data.remaining() >= 4) data.putFloat(0);
            data.flip(); return RitualCamera.shader(data);
        }
        Object mainCamera = call(get(mc, "gameRenderer"), "mainCamera"); double[] eye = xyz(call(mainCamera, "position"));
        Object matrix = Class.forName("org.joml.Matrix4f").getConstructor().newInstance();
        call(mainCamera, "getViewRotationProjectionMatrix", matrix); float[] mat = matrix(matrix);
        call(matrix, "invert"); float[] inverse = matrix(matrix);
        putMat(mat); putMat(inverse);
        float facing = ndcZ(mat, xyz(call(mainCamera, "forwardVector")), 10_000) < -.5f ? 0 : 1;
        double[] camPos = watcher == null
            ? xyz(call(get(camera, "player"), "position"))
            : ObserverVfx.player(watcher, mc);
        double[] center = (double[]) get(profile, "center");
        if (center == null) center = camPos;
        // A tick is 50 ms, so 25 ms after age 100 gives 100.5; the fraction is capped at 1.
        float age = WorldVfx.age + clamp((System.nanoTime() - tickNanos) / 50_000_000f, 0, 1);
        // With a release, the release tick maps to phase 1; otherwise the phase is age - 24.
        float phase = WorldVfx.release >= 0 ? age - WorldVfx.release + 1 : age - 24;
        float hero = switch (WorldVfx.hero) {
            case "NIKS" -> 1; case "VIR" -> 2; case "ERNEST" -> 3; case "URIEL" -> 4;
            case "AZRAIL" -> 5; case "IVAN" -> 6; case "BARD" -> 7; case "MIRA" -> 8;
            case "COMBO" -> 9; default -> 0;
        }, a = 0, b = 0, c = 0;
        double[][] portals = watcher == null ? WorldVfx.portals : watcher.portals;
        int[] portalTick = watcher == null ? WorldVfx.portalTick : watcher.portalTick;
        double[] from = watcher == null ? WorldVfx.from : watcher.from;
        double[] to = watcher == null ? WorldVfx.to : watcher.to;
        int dash = watcher == null ? dashTick : watcher.dashTick;
        int release = watcher == null ? virRelease : watcher.release;
        // Fades from 1 to 0 over the 12 ticks after ending; 6 ticks in gives 0.5.
        float ending = WorldVfx.ending >= 0 ? clamp(1 - (age - WorldVfx.ending) / 12, 0, 1) : 1;
        if (hero == 1) { a = WorldVfx.release >= 0 ? beat(phase) : 0; b = Math.max(impact(phase, 55, 18), impact(phase, 129, 24)); c = phase; }
        // c counts from 1 at the VIR release and is -1 before it.
        if (hero == 2) { c = release < 0 ? -1 : age - release + 1; a = release < 0 ? 0 : impact(c, 36, 23); b = a; }
        if (hero == 3) { c = age; a = Math.max(impact(age, 100, 15), Math.max(impact(age, 220, 18), impact(age, 244, 24))); b = a; }
        // The pulse rises over 5 ticks from 224 and falls over the last 9 ticks before 268; age
        // 264 gives 4/9 ≈ 0.44.
        if (hero == 4) { c = age; b = age >= 224 && age < 268 ? clamp((age-224)/5,0,1)*clamp((268-age)/9,0,1) : 0; a = b; }
        if (hero == 5) { c = age; for (int hit : new int[]{54,74,94,119}) a=Math.max(a,impact(age,hit,15)); b=impact(age,119,27); }
        // A new pulse starts every 20 ticks from 20 to 219; age 47 uses hit 40, giving exp(-7/3) ≈
        // 0.10.
        if (hero == 6) { c = age; a = age < 20 || age >= 220 ? 0 : impact(age, 20+20*(int)((age-20)/20), 9); b = impact(age, 220, 32); }
        if (hero == 7 || hero == 8) { c = age; for (int hit : (hero == 7 ? new int[]{48,68,88,104} : new int[]{40,60,80,100,104})) a=Math.max(a,impact(age,hit,12)); b=impact(age,104,25); }
        // COMBO times its hit from FusionPlan when the mask is valid, or 120 otherwise; the width
        // is 110 for mask 255 and 50 otherwise.
        int mask = watcher == null ? FusionCamera.mask(camera) : watcher.fusionMask; if (hero == 9) { c = age; b = impact(age,FusionPlan.valid(mask)?FusionPlan.hit(mask):120,mask==255?110:50); a=b; }
        // The second vector holds the ending fade, the facing flag, a sample count of 32, 16 or 6
        // by quality, and age in seconds.
        vec(hero, c, a, b); vec(ending, facing, quality.equals("ultra") ? 32 : quality.equals("low") ? 6 : 16, age / 20);
        point(center, eye, 1); point(shift(camPos, 0, 1.3, 0), eye, 1);
        // Weights are 4.2 for slot 6, 3.15 for slot 0, 2.45 for slots 1–2 and 2.05 for the others,
        // ramped over 5 ticks with a 0.08 floor; one tick after the set tick gives 2/5 = 0.4.
        for (int i = 0; i < 7; i++) { float w = portals[i] == null ? 0 : (i == 6 ? 4.2f : i == 0 ? 3.15f : i < 3 ? 2.45f : 2.05f)
            * clamp((age - portalTick[i] + 1) / 5f, .08f, 1f);
            // During VIR, portals fade from c = 38 to zero at c = 54.
            if (hero == 2 && c >= 38) w *= clamp((54 - c) / 16f, 0, 1); point(portals[i], eye, w); }
        // Both dash endpoints fade over the 7 ticks after the latest VFXFROM or VFXTO.
        float move = clamp(1 - (age - dash) / 7f, 0, 1); point(from, eye, move); point(to, eye, move);
        vec(mask, mask == 255 ? 390 : FusionPlan.valid(mask) ? FusionPlan.hit(mask) : 120, 0, 0);
        // Guards the layout: every path above must write exactly 22 vectors.
        data.flip(); if (data.remaining() != BYTES) throw new AssertionError(data.remaining());
        return RitualCamera.shader(data);
    }

    public static void upload(Object level) {
        try {
            // A level without the map or the WorldFx entry is skipped, and lastUpload stays
            // unchanged.
            Map map = (Map) get(level, "customUniforms"); if (map == null) return;
            Object current = map.get("WorldFx"); if (current == null) return;
            ByteBuffer block = frame();
            Class<?> gpuBuffer = Class.forName("com.mojang.blaze3d.buffers.GpuBuffer");
            int usage = gpuBuffer.getField("USAGE_UNIFORM").getInt(null)
                | gpuBuffer.getField("USAGE_COPY_DST").getInt(null);
            Object device = Class.forName("com.mojang.blaze3d.systems.RenderSystem")
                .getMethod("getDevice").invoke(null);
            // If the current buffer lacks either the uniform or the copy-destination usage bit, a
            // new buffer is created with the block as its contents and swapped in; the old buffer
            // is closed only after the swap.
            if ((((Number) call(current, "usage")).intValue() & usage) != usage) {
                Object replacement = device.getClass().getMethod("createBuffer",
                    Supplier.class, int.class, ByteBuffer.class)
                    .invoke(device, (Supplier<String>) () -> "CALRAREL world VFX", usage, block);
                try { map.put("WorldFx", replacement); }
                catch (UnsupportedOperationException immutable) {
                    var editable = new HashMap<String, Object>(map);
                    editable.put("WorldFx", replacement);
                    field(level, "customUniforms").set(level, editable);
                }
                call(current, "close");
            } else {
                Object encoder = call(device, "createCommandEncoder");
                call(encoder, "writeToBuffer", call(current, "slice"), block);
                // An encoder with no submit method is accepted as it is.
                try { call(encoder, "submit"); } catch (NoSuchMethodException old) {}
            }
            // A nonzero lastUpload ends the 2.5 s timeout in fallback().
            lastUpload = System.nanoTime();
        } catch (Throwable error) {
            // Nothing here clears failed, and warned limits the log to a single line.
            failed = true;
            if (!warned) { warned = true; System.err.println("[CALRAREL World VFX] fallback: " + error); }
        }
    }
}
