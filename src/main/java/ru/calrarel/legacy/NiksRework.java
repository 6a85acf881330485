/*
 * Drives the niks ultimate one tick at a time. tick reads the cast's counter and, by fixed ranges,
 * has the server object move and hold the caster, strike targets and finish, while firing sounds
 * and visual layers on set ticks. The effect helpers swallow their own exceptions so a failed
 * effect never stops the timeline, and any other failure becomes an IllegalStateException.
 * oldVisual replays older visual frames by briefly rewriting the cast's tick field, and SUPPRESS
 * keeps releaseOnce quiet during those replays.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.util.List;

/** Niks ultimate timeline: ascent, slow zones, strikes, return and landing. */
public final class NiksRework {
    public static final int ASCEND = 18;
    public static final int SLOW_END = 54;
    public static final int STRIKE = 63;
    public static final int LAST = 105;
    public static final int RETURN_END = 118;
    public static final int LAND = 129;
    public static final int END = 154;

    static Object f(Object o, String n) throws Exception { return SceneDirector.f(o, n); }
    static Object call(Object o, String n, Object... a) throws Exception { return SceneDirector.call(o, n, a); }
    static void setTick(Object cast, int t) throws Exception { Field f = cast.getClass().getDeclaredField("tick"); f.setAccessible(true); f.setInt(cast, t); }
    static final ThreadLocal<Boolean> SUPPRESS = ThreadLocal.withInitial(() -> false);
    /**
     * SUPPRESS is per thread; oldVisual sets it, and while it is true this skips
     * SceneDirector.release.
     */
    public static void releaseOnce(Object cast) { if (!SUPPRESS.get()) SceneDirector.release(cast); }

    static void oldVisual(Object cast, int visualTick) throws Exception {
        NiksModelSignal.ultimate(cast, visualTick);
        // The real tick is saved here and restored in finally, so the cast never stays on the
        // replayed frame even if drawing throws.
        int actual = (Integer) f(cast, "tick");
        try {
            // Only the replay of frame 1 may release.
            SUPPRESS.set(visualTick != 1);
            setTick(cast, visualTick);
            SceneDirector.niks(cast);
        } finally {
            setTick(cast, actual);
            SUPPRESS.remove();
        }
    }

    /**
     * Draws only before the timeline starts, at tick 0 or below.
     */
    public static void visual(Object cast){ try { if ((Integer) f(cast,"tick")<=0) SceneDirector.niks(cast); } catch(Exception e){ throw new IllegalStateException(e); } }
    /**
     * Clamped smoothstep: 0.5 gives 0.5, and 0.25 gives 0.15625.
     */
    static double ease(double x){ x=Math.max(0,Math.min(1,x)); return x*x*(3-2*x); }
    static Object add(Object p,double x,double y,double z)throws Exception{return SceneDirector.offset(p,x,y,z);}
    /**
     * Effect helpers ignore their exceptions so a missing sound, layer or shape cannot end the
     * cast.
     */
    static void snd(Object cast,Object pos,String sound,float volume){try{SceneDirector.sound(f(cast,"level"),pos,sound,volume);}catch(Exception ignored){}}
    static void layer(Object c,Object p,String k,double a,double b,double d,double e,double g,double h,int n){try{SceneDirector.layer(c,p,k,a,b,d,e,g,h,n);}catch(Exception ignored){}}
    static void geo(String k,Object... a){try{SceneDirector.geo(k,a);}catch(Exception ignored){}}
    static void ring(Object l,Object c,Object color,double r,int n,double y){geo("ring",l,c,color,r,n,y);}
    static void slash(Object l,Object a,Object b,Object color,int n){geo("slash",l,a,b,color,n);}

    public static boolean tick(Object server, Object cast) {
        // Runs before the try, so its exceptions are not wrapped.
        RequiemVfx.scarletUltimate(cast);
        try {
            int t = (Integer) f(cast, "tick");
            if (t <= 0) return SceneDirector.preparing(server, cast);
            // Past END the counter jumps to 307 and false is returned.
            if (t > END) { setTick(cast, END + 153); return false; }
            Object p = f(cast, "player"); Object origin = f(cast, "origin"); Object id = call(p, "getUUID");
            Object hero = SceneDirector.hero("NIKS");
            double height = ((Number) f(cast, "height")).doubleValue();
            Object hover = add(origin, 0, height, 0);
            if (t == 1){
                call(server,"capture",cast);
                oldVisual(cast,1);
                snd(cast,origin,"niks92_launch",1.25f);
            }
            // Ease-out climb: t=9 lifts the caster 1-0.5^2.5, about 0.82 of height, with hold kept
            // at 0.
            if (t <= ASCEND) { double a = 1 - Math.pow(1 - t / (double) ASCEND, 2.5); call(server, "move", cast, add(origin, 0, height * a, 0)); call(server, "hold", cast, 0.0); return true; }
            if (t <= SLOW_END) {
                call(server, "move", cast, hover);
                // Hold ramps from 0 at t=18 to 0.32 at t=54; rifts open at t=32 and t=45.
                call(server, "hold", cast, 0.32 * ease((t - ASCEND) / (double) (SLOW_END - ASCEND)));
                if (t == ASCEND + 1){
                    snd(cast,hover,"niks92_slow",1.4f);
                    layer(id,add(hover,0,.1,0),"niks92_slow_sigil",3,.045,3,5,.045,5,36);
                    layer(id,add(hover,0,3,0),"niks92_slow_sigil",5,.045,5,6,.045,6,36);
                }
                if (t==ASCEND+14 || t==ASCEND+27){
                    layer(id,add(hover,2.5,1,0),"niks92_slow_rift",.7,3,.7,1.2,4,1.2,16);
                    layer(id,add(hover,-2.5,1,0),"niks92_slow_rift",.7,3,.7,1.2,4,1.2,16);
                }
                return true;
            }
            if (t < STRIKE) {
                call(server, "move", cast, hover);
                // Continues the ramp from 0.32 to 1.0, reached at t=62, so strikes start at full
                // hold.
                call(server, "hold", cast, .32 + .68 * ease((t - SLOW_END) / 8.0));
                if (t == SLOW_END + 1){
                    snd(cast,hover,"niks92_release",1.2f);
                    ring(id,add(origin,0,.15,0),hero,18,15,0);
                    layer(id,add(hover,0,1,0),"niks78_crown",4,5,4,9,10,9,12);
                }
                return true;
            }
            List<?> targets = (List<?>) f(cast, "targets");
            if (t <= LAST) {
                call(server, "hold", cast, 1.0);
                // A slot fires every third tick from 63 to 105, idx 0 to 14. Slot idx strikes
                // target idx, and even slots with no target try a dash instead.
                int idx = (t - STRIKE) / 3;
                if ((t - STRIKE) % 3 == 0) {
                    if (idx < targets.size()) call(server, "strike", cast, targets.get(idx));
                    else if (idx % 2 == 0){
                        // Dash points lie at radius 7 around origin, at idx*1.75 radians and at
                        // most 5 above it; e.g. idx 4 at t=75 uses angle 7. The move happens only
                        // if the server reports the point safe.
                        double angle = idx * 1.75;
                        Object from = call(p,"position");
                        Object dest = add(origin, Math.cos(angle) * 7, Math.min(height, 5.0), Math.sin(angle) * 7);
                        if (Boolean.TRUE.equals(call(server, "safe", f(cast, "level"), p, dest))){
                            call(server, "move", cast, dest);
                            WorldVfxMarkers.dash(cast,from,dest);
                            slash(id,add(from,0,1,0),add(dest,0,1,0),hero,9);
                            snd(cast,dest,"niks92_slash",.8f);
                        }
                    }
                }
                // Every tick in this phase ends with a move to the cast's lastSafe.
                call(server, "move", cast, f(cast, "lastSafe"));
                return true;
            }
            if (t <= RETURN_END) {
                call(server, "hold", cast, 1.0);
                Object from = call(p, "position");
                // Fraction 1/(remaining ticks): t=106 moves 1/13 of the way, and t=118 lands
                // exactly on hover.
                Object toward = call(from, "lerp", hover, 1.0 / (RETURN_END - t + 1));
                if (Boolean.TRUE.equals(call(server, "safe", f(cast, "level"), p, toward))) call(server, "move", cast, toward);
                else call(server, "move", cast, hover); // unsafe step: fall back to the hover point
                if (t==LAST+1){
                    snd(cast,hover,"niks92_return",1.2f);
                    WorldVfxMarkers.dash(cast,from,hover);
                    slash(id,add(from,0,1,0),add(hover,0,1,0),hero,13);
                }
                return true;
            }
            if (t <= LAND) {
                call(server, "hold", cast, 1.0);
                // Cubic descent from hover: t=119 gives a=1/11 and stays near full height, while
                // t=129 gives a=1 and lands at origin.
                double a = (t - RETURN_END) / 11.0; call(server, "move", cast, add(origin, 0, height * (1 - a * a * a), 0));
                if (t==RETURN_END+1){
                    // Beam height is height+5, capped at 42.
                    geo("beam",id,origin,hero,Math.min(42,height+5),2.2,18);
                    snd(cast,hover,"niks92_dive",1.1f);
                }
                // Landing replays visual frame 282 before finish.
                if (t == LAND){ oldVisual(cast,282); call(server, "finish", cast); }
                return true;
            }
            // From t=130 to 154 the caster is held at origin, and frame 286 is replayed at t=133.
            call(server, "move", cast, origin);
            if (t == LAND + 4) oldVisual(cast,286);
            return true;
        } catch (Exception e) { throw new IllegalStateException("Niks timebreak", e); }
    }
}
