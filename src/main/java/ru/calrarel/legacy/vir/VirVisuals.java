/*
 * Draws particle scenes (rotating portal rings, a widening seal ring and impact beams) from a
 * state object read only through reflection, so no compile-time dependency on its class is needed.
 * render and impact read the level, center and origins fields (render also reads the tick t and
 * facing), compute point offsets, and hand each point to emit. emit first tries a public
 * sendParticles method found on the level. If that throws, is absent or reports zero recipients,
 * it runs a particle command through safeCommand instead. Reflective lookups are cached in static
 * maps keyed by class or name, and each log key prints at most once per process.
 */
package ru.calrarel.legacy.vir;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VirVisuals {
    /**
     * Particle type objects cached by the lowercase name passed to emit; each name resolves once
     * through the upper-cased static field.
     */
    private static final Map<String, Object> particles = new HashMap<>();
    /**
     * The chosen sendParticles method per level class; missing holds level classes whose scan
     * found no match, so that scan is never repeated.
     */
    private static final Map<Class<?>, Method> senders = new HashMap<>();
    private static final Set<Class<?>> missing = new HashSet<>();
    /**
     * Log keys already printed; log relies on Set.add returning false to suppress repeats.
     */
    private static final Set<String> logged = new HashSet<>();
    /**
     * Field handles per runtime class, then per field name, filled lazily by field.
     */
    private static final Map<Class<?>, Map<String, Field>> fields = new HashMap<>();
    /**
     * The two-argument run method found for each source class by safeCommand.
     */
    private static final Map<Class<?>, Method> commands = new HashMap<>();
    private static final double TAU = Math.PI * 2.0;

    /**
     * Reads only a field declared directly on the runtime class, not an inherited one; otherwise
     * getDeclaredField throws NoSuchFieldException, which every caller catches. Each handle is
     * made accessible and cached once per class and name.
     */
    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Map<String, Field> byClass = fields.computeIfAbsent(object.getClass(), klass -> new HashMap<>());
        Field field = byClass.get(name);
        if (field == null) {
            field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            byClass.put(name, field);
        }
        return field.get(object);
    }

    private static int integer(Object object, String name) throws ReflectiveOperationException {
        // Unboxes through Number, so any numeric wrapper works; a non-numeric value throws
        // ClassCastException.
        return ((Number) field(object, name)).intValue();
    }

    private static double number(Object object, String name) throws ReflectiveOperationException {
        return ((Number) field(object, name)).doubleValue();
    }

    private static double[] pos(Object pos) throws ReflectiveOperationException {
        // The array order x, y, z is what point and emit index as 0, 1 and 2.
        return new double[]{number(pos, "x"), number(pos, "y"), number(pos, "z")};
    }

    private static void log(String key, String text) {
        if (logged.add(key)) System.out.println("[CALRAREL Vir FX 0.5.2] " + text);
    }

    /**
     * Runs a text command through the first declared method named run on source's class that has
     * two parameters, the second being String, passing context as the first argument. Any failure,
     * including no such method, is logged under one key rather than thrown.
     */
    public static void safeCommand(Object source, Object context, String command) {
        try {
            Method run = commands.get(source.getClass());
            if (run == null) {
                for (Method method : source.getClass().getDeclaredMethods()) {
                    if (method.getName().equals("run") && method.getParameterCount() == 2
                            && method.getParameterTypes()[1] == String.class) {
                        run = method;
                        run.setAccessible(true);
                        commands.put(source.getClass(), run);
                        break;
                    }
                }
            }
            // Only successful lookups are cached, so when nothing matches, the method scan repeats
            // on every call.
            if (run == null) throw new NoSuchMethodException("run");
            run.invoke(source, context, command);
        } catch (Exception | LinkageError exception) {
            log("command-error", "Visual command failed: " + exception);
        }
    }

    // Finds a sendParticles overload taking the particle, 0-2 boolean flags, then x, y, z, count, dx, dy, dz, speed.
    private static Method sender(Object level, Object particle) {
        Class<?> levelClass = level.getClass();
        // A level class that failed an earlier scan returns null at once.
        if (missing.contains(levelClass)) return null;
        Method cached = senders.get(levelClass);
        if (cached != null) return cached;

        // Tries 11, then 10, then 9 parameters, so an overload with two flags wins over one flag,
        // and one flag over none.
        for (int count : new int[]{11, 10, 9}) {
            for (Method method : levelClass.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // isInstance accepts any declared first parameter type the particle object fits,
                // including a supertype.
                if (!method.getName().equals("sendParticles") || parameters.length != count || !parameters[0].isInstance(particle)) {
                    continue;
                }
                // The count fixes the flags: 11 parameters means booleans at positions 1 and 2, 10
                // means one at position 1, and 9 means none.
                int flags = count - 9;
                boolean compatible = true;
                for (int index = 1; index <= flags && compatible; index++) {
                    compatible = parameters[index] == boolean.class;
                }
                Class<?>[] numbers = {
                        double.class, double.class, double.class,
                        int.class,
                        double.class, double.class, double.class,
                        double.class
                };
                for (int index = 0; index < numbers.length && compatible; index++) {
                    // The numeric parameters start after the flags; with 11 parameters, index 0
                    // checks parameters[3] and index 7 checks parameters[10].
                    compatible = parameters[1 + flags + index] == numbers[index];
                }
                if (compatible) {
                    senders.put(levelClass, method);
                    log("native", "Native particle broadcast: " + method);
                    return method;
                }
            }
        }
        // Reached only when no overload of any length matched, so later calls skip straight to the
        // command fallback.
        missing.add(levelClass);
        return null;
    }

    /**
     * Shows count particles of the named type at x, y, z with the same spread on all three axes.
     * The command path runs when no sender exists, when the direct path throws, or when the call
     * returns a number of 0 or less.
     */
    private static void emit(
            Object source,
            Object context,
            Object level,
            String particleName,
            double x,
            double y,
            double z,
            int count,
            double spread,
            double speed
    ) {
        try {
            Object particle = particles.get(particleName);
            if (particle == null) {
                // Upper-casing with Locale.ROOT maps, for example, end_rod to the static field
                // END_ROD whatever the default locale is.
                particle = Class.forName("net.minecraft.core.particles.ParticleTypes")
                        .getField(particleName.toUpperCase(Locale.ROOT))
                        .get(null);
                particles.put(particleName, particle);
            }

            Method sender = sender(level, particle);
            if (sender != null) {
                // Every boolean flag is passed as true, and the arguments follow the order that
                // sender checked.
                Object[] arguments = switch (sender.getParameterCount()) {
                    case 10 -> new Object[]{particle, true, x, y, z, count, spread, spread, spread, speed};
                    case 11 -> new Object[]{particle, true, true, x, y, z, count, spread, spread, spread, speed};
                    default -> new Object[]{particle, x, y, z, count, spread, spread, spread, speed};
                };
                Object result = sender.invoke(level, arguments);
                // A non-numeric result, including null from a void method, counts as delivered;
                // only a number of 0 or less falls through to the command.
                if (!(result instanceof Number delivered) || delivered.intValue() > 0) {
                    log("delivered", "Particle broadcast accepted by server: " + result);
                    return;
                }
                log("zero-recipients", "Native broadcast returned zero recipients; trying forced command.");
            }
        } catch (Exception | LinkageError exception) {
            log("native-error", "Native particle fallback: " + exception);
        }

        // The coordinates appear twice, once for execute positioned and once for the particle
        // position, rounded to three decimals; force mode targets all players within 96 blocks of
        // that point.
        safeCommand(
                source,
                context,
                String.format(
                        Locale.ROOT,
                        "execute positioned %.3f %.3f %.3f run particle minecraft:%s %.3f %.3f %.3f %.3f %.3f %.3f %.3f %d force @a[distance=..96]",
                        x,
                        y,
                        z,
                        particleName,
                        x,
                        y,
                        z,
                        spread,
                        spread,
                        spread,
                        speed,
                        count
                )
        );
    }

    private static void point(
            Object source,
            Object context,
            Object level,
            String particleName,
            double[] origin,
            double right,
            double up,
            double forward,
            int count,
            double spread,
            double speed
    ) {
        // Offsets are added straight onto world x, y and z; callers rotate right and forward
        // themselves when needed.
        emit(source, context, level, particleName, origin[0] + right, origin[1] + up, origin[2] + forward, count, spread, speed);
    }

    /**
     * Draws one upright ellipse with semi-axes 2.05 wide and 3.1 tall, turned to face yaw, plus
     * eight orbiting sparks and a central burst.
     */
    private static void portal(Object source, Object context, Object level, double[] origin, double yaw, int t, int index) {
        double sinYaw = Math.sin(yaw);
        // The vector (sin yaw, -cos yaw) has unit length, so scaling the ellipse x by it turns the
        // ring about the vertical axis; at yaw 0 the ring lies along -z.
        double cosYaw = -Math.cos(yaw);
        double width = 2.05;
        double height = 3.1;

        for (int point = 0; point < 24; point++) {
            double angle = TAU * point / 24.0;
            double x = width * Math.cos(angle);
            double y = height * Math.sin(angle);
            // Every third of the 24 points (8 in all) uses end_rod, and the rest use witch.
            point(source, context, level, point % 3 == 0 ? "end_rod" : "witch",
                    origin, sinYaw * x, y, cosYaw * x, 2, 0.045, 0.012);
        }

        for (int point = 0; point < 8; point++) {
            // Sparks advance 0.13 radians per tick, and each portal index adds one radian of
            // phase, so neighbouring portals stay out of step.
            double angle = t * 0.13 + index + TAU * point / 8.0;
            double x = (width + 0.25) * Math.cos(angle);
            double y = (height + 0.25) * Math.sin(angle);
            point(source, context, level, "electric_spark", origin, sinYaw * x, y, cosYaw * x, 2, 0.09, 0.025);
        }

        point(source, context, level, "reverse_portal", origin, 0.0, 0.0, 0.0, 18, 0.58, 0.07);
    }

    /**
     * Meant to be called with a rising tick t: it cycles through which portals are drawn, then
     * draws a slowly widening seal ring around center.
     */
    public static void render(Object source, Object state) {
        try {
            int t = integer(state, "t");
            Object level = field(state, "level");
            double[] center = pos(field(state, "center"));
            List<?> origins = (List<?>) field(state, "origins");
            double yaw = number(state, "facing");
            // Returns before total is used, since taking a modulo by an empty list's size would
            // throw.
            if (origins.isEmpty()) return;

            int total = origins.size();
            // Integer division moves start by 3 every 5 ticks; with 7 origins at t=12, start is
            // 12/5*3=6, so portals 6, 0 and 1 are drawn.
            int start = (t / 5 * 3) % total;
            // At most three portals are drawn per call; with fewer origins, each is drawn once.
            int active = Math.min(3, total);
            for (int slot = 0; slot < active; slot++) {
                int which = (start + slot) % total;
                // Each portal is turned by the golden angle relative to the previous one.
                portal(source, state, level, pos(origins.get(which)), yaw + which * 2.399963229728653, t, which);
            }

            // The radius grows from 4 by 0.01 per tick and stays at 8 from t=400 on.
            double radius = 4.0 + Math.min(4.0, t / 100.0);
            for (int point = 0; point < 16; point++) {
                // The seal ring rotates 0.04 radians per tick.
                double angle = TAU * point / 16.0 + t * 0.04;
                point(source, state, level, point % 4 == 0 ? "end_rod" : "witch",
                        center, radius * Math.cos(angle), 0.4, radius * Math.sin(angle), 2, 0.04, 0.01);
            }
            point(source, state, level, "reverse_portal", center, 0.0, 1.4, 0.0, 12, 0.4, 0.04);
            log("render", "Independent portal and seal rendering active.");
        } catch (Exception | LinkageError exception) {
            log("render-error", "Particle scene failed: " + exception);
        }
    }

    /**
     * Draws a wavy beam from each origin to 1.5 above center, then a flat ring, a flash and a
     * large burst at center; mode 0 gives radius 8, and any other mode gives 15.
     */
    public static void impact(Object source, Object state, int mode) {
        try {
            Object level = field(state, "level");
            double[] center = pos(field(state, "center"));
            List<?> origins = (List<?>) field(state, "origins");

            for (Object originPos : origins) {
                double[] origin = pos(originPos);
                double toX = center[0] - origin[0];
                double toY = center[1] + 1.5 - origin[1];
                double toZ = center[2] - origin[2];
                for (int step = 0; step <= 10; step++) {
                    double fraction = step / 10.0;
                    // Sway is zero at both ends and flips sign each step, scaled by
                    // sin(pi*fraction); step 5 gives -0.35, and step 4 gives +0.35*sin(0.4pi),
                    // about 0.33.
                    double sway = step == 0 || step == 10 ? 0.0 : (step % 2 == 0 ? 0.35 : -0.35) * Math.sin(Math.PI * fraction);
                    // Sway is added to x and subtracted from z, pushing each point sideways along
                    // the (1, -1) diagonal.
                    emit(
                            source,
                            state,
                            level,
                            step % 2 == 0 ? "end_rod" : "electric_spark",
                            origin[0] + toX * fraction + sway,
                            origin[1] + toY * fraction,
                            origin[2] + toZ * fraction - sway,
                            3,
                            0.08,
                            0.02
                    );
                }
            }

            double radius = mode == 0 ? 8.0 : 15.0;
            for (int point = 0; point < 32; point++) {
                double angle = TAU * point / 32.0;
                point(source, state, level, point % 2 == 0 ? "witch" : "electric_spark",
                        center, radius * Math.cos(angle), 0.65, radius * Math.sin(angle), 4, 0.13, 0.035);
            }
            point(source, state, level, "flash", center, 0.0, 1.5, 0.0, 1, 0.0, 0.0);
            point(source, state, level, "reverse_portal", center, 0.0, 1.5, 0.0, 80, 1.4, 0.15);
        } catch (Exception | LinkageError exception) {
            log("impact-error", "Impact visual failed: " + exception);
        }
    }

}
