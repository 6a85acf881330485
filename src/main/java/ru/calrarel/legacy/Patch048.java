/*
 * Reaches other classes of the same package by reflection: static methods and fields are looked up
 * by name, and instance methods go through PartyUltimate.call, so every game object is handled as
 * a plain Object. The public methods deal area damage around a point, knock a target away from a
 * player, teleport other players to an owner, filter an observer effect and set owner stat
 * modifiers. Most failures are caught and logged to stderr, sent as a chat message or turned into
 * null or false. In gather, the owner check and the cutscene lookup can still throw. The only
 * mutable state is the static balanceWarned flag.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Patch048 {
    /**
     * Names are relative to this package, so "client.ObserverVfx" resolves to a subpackage class.
     */
    static Class<?> cl(String n) throws Exception { return Class.forName("ru.calrarel.legacy." + n); }
    /**
     * The parameter types must match the declared signature exactly (double.class, not
     * Double.class), and the null receiver means only static methods work.
     */
    static Object stat(String c, String m, Class<?>[] t, Object... a) throws Exception { Method x = cl(c).getDeclaredMethod(m, t); x.setAccessible(true); return x.invoke(null, a); }
    /**
     * Walks up the superclass chain so inherited private fields are found, and throws only after
     * every class has been checked.
     */
    static Object fld(Object o, String n) throws Exception { Class<?> c = o.getClass(); while (c != null) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(n); }
    static Object call(Object t, String m, Object... a) throws Exception { return stat("PartyUltimate", "call", new Class<?>[]{Object.class,String.class,Object[].class}, t, m, a); }
    /**
     * Any failure becomes null, so yes(opt(...)) reads a failed call as false.
     */
    static Object opt(Object t, String m, Object... a) { try { return call(t, m, a); } catch (Exception e) { return null; } }
    static boolean yes(Object v) { return Boolean.TRUE.equals(v); }
    static double num(Object t, String m) throws Exception { return ((Number) call(t, m)).doubleValue(); }
    static boolean owner(Object p) throws Exception { return yes(stat("NiksCombat016", "owner", new Class[]{Object.class}, p)); }
    static void msg(Object p, String s) { try { stat("PartyUltimate","msg",new Class[]{Object.class,String.class},p,s); } catch (Exception ignored) {} }

    /** Проверяет, несёт ли сущность тег текущего рейда DepthInvasion020. */
    public static boolean raidMob(Object mob) {
        try {
            // The static raid field is read with a null receiver, and no current raid means no mob
            // belongs to it.
            Field raidField = cl("DepthInvasion020").getDeclaredField("raid"); raidField.setAccessible(true); Object raid = raidField.get(null);
            if (raid == null) return false;
            Method tagMethod = raid.getClass().getDeclaredMethod("tag"); tagMethod.setAccessible(true); Object tag = tagMethod.invoke(raid);
            // A result that is not a Collection counts as untagged.
            Object tags = call(mob, "entityTags"); return tags instanceof Collection<?> c && c.contains(tag);
        } catch (Exception ignored) { return false; }
    }
    static boolean eligible(Object s, Object t) throws Exception { return yes(stat("NiksCombat016","eligible",new Class[]{Object.class,Object.class},s,t)); }

    /** Наносит урон подходящим сущностям в цилиндре вокруг центра удара. */
    public static List<Object> impact(Object h, Object center, double r) {
        List<Object> hit = new ArrayList<>();
        try {
            // The attacker p and its level are private fields of h.
            Object p = fld(h,"p"), level = fld(h,"level");
            double cx = num(center,"x"), cy = num(center,"y"), cz = num(center,"z");
            // Online players are merged with nearby entities, so one target can appear twice; the
            // identity set below drops the repeat.
            List<Object> list = new ArrayList<>(); list.addAll((List<?>) stat("PartyUltimate","players",new Class[0]));
            list.addAll((List<?>) stat("DepthInvasion020","entities",new Class[]{Object.class,double.class,double.class,double.class,double.class},level,cx,cy,cz,r));
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // A single damage source attributed to p is built once and reused for every target.
            Object src = call(call(level,"damageSources"),"playerAttack",p);
            for (Object t : list) try {
                // Skips the attacker, duplicates, dead or unreadable targets, targets in another
                // level and those NiksCombat016 rejects.
                if (t == p || !seen.add(t) || !yes(opt(t,"isAlive")) || opt(t,"level") != level || !eligible(t,p)) continue;
                Object pos = call(t,"position"); double dx=num(pos,"x")-cx, dy=num(pos,"y")-cy, dz=num(pos,"z")-cz;
                // Cylinder test: with r=4, an offset of dx=3, dz=3 gives 18 > 16 and is skipped,
                // while dx=2, dz=3, dy=5 gives 13 and passes the height limit of 6.
                if (dx*dx+dz*dz>r*r || Math.abs(dy)>6) continue;
                // The target is recorded once hurtServer returns, whatever it returns; a failing
                // target is logged and the loop goes on.
                call(t,"hurtServer",level,src,8.0F); hit.add(t);
            } catch (Exception e) { System.err.println("[CALRAREL 048] impact target: " + e); }
        } catch (Exception e) { System.err.println("[CALRAREL 048] impact: " + e); }
        // Empty when setup fails before the loop.
        return hit;
    }

    /** Помечает сущность для синхронизации движения с клиентом. */
    static void mark(Object e) { for (String n : new String[]{"hurtMarked","hasImpulse","needsSync"}) { Class<?> c = e.getClass(); while (c != null) try { Field f = c.getDeclaredField(n); if (f.getType() == boolean.class) { f.setAccessible(true); f.setBoolean(e,true); } break; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } catch (Exception ignored) { break; } } }
    /**
     * Pushes horizontally away from p with speed h and sets vertical speed y. With an offset of
     * (3,4), n=5 and h=2 give (1.2, y, 1.6). A target almost directly above or below p is pushed
     * along +x. If this fails, NiksPowers039.push is tried, and the error is logged only if that
     * also fails.
     */
    public static void launch(Object target, Object p, double h, double y) {
        try {
            Object pos = call(target,"position");
            double dx=num(pos,"x")-num(p,"x"), dz=num(pos,"z")-num(p,"z"), n=Math.hypot(dx,dz); if (n<0.01) { dx=1; dz=0; n=1; }
            call(target,"setDeltaMovement",dx/n*h,y,dz/n*h); mark(target);
        } catch (Exception e) { try { stat("NiksPowers039","push",new Class[]{Object.class,Object.class,double.class,double.class},target,p,h,y); } catch (Exception ignored) { System.err.println("[CALRAREL 048] launch: " + e); } }
    }

    /** Телепортирует всех живых игроков к владельцу, стоящему на земле. */
    public static void gather(Object p, boolean owner) throws Exception {
        // Returns silently unless NiksCombat016 reports p as the owner.
        if (!owner(p)) return;
        if (!yes(opt(p,"onGround")) || yes(opt(p,"isPassenger")) || yes(opt(p,"isSpectator"))) { msg(p,"§cВстань на безопасную площадку начала ивента."); return; }
        Field activeField = cl("RpIntro023").getDeclaredField("active"); activeField.setAccessible(true); if (activeField.getBoolean(null)) { msg(p,"§cСначала останови текущую катсцену."); return; }
        // Position and rotation are read once, so every player lands on the same spot facing the
        // same way.
        String dim = (String) stat("RpIntro023","dim",new Class[]{Object.class},p); double x=num(p,"getX"), y=num(p,"getY"), z=num(p,"getZ"); float yaw=(float)num(p,"getYRot"), pitch=(float)num(p,"getXRot");
        // Iterates a copy of the player list. Riders are dismounted before teleporting, and fall
        // distance and velocity are cleared afterwards. Dead players and failures count as bad.
        int done=0,bad=0; for (Object other : new ArrayList<>((List<?>)stat("RpIntro023","players",new Class[0]))) { if (other==p) continue; try { if (!yes(opt(other,"isAlive"))) { bad++; continue; } if (yes(opt(other,"isPassenger"))) call(other,"stopRiding"); UUID id=(UUID)call(other,"getUUID"); stat("RpIntro023","tp",new Class[]{UUID.class,String.class,double.class,double.class,double.class,float.class,float.class},id,dim,x,y,z,yaw,pitch); opt(other,"resetFallDistance"); opt(other,"setDeltaMovement",0D,0D,0D); done++; } catch (Exception e) { bad++; System.err.println("[CALRAREL 048] gather: " + e); } }
        msg(p,"§aИгроков телепортировано на начало: " + done + (bad>0 ? " §eНе удалось: "+bad : "")); }

    /** Подавляет клиентский эффект наблюдателя, если его герой — NIKS. */
    public static Object shaderWatch(Object v) {
        // Passes the ObserverVfx tick result through unless its hero field is "NIKS"; any failure
        // also yields null.
        try { Object r = stat("client.ObserverVfx","tick",new Class[]{Object.class}, v); return r!=null && "NIKS".equals(fld(r,"hero")) ? null : r; }
        catch (Exception e) { return null; }
    }

    /** Бонусы здоровья, урона и брони только для владельца; иначе здоровье обрезается до максимума. */
    static boolean balanceWarned;
    public static void balance(Object p, boolean owner) {
        try {
            // legacy is true only when the flag is set and the owner check passes.
            boolean legacy = owner && owner(p);
            Class<?>[] t={Object.class,String.class,String.class,double.class,boolean.class};
            // The same fixed modifier ids are used on every call, with legacy as the last argument
            // of each setModifier call.
            stat("NiksHealth019","setModifier",t,p,"MAX_HEALTH","niks_extra_health_048",20D,legacy);
            stat("NiksHealth019","setModifier",t,p,"ATTACK_DAMAGE","niks_attack_048",6D,legacy);
            stat("NiksHealth019","setModifier",t,p,"ARMOR","niks_armor_048",8D,legacy);
            if (!legacy) {
                float hp=((Number)call(p,"getHealth")).floatValue(); float max=((Number)call(p,"getMaxHealth")).floatValue();
                // Clamps current health when it exceeds the maximum once the bonuses are off.
                if (hp>max) call(p,"setHealth",max);
            }
        } catch (Exception e) { if (!balanceWarned) { balanceWarned=true; System.err.println("[CALRAREL 048] balance: " + e); } }
    }
}
