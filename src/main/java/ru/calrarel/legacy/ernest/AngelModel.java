/*
 * Builds and animates an angel figure out of item_display entities by issuing game commands
 * through the caller's own objects, reached by reflection. spawn records a side for a context in
 * the weak map, summons four parts high above the center and then calls the caller's rig method.
 * The side's sign picks l or r, and its value times 6.5 sets the x offset. frame, called per tick,
 * lowers the parts and sways the wings and halo, and cleanup drops the record. The context must
 * expose source, tag, center and t fields, and center needs x, y, z fields and an add method.
 */
package ru.calrarel.legacy.ernest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class AngelModel {
    /**
     * Sides spawned per context. Weak keys let a context that is no longer referenced drop out
     * even if cleanup is never called.
     */
    static final Map<Object, Set<Integer>> active = new WeakHashMap<>();
    // Reflective access to fields and methods of the caller's context objects.
    static Object f(Object o, String n) throws Exception { Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(o); }
    /**
     * Like f, reads only fields declared on the runtime class itself, not inherited ones, and
     * needs the value to be a Number.
     */
    static double n(Object o, String n) throws Exception { return ((Number) f(o, n)).doubleValue(); }
    static Object call(Object o, String name, Object... args) throws Exception {
        // Takes the first declared method whose name and parameter count match, without checking
        // parameter types. Declared-method order is not specified, so overloads of equal arity are
        // not told apart.
        for (Method m : o.getClass().getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(o, args); }
        throw new NoSuchMethodException(name);
    }
    static String s(String format, Object... v) { return String.format(Locale.ROOT, format, v); }
    static void cmd(Object self, Object ctx, String command) throws Exception { call(self, "run", f(ctx, "source"), command); }
    /**
     * Any side below zero maps to l and everything else, zero included, to r. Tag abc with side -1
     * and part halo gives abc_angel61_l_halo.
     */
    static String tag(Object ctx, int side, String part) throws Exception { return f(ctx, "tag") + "_angel61_" + (side < 0 ? "l" : "r") + "_" + part; }

    static String tr(double scale, double roll) {
        // The left rotation is a unit quaternion turning roll radians about the vertical axis, so
        // roll 0 gives 0,0,0,1.
        return s("{translation:[0f,0f,0f],left_rotation:[0f,%.6ff,0f,%.6ff],scale:[%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f]}",
            Math.sin(roll / 2), Math.cos(roll / 2), scale, scale, scale);
    }

    static String loc(Object ctx, int side, String part, double lift) throws Exception {
        Object c = f(ctx, "center");
        // The body sits 8.2 above the center, the wings 11.3 above and 1.35 forward, and the halo
        // 16.7 above. lift is added on top of y.
        double ox = side * 6.5, oy = 8.2, oz = 0;
        if (part.startsWith("wing")) { oy = 11.3; oz = 1.35; }
        if (part.equals("halo")) { oy = 16.7; oz = .1; }
        return s("%.4f %.4f %.4f", n(c, "x") + ox, n(c, "y") + oy + lift, n(c, "z") + oz);
    }

    /**
     * The body scales to 16, the halo to 5 and both wings to 12.
     */
    static double scale(String part) { return part.equals("body") ? 16 : part.equals("halo") ? 5 : 12; }
    static String model(String part) { return "angel61_" + part; }

    public static void spawn(Object self, Object ctx, int side) throws Exception {
        // The side is recorded before any summon, so frame animates it even if a later command
        // throws.
        active.computeIfAbsent(ctx, key -> new HashSet<>()).add(side);
        String[] parts = {"body", "wingl", "wingr", "halo"};
        for (String part : parts) {
            String tag = tag(ctx, side, part);
            cmd(self, ctx, s("summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:%s\"}},item_display:\"none\",billboard:\"fixed\",brightness:{sky:15,block:15},view_range:4f,width:32f,height:32f,shadow_radius:0f,transformation:%s}",
                loc(ctx, side, part, 34), f(ctx, "tag"), tag, model(part), tr(scale(part), 0)));
        }
        // The rig origin is the center shifted only along x, by the same side offset that loc
        // uses.
        Object origin = call(f(ctx, "center"), "add", side * 6.5, 0.0, 0.0);
        call(self, "rig", ctx, side, origin);
    }

    public static void frame(Object self, Object ctx) {
        try {
            Set<Integer> sides = active.get(ctx); if (sides == null) return;
            int t = (int) n(ctx, "t");
            // Runs only on even ticks from 42 to 218.
            if (t % 2 != 0 || t < 42 || t > 218) return;
            // lift stays 34 until tick 60, then falls linearly to 0 at tick 100, so tick 80 gives
            // 17.
            double lift = 34 * (1 - Math.max(0, Math.min(1, (t - 60) / 40.0)));
            for (int side : sides) for (String part : new String[]{"body", "wingl", "wingr", "halo"}) {
                String sel = "@e[type=minecraft:item_display,tag=" + tag(ctx, side, part) + ",limit=1]";
                double roll = 0;
                // Before tick 100 the wings flap with amplitude .46, and after it with .10. The
                // left wing is mirrored by sign, and the halo spins .035 radians per tick.
                if (part.startsWith("wing")) roll = (part.equals("wingl") ? -1 : 1) * (.28 + (t < 100 ? .46 * Math.sin(t * .27) : .10 * Math.sin(t * .13)));
                else if (part.equals("halo")) roll = t * .035;
                // Position updates stop after tick 102, when lift is already 0. The body never
                // gets a rotation merge.
                if (t <= 102) cmd(self, ctx, "tp " + sel + " " + loc(ctx, side, part, lift));
                // The 3-tick interpolation overlaps the 2-tick update step, so each pose blends
                // into the next.
                if (!part.equals("body")) cmd(self, ctx, "data merge entity " + sel + " {start_interpolation:0,interpolation_duration:3,transformation:" + tr(scale(part), roll) + "}");
            }
        } catch (Exception exception) { System.err.println("[CALRAREL Angel 0.6.1] " + exception); }
    }

    public static void cleanup(Object ctx) { active.remove(ctx); }
}
