/*
 * Drives a timed aerial strike through reflection over a handler object and a context object.
 * liftFraction maps the handler's tick to a lift share from 0 to 1. air deals damage on four fixed
 * ticks of the context: it asks the handler's own valid method which targets count, briefly clears
 * each mob's invulnerability so the 5-point hit lands, and draws a slash from the player to the
 * first mob it hurts. Both methods share the warned flag, so only the first exception in the
 * process is printed and later ones are swallowed.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class AerialCombo {
    /**
     * Set by the first warn call and never cleared, so later failures are silent.
     */
    private static boolean warned;
    private static void warn(Exception e) { if (!warned) { warned = true; System.err.println("[CALRAREL 052] aerial combo: " + e); } }
    /** Доля подъёма по тику: разгон до 18, удержание до 118, спад до 129. */
    public static double liftFraction(Object handler, double fallback) {
        try {
            int tick=NiksImpact.field(handler,"tick").getInt(handler);
            // Ease-out rise: tick 9 gives 1-0.5^2.5, about 0.82, and tick 18 gives 1.
            if (tick>=1&&tick<=18) return 1.0 - Math.pow(1.0 - tick / 18.0, 2.5);
            if (tick>=19&&tick<=118) return 1.0;
            // Cubic fall: tick 124 gives p≈0.545, about 0.84, and tick 129 gives 0.
            if (tick>=119&&tick<=129) { double p=(tick-118)/11.0; return Math.max(0.0,1.0-p*p*p); }
        } catch (Exception e) { warn(e); }
        // Ticks outside 1..129 or a failure return the fallback.
        return fallback;
    }
    /**
     * Delegates to NiksImpact.fld and returns the field's value, unlike NiksImpact.field, which
     * returns a Field for getInt.
     */
    private static Object field(Object target, String fieldName) throws Exception { return NiksImpact.fld(target, fieldName); }

    public static void air(Object handler, Object ctx) {
        try {
            // Fires only on four ticks, 14 apart.
            int tick=NiksImpact.field(ctx,"tick").getInt(ctx); if (tick!=63&&tick!=77&&tick!=91&&tick!=105) return;
            Object p=field(ctx,"player"); Object level=field(ctx,"level");
            // Stops when the player is dead or its level is not the same object as the context's
            // level.
            if (!NiksImpact.yes(NiksImpact.opt(p,"isAlive")) || NiksImpact.opt(p,"level")!=level) return;
            // One damage source is built per firing tick and shared by every target hit in it.
            Object src=NiksImpact.call(NiksImpact.call(level,"damageSources"),"playerAttack",p);
            Object first=null; List<?> targets=(List<?>)field(ctx,"targets");
            // The try is per target, so one target's failure is reported and the loop goes on to
            // the next.
            for (Object target : targets) try {
                // valid is looked up on the handler's own class by the exact runtime classes of
                // ctx and target.
                Method m=handler.getClass().getDeclaredMethod("valid",ctx.getClass(),target.getClass()); m.setAccessible(true);
                if (!Boolean.TRUE.equals(m.invoke(handler,ctx,target))) continue;
                Object mob=field(target,"mob"); Field inv=null; int keep=0; boolean hit=false;
                // A mob without a readable invulnerableTime field is still hit; inv stays null, so
                // nothing is restored afterwards.
                try { inv=NiksImpact.field(mob,"invulnerableTime"); keep=inv.getInt(mob); if (keep>0) inv.setInt(mob,0); } catch (Exception ignored) { inv=null; }
                // Only an explicit TRUE counts as a hit; otherwise the saved invulnerability is
                // restored.
                try { hit=Boolean.TRUE.equals(NiksImpact.call(mob,"hurtServer",level,src,5F)); }
                finally { if (!hit && inv!=null && keep>0) inv.setInt(mob,keep); }
                // The first mob actually hit becomes the slash endpoint.
                if (hit && first==null) first=mob;
            } catch (Exception e) { warn(e); }
            // Visuals run only when at least one target was actually hurt.
            if (first != null) {
                try {
                    // Both slash endpoints are raised 1 block above the entity positions.
                    Object a=NiksImpact.call(NiksImpact.call(p,"position"),"add",0D,1D,0D);
                    Object b=NiksImpact.call(NiksImpact.call(first,"position"),"add",0D,1D,0D);
                    // The slash goes to NiksRework.slash with the player's UUID, both endpoints,
                    // the hero object SceneDirector returns for "NIKS", and 9; the sound plays at
                    // the mob end b.
                    Object niks=NiksImpact.stat("SceneDirector","hero",new Class<?>[]{String.class},"NIKS");
                    NiksImpact.stat("NiksRework","slash",new Class<?>[]{Object.class,Object.class,Object.class,Object.class,int.class},NiksImpact.call(p,"getUUID"),a,b,niks,9);
                    NiksImpact.stat("NiksRework","snd",new Class<?>[]{Object.class,Object.class,String.class,float.class},ctx,b,"niks92_slash",1.1F);
                } catch (Exception e) { warn(e); }
                // A failed swing is ignored.
                try { Object hand=Class.forName("net.minecraft.world.InteractionHand").getField("MAIN_HAND").get(null); NiksImpact.opt(p,"swing",hand,true); } catch (Exception ignored) {}
            }
        } catch (Exception e) { warn(e); }
    }
}
