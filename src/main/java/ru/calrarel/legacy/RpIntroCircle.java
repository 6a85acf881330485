/*
 * Arranges players in rings around a centre point, calling RpIntro023, DepthInvasion020 and game
 * classes by reflection through Patch048. gather checks that the caller stands firmly on the
 * ground and caps the player count. It then dry-runs positions so an arena that is too small fails
 * before the intro starts. complete reads the intro's live returns map and host, places every
 * other return point on rings around the host's point facing the centre, and saves. On failure it
 * restores the old map and tells the host, and it always calls finish. positions picks candidate
 * block columns and asks safe whether each one offers footing.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RpIntroCircle {
    public RpIntroCircle() {}

    /**
     * Invokes a static method of RpIntro023, selected by name and parameter types, and returns its
     * result.
     */
    static Object intro(String n, Class<?>[] p, Object... a) throws Exception {
        return Patch048.stat("RpIntro023", n, p, a);
    }

    /**
     * Reads a static field of RpIntro023, even a private one. The returned object is the live one,
     * so changing it changes the intro's own state.
     */
    @SuppressWarnings("unchecked") static Object field(String n) throws Exception {
        Class<?> intro = Patch048.cl("RpIntro023");
        Field f = intro.getDeclaredField(n); f.setAccessible(true); return f.get(null);
    }

    /**
     * Builds a block position through DepthInvasion020, so a single helper creates every position
     * used in the safety checks.
     */
    static Object bp(int x, int y, int z) throws Exception {
        return Patch048.stat("DepthInvasion020", "blockPos", new Class<?>[]{int.class,int.class,int.class}, x,y,z);
    }

    // Two free blocks above a sturdy, dry, harmless floor block.
    static boolean safe(Object lv, int x, int y, int z) throws Exception {
        // Reads the floor, feet and head block states in one pass. All three are needed below.
        Object floorPos = bp(x,y-1,z), floor = Patch048.call(lv,"getBlockState",floorPos), feet = Patch048.call(lv,"getBlockState",bp(x,y,z)), head = Patch048.call(lv,"getBlockState",bp(x,y+1,z));
        // Feet and head must both be air, or the player would be placed inside a block.
        if (!Patch048.yes(Patch048.call(feet,"isAir")) || !Patch048.yes(Patch048.call(head,"isAir"))) return false;
        if (!Patch048.yes(Patch048.call(Patch048.call(floor,"getFluidState"),"isEmpty"))) return false;
        // Matched by the state's text form, so any state whose name contains one of these words is
        // rejected as a floor.
        String t = floor.toString(); if (t.contains("magma_block")||t.contains("cactus")||t.contains("campfire")||t.contains("powder_snow")) return false;
        // The UP direction is fetched by reflection, because only the face-sturdy check needs it.
        Object up = Class.forName("net.minecraft.core.Direction").getField("UP").get(null);
        // The floor position floorPos, not the standing block, must have a sturdy top face.
        return Patch048.yes(Patch048.call(floor,"isFaceSturdy",lv,floorPos,up));
    }

    // Spreads count spots over concentric rings around the centre, searching alternately to both sides of each ideal angle.
    static List<double[]> positions(Object lv, double cx,double cy,double cz,int count) throws Exception {
        // The 0.01 nudge keeps a feet height like 63.995 on block 64. Ring radii grow 6, 10, 14
        // and so on. Each ring holds about one spot per 2.5 blocks of circumference, so the first
        // ring takes 15 spots and the second 25.
        ArrayList<double[]> out = new ArrayList<double[]>(); Set<String> used = new HashSet<String>(); int y0=(int)Math.floor(cy+0.01); int left=count,ring=0;
        while(left>0){ double r=6+ring*4; int cap=Math.max(1,(int)((Math.PI*2*r)/2.5)); int n=Math.min(left,cap); int slots=Math.max(48,n*8);
            // base spaces n spots evenly around the ring. For example, n = 15 puts them 24 degrees
            // apart, and slots = max(48, 120) = 120 sets a search step of 3 degrees.
            for(int i=0;i<n;i++){ double base=(Math.PI*2*i)/n; double[] pos=null;
            // Tries angle offsets of 0, +1, -1, +2, -2 and so on, in slots of a full turn. It
            // skips block columns already taken or closer than 1.8 blocks to a chosen spot. Then
            // it looks for footing up to 3 blocks above or below the centre height.
            for(int slot=0; slot<slots && pos==null; slot++){ int step=slot==0?0:(slot%2==1?((slot+1)/2):-(slot/2)); double a=base+(Math.PI*2*step)/slots; int x=(int)Math.floor(cx+Math.cos(a)*r); int z=(int)Math.floor(cz+Math.sin(a)*r); String k=x+":"+z; if(used.contains(k)) continue; boolean far=true; for(double[] p:out) if(Math.hypot((p[0]-x)-0.5,(p[2]-z)-0.5)<1.8){far=false;break;} if(!far) continue; for(int d:new int[]{0,1,-1,2,-2,3,-3}) if(safe(lv,x,y0+d,z)){pos=new double[]{x+.5,y0+d,z+.5};used.add(k);break;} }
            // Failing outright keeps the result exactly count entries long, so callers can index
            // it by position.
            if(pos==null) throw new IllegalStateException("На площадке не хватает безопасных мест для круга. Выбери ровную арену.");
            // The next ring starts only after this one is full, so inner rings fill first.
            out.add(pos);} left-=n; ring++; } return out; }

    /**
     * A caller who is not the owner is turned away without a message. Others get a hint when
     * airborne, riding or spectating.
     */
    public static void gather(Object player, boolean mute) throws Exception {
        // The caller's position becomes the circle centre, so it must be a stable standing spot.
        if(!Patch048.owner(player)) return; if(!Patch048.yes(Patch048.opt(player,"onGround"))||Patch048.yes(Patch048.opt(player,"isPassenger"))||Patch048.yes(Patch048.opt(player,"isSpectator"))){Patch048.msg(player,"§cВстань на землю в центре арены перед призывом."); return;}
        // Lists of more than 122 players are rejected before any search. The caller is excluded
        // from the count passed to positions.
        @SuppressWarnings("unchecked") List<Object> players=(List<Object>)intro("players",new Class<?>[0]); if(players.size()>122) throw new IllegalStateException("Слишком много игроков для катсцены.");
        // Dry run: the result is discarded. It only throws before the cutscene starts if the arena
        // cannot fit every player but the caller.
        positions(Patch048.call(player,"level"),Patch048.num(player,"getX"),Patch048.num(player,"getY"),Patch048.num(player,"getZ"),Math.max(0,players.size()-1)); intro("start",new Class<?>[]{Object.class,boolean.class},player,false);
    }

    // Moves every non-host return point into a circle facing the host; restores the old points if saving fails.
    @SuppressWarnings("unchecked")
    public static void complete() { try { Map<UUID,Object> returns=(Map<UUID,Object>)field("returns"); UUID host=(UUID)field("host"); Object hostPoint=returns.get(host); if(hostPoint==null||returns.size()<=1) return; String dim=(String)Patch048.fld(hostPoint,"dim"); double cx=((Number)Patch048.fld(hostPoint,"x")).doubleValue(), cy=((Number)Patch048.fld(hostPoint,"y")).doubleValue(), cz=((Number)Patch048.fld(hostPoint,"z")).doubleValue(); Object lv=intro("world",new Class<?>[]{String.class},dim); List<double[]> pos=positions(lv,cx,cy,cz,returns.size()-1); Map<UUID,Object> old=new LinkedHashMap<UUID,Object>(returns), fresh=new LinkedHashMap<UUID,Object>(returns); int k=0; Class<?> c=hostPoint.getClass(); Constructor<?> ctor=c.getDeclaredConstructor(String.class,double.class,double.class,double.class,float.class,float.class,String.class,boolean.class); ctor.setAccessible(true); for(Map.Entry<UUID,Object> e:old.entrySet()){ if(e.getKey().equals(host)) continue; Object p=e.getValue(); double[] d=pos.get(k++); float yaw=(float)Math.toDegrees(Math.atan2(d[0]-cx,cz-d[2])); fresh.put(e.getKey(),ctor.newInstance(dim,d[0],d[1],d[2],yaw,0f,Patch048.fld(p,"mode"),Patch048.fld(p,"gravity"))); } returns.putAll(fresh); try{intro("save", new Class<?>[0]);}catch(Exception e){returns.clear();returns.putAll(old);throw e;} } catch(Exception e){ System.err.println("[CALRAREL 053] formation: "+e); try{Object host=intro("player",new Class<?>[]{UUID.class},field("host")); if(host!=null) Patch048.msg(host,"§eПлощадка изменилась: возвращаем всех на исходные позиции.");}catch(Exception ignored){} } finally { try{intro("finish",new Class<?>[0]);}catch(Exception e){System.err.println("[CALRAREL 053] finish: "+e);} } }
}
