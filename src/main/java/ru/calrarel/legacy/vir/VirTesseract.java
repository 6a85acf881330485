/*
 * Spawns and ages the short-lived item_display entities of a Vir scene: rifts, lightning bolts and
 * other effects. transientFx summons a display with two tags, the scene's own and a unique one,
 * and records an Fx in live under that scene. frame must run on every tick: it starts the
 * interpolation at age 1 and kills the display once its life is over. cleanup then drops the
 * scene's list and kills every display that still carries the scene tag. Scene fields are read by
 * reflection, and commands go through cmd, so HeroFx sees each command before it runs.
 */
package ru.calrarel.legacy.vir;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import ru.calrarel.legacy.HeroFx;
import ru.calrarel.legacy.PartyUltimate;

/**
 * Rifts, bolts and short-lived item-display effects of a Vir scene. commands is the Vir instance
 * and scene its Scene, as VirFinal and VirPortal name them.
 */
public final class VirTesseract {
    /**
     * born is the scene tick of the summon; the display turns to the end transform (null when it
     * equals the start) over life - 2 ticks from the next tick and is killed once life ticks have
     * passed.
     */
    record Fx(String tag, int born, int life, String to) {}
    /**
     * Weak keys let a scene's list be collected once nothing else holds the scene; entries are
     * removed by frame as displays expire and by cleanup all at once.
     */
    static final Map<Object, List<Fx>> live = new WeakHashMap<>();
    /**
     * Shared by all scenes and never reset, so no two summons in one run get the same unique tag.
     */
    static int seq;

    static int damage(Vir.Scene s) {
        return Vir.baseDamage(s.portals);
    }

    /**
     * Same places as the rift sounds of VirPortal; index 6 sits just above the center. The rift
     * model follows FusionEngine's Vir rifts (flat in the middle) and outlives the scene, 400 ticks
     * of charge plus 72 of release, so cleanup removes it.
     */
    static void open(Vir v, Vir.Scene s, int i) {
        // Example: i = 1 gives facing + 120 degrees, about 2.094 radians.
        double azimuth = s.facing + Math.toRadians(new double[]{0D, 120D, 240D, 60D, 300D, 180D, 90D}[i]);
        double distance = i < 3 ? 9.5D : 12.5D;
        Vir.P p = i == 6 ? s.center.add(0D, .14D, 0D) : s.center.add(Math.cos(azimuth) * distance, i < 3 ? 4.5D : 8.5D, Math.sin(azimuth) * distance);
        // Keeps each rift position in opening order.
        s.origins.add(p);
        String rift = i == 6 ? "{translation:[0f,0f,0f],left_rotation:[0.7071068f,0f,0f,0.7071068f],scale:[9f,9f,9f],right_rotation:[0f,0f,0f,1f]}" : VirFinal.t(6D, 8D, 6D, 0D);
        // Start and end transforms are the same string, so the Fx stores no end transform and
        // frame only kills the rift at age 480.
        transientFx(v, s, p, "vir_rift55", rift, rift, i == 6, 480);
        HeroFx.portal(s.p, new double[]{p.x(), p.y(), p.z()});
    }

    /**
     * Four pieces from a to b; the seed fixes the kinks. Pieces live 8 ticks, the gap Vir leaves
     * between a wave (12, 36) and clearing its bolts (20, 44).
     */
    static void bolt(Vir v, Vir.Scene s, Vir.P a, Vir.P b, int seed) {
        // A fixed seed gives the same kinks every time the same bolt is drawn.
        Random random = new Random(seed);
        Vir.P from = a;
        for (int k = 1; k <= 4; k++) {
            // For k = 1 to 3 the joint lies at k/4 of the way from a to b, shifted on each axis by
            // a Gaussian with standard deviation 0.7; k = 4 is exactly b, so the bolt always ends
            // on its target. Example: a at the origin and b at (4,0,0) put the k = 2 joint at
            // (2,0,0) plus jitter.
            Vir.P to = k == 4 ? b : a.lerp(b, k / 4D).add(random.nextGaussian() * .7D, random.nextGaussian() * .7D, random.nextGaussian() * .7D);
            double dx = to.x() - from.x(), dy = to.y() - from.y(), dz = to.z() - from.z(), l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Pieces shorter than 0.001 are skipped so that dividing by l cannot blow up; each
            // piece is centred on its midpoint and thins from 0.45 to 0.1 while its length stays
            // l.
            if (l > .001D) transientFx(v, s, from.lerp(to, .5D), "vir80_jet", lightning(dx / l, dy / l, dz / l, .45D, l), lightning(dx / l, dy / l, dz / l, .1D, l), true, 8);
            // The next piece starts where this one ended, so the pieces join up.
            from = to;
        }
    }

    static void impact(Vir v, Vir.Scene s, int wave) {
        VirVisuals.impact(v, s, wave);
    }

    /**
     * Every tick: the particle scene, then the ageing of live displays.
     */
    static void frame(Vir v, Vir.Scene s) {
        VirVisuals.render(v, s);
        List<Fx> effects = live.get(s);
        // No list means nothing was summoned for this scene or cleanup has already run.
        if (effects == null) return;
        for (Iterator<Fx> it = effects.iterator(); it.hasNext(); ) {
            Fx fx = it.next();
            String selector = "@e[type=minecraft:item_display,tag=" + fx.tag + ",limit=1]";
            // age 1 is tested for exact equality, so a tick skipped at that moment means the
            // display never interpolates.
            int age = s.t - fx.born;
            // Example: life 8 gives a 6-tick interpolation, from age 1 to 7, finished before the
            // kill at age 8.
            if (age == 1 && fx.to != null) cmd(v, s, "data merge entity " + selector + " {start_interpolation:0,interpolation_duration:" + (fx.life - 2) + ",transformation:" + fx.to + "}");
            if (age >= fx.life) {
                cmd(v, s, "kill " + selector);
                // Removing through the iterator keeps the loop valid while the list shrinks.
                it.remove();
            }
        }
    }

    /**
     * Every display carries the scene tag, so one kill removes whatever is still alive.
     */
    static void cleanup(Vir v, Vir.Scene s) {
        // The list goes first so that no later frame tries to kill displays by their unique tag.
        live.remove(s);
        cmd(v, s, "kill @e[type=minecraft:item_display,tag=" + s.tag + "]");
    }

    /**
     * PartyUltimate.call (public methods, then the runtime class's own, private ones included), so
     * Vir's private sound and particle are reached; it is package-private, hence the reflection.
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // The method is looked up once and then cached in call.
        if (call == null) {
            call = PartyUltimate.class.getDeclaredMethod("call", Object.class, String.class, Object[].class);
            call.setAccessible(true);
        }
        // call is static, so the receiver is null; a failure inside it comes out as
        // InvocationTargetException.
        return call.invoke(null, target, name, args);
    }
    private static Method call;

    /**
     * Locale.ROOT keeps a dot as the decimal separator so commands parse under any default locale.
     */
    static String fmt(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not by its
        // superclasses, and throws NoSuchFieldException for any other name.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static int integer(Object object, String name) throws Exception {
        // The field must hold a Number, or the cast throws; a double value is truncated toward
        // zero.
        return ((Number) field(object, name)).intValue();
    }

    static double number(Object object, String name) throws Exception {
        return ((Number) field(object, name)).doubleValue();
    }

    static Vir.P offset(Object scene, double dx, double dy, double dz) {
        return ((Vir.Scene) scene).center.add(dx, dy, dz);
    }

    static String xyz(Object pos) {
        Vir.P p = (Vir.P) pos;
        return fmt("%.4f %.4f %.4f", p.x(), p.y(), p.z());
    }

    /**
     * Runs through Vir's own run(Scene, String); a vir80_core summon also gets HeroFx's dust.
     */
    static void cmd(Object commands, Object scene, String command) {
        HeroFx.augmentVir(commands, scene, command);
        VirVisuals.safeCommand(commands, scene, command);
    }

    /**
     * Summons the calrarel_legacy item model with the start transform; frame turns it to the end
     * transform and kills it. fixed keeps the model's own rotation, otherwise it turns to the viewer
     * about Y.
     */
    static void transientFx(Object commands, Object scene, Object pos, String model, String from, String to, boolean fixed, int life) {
        Vir.Scene s = (Vir.Scene) scene;
        // If the scene tag were T, the seventeenth summon would be tagged T_fx16.
        String tag = s.tag + "_fx" + seq++;
        // The scene tag is for cleanup's single kill; the unique tag is for frame's per-display
        // selector.
        cmd(commands, s, fmt("summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:%s\"}},item_display:\"none\",billboard:\"%s\",brightness:{sky:15,block:15},view_range:3f,width:96f,height:96f,shadow_radius:0f,transformation:%s}",
                xyz(pos), s.tag, tag, model, fixed ? "fixed" : "vertical", from));
        // born is the current scene tick, which is what frame measures age against.
        live.computeIfAbsent(s, k -> new ArrayList<>()).add(new Fx(tag, s.t, life, from.equals(to) ? null : to));
    }

    /**
     * Scale (thickness, length, thickness) with the model's Y axis turned onto the unit direction n,
     * as in Vir.segment: the quaternion (nz, 0, -nx, 1 + ny) normalised; straight down turns about X.
     */
    static String lightning(double nx, double ny, double nz, double thickness, double length) {
        // Example: n = (1,0,0) gives qx 0, qz -1, qw 1 and l = sqrt 2, a -90 degree turn about Z
        // that takes Y onto +X; n = (0,1,0) normalises to the identity.
        double qx = nz, qz = -nx, qw = 1D + ny, l = Math.sqrt(qx * qx + qz * qz + qw * qw);
        // Only n = (0,-1,0) makes l zero; turning 180 degrees about X then points Y straight down.
        if (l < 1e-5D) { qx = 1D; qz = 0D; qw = 0D; l = 1D; }
        return fmt("{translation:[0f,0f,0f],left_rotation:[%.6ff,0f,%.6ff,%.6ff],scale:[%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f]}", qx / l, qz / l, qw / l, thickness, length, thickness);
    }

    static void particle(Object commands, Object scene, String name, Object pos, int count, double spread) throws Exception {
        // Calls a method named particle on commands through invoke, so every failure reaches the
        // caller as an exception.
        invoke(commands, "particle", scene, name, pos, count, spread);
    }

    static void log(Exception e) {
        // Only the exception's toString is printed, with no stack trace.
        System.err.println("[CALRAREL Vir FX] " + e);
    }
}
