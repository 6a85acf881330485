/*
 * Drives a scripted third-person camera shot, started and steered by chat messages, by reading and
 * writing private fields of a separate camera object through reflection. receive parses a message,
 * resets the camera's state and stores a Profile for it. Each frame, shot and focus read the
 * camera's "age" and "ending" plus the partial tick to compute yaw, pitch, distance and look
 * target from that profile. NiksCamera and FusionCamera are asked first, and their non-null or
 * non-zero answers win. clear drops a camera's profile.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static-only helper: every method takes the camera object as a parameter instead of holding a
 * reference to it.
 */
public final class CameraDirector {
    /**
     * Keyed weakly by camera object, so an entry disappears once its camera is unreachable. A new
     * hero message replaces the old entry. The map is a plain WeakHashMap with no synchronization.
     */
    static final Map<Object, Profile> profiles = new WeakHashMap<>();
    /**
     * Reflection helpers. field searches only fields declared on the object's runtime class, so an
     * inherited field throws NoSuchFieldException. invoke calls the first declared method matching
     * the name and argument count. When overloads share both, the winner depends on
     * getDeclaredMethods order, which the platform leaves unspecified.
     */
    static Field field(Object o, String n) throws Exception { Field f=o.getClass().getDeclaredField(n); f.setAccessible(true); return f; } static Object get(Object o,String n)throws Exception{return field(o,n).get(o);} static void set(Object o,String n,Object v)throws Exception{field(o,n).set(o,v);} static Object invoke(Object o,String n,Object...a)throws Exception{for(Method m:o.getClass().getDeclaredMethods() )if(m.getName().equals(n)&&m.getParameterCount()==a.length){m.setAccessible(true); return m.invoke(o,a);} throw new NoSuchMethodException(n);} 
    /**
     * The hero id picks the key table and the focus rules. center comes from the starting message
     * and victim from VICTIM; either may stay null. release holds the camera age at RELEASE, and
     * -1 means not yet released.
     */
    static class Profile { String hero; double[] center; double[] victim; int release=-1; Profile(String h){hero=h;} }
    /**
     * Messages must start with the 17-character prefix "[CALRAREL CINEMA] ". HUD, END, VICTIM and
     * RELEASE adjust a running shot. Only the listed hero ids start a new one. A VICTIM without
     * exactly three coordinates falls through to the hero check and is dropped. A centre that
     * fails to parse stays null, so focus leaves the target alone. Any failure logs and stops the
     * camera.
     */
    public static void receive(Object camera,String msg){ FusionCamera.marker(camera,msg); WorldVfx.marker(camera,msg); if(!msg.startsWith("[CALRAREL CINEMA] "))return; try{String[] p=msg.substring(17).trim().split(" +"); String id=p[0]; if(id.equals("HUD")){UltimateHud.receive(p);return;} if(id.equals("END")){if((Boolean)get(camera,"active")) set(camera,"ending",16);return;} if(id.equals("VICTIM")){Profile pr=profiles.get(camera); if(pr!=null&&p.length==4){pr.victim=new double[]{Double.parseDouble(p[1]),Double.parseDouble(p[2]),Double.parseDouble(p[3])}; return;}} if(id.equals("RELEASE")){Profile pr=profiles.get(camera); if(pr!=null) pr.release=(Integer)get(camera,"age"); return;} if(!Set.of("NIKS","VIR","ERNEST","URIEL","AZRAIL","BARD","MIRA","IVAN","COMBO").contains(id)||!(Boolean)get(camera,"enabled"))return; if((Boolean)get(camera,"active")) invoke(camera,"stop",true); Object mc=get(camera,"mc"); Object world=((Field)get(camera,"worldField")).get(mc); Object player=((Field)get(camera,"playerField")).get(mc); if(world==null||player==null)return; set(camera,"world",world); set(camera,"player",player); Method getCamera=(Method)get(camera,"getCamera"); set(camera,"original",getCamera.invoke(get(camera,"options"))); float yaw=((Number)player.getClass().getMethod("getYRot").invoke(player)).floatValue(); set(camera,"initialYaw",yaw); set(camera,"active",true); set(camera,"age",0); set(camera,"ending",-1); set(camera,"rendered",false); invoke(camera,"apply",get(camera,"rear")); Profile pr=new Profile(id); if(p.length==4)try{pr.center=new double[]{Double.parseDouble(p[1]),Double.parseDouble(p[2]),Double.parseDouble(p[3])};}catch(NumberFormatException ignored){} profiles.put(camera,pr); }catch(Exception e){System.err.println("[CALRAREL cinema 0.6.9] "+e); try{invoke(camera,"stop",true);}catch(Exception ignored){}} }
    /**
     * Clamped smoothstep 3x²-2x³. Inputs below 0 give 0 and inputs above 1 give 1, so callers can
     * pass a raw (t-start)/span before or after its window. Example: v=0.25 gives
     * 0.0625*2.5=0.15625.
     */
    static float smooth(float v){float x=Math.max(0,Math.min(1,v)); return x*x*(3-2*x);} 
    /**
     * Each key row is {tick, yaw, pitch, distance}. The yaw is an offset from initialYaw except for
     * ERNEST, whose yaw is absolute. A NiksCamera result takes precedence. With no profile, an
     * inactive camera or any failure, the input angles are returned unchanged.
     */
    public static float[] shot(Object camera,float fallbackYaw,float fallbackPitch,float fallbackDistance,float partial){float[] niks=NiksCamera.shot(camera,fallbackYaw,fallbackPitch,fallbackDistance,partial);if(niks!=null)return niks;try{Profile pr=profiles.get(camera); if(pr==null||!(Boolean)get(camera,"active"))return new float[]{fallbackYaw,fallbackPitch,fallbackDistance}; float t=((Integer)get(camera,"age"))+partial; float yaw=(Float)get(camera,"initialYaw"); if(pr.hero.equals("COMBO")){float[] r=route(t,new float[][]{{0,145,8,9},{20,120,16,12},{42,72,42,20},{80,25,48,23},{104,10,28,16},{112,5,63,31},{128,-15,66,35},{150,-28,52,26}});return finishShot(camera,pr,t,partial,yaw+r[0],r[1],r[2],yaw);} if(pr.hero.equals("IVAN")){float[] r=route(t,new float[][]{{0,150,4,5},{18,140,9,7},{46,110,62,24},{120,82,64,25},{190,54,57,22},{213,42,27,12},{220,42,30,15},{234,40,66,34},{270,25,58,25}});return finishShot(camera,pr,t,partial,yaw+r[0],r[1],r[2],yaw);} if(pr.hero.equals("ERNEST")){float[] r=route(t,new float[][]{{0,-15,26,25},{35,-5,20,21},{60,0,30,23},{88,0,44,26},{100,0,52,27},{118,0,12,7},{140,0,12,7},{173,0,43,19},{200,8,65,29},{220,8,66,31},{232,10,72,36},{260,10,65,30}});return finishShot(camera,pr,t,partial,r[0],r[1],r[2],yaw);} if(pr.hero.equals("NIKS")){float[] r=route(t,new float[][]{{0,155,-4,8},{12,145,-6,8},{23,112,-10,9},{32,92,-20,12},{42,65,-8,15},{56,35,12,14},{75,5,22,18},{87,-15,30,21},{97,-32,60,27},{108,-38,64,29},{125,-58,48,25},{150,-80,39,21},{169,-102,25,15},{190,-123,35,17},{213,-145,38,19},{235,-166,27,15},{259,-190,35,20},{283,-212,42,22},{296,-225,48,25},{305,-232,65,35},{314,-236,67,36}});return finishShot(camera,pr,t,partial,yaw+r[0],r[1],r[2],yaw);} if(pr.hero.equals("VIR")){float[] r=route(t,new float[][]{{0,150,3,5.5f},{22,118,18,9},{48,85,32,18},{100,30,35,21},{200,-25,39,24},{360,-95,40,25},{430,-125,43,26}});if(pr.release>=0){float bt=smooth((t-pr.release)/13f);r[2]+=8*bt; r[1]+=10*bt;}return finishShot(camera,pr,t,partial,yaw+r[0],r[1],r[2],yaw);} float[][] keys; switch(pr.hero){case "URIEL": keys=new float[][]{{0,158,-4,7},{12,145,8,10},{36,110,16,14},{65,75,13,14},{100,32,17,16},{140,-10,23,19},{170,-35,38,22},{186,-50,38,24},{198,-62,42,25},{210,-80,33,21},{216,-90,18,18},{224,-95,52,32},{244,-110,57,34},{270,-130,42,25},{290,-145,35,21}};break; case "AZRAIL": keys=new float[][]{{0,155,-7,5},{16,138,-9,7},{30,102,14,12},{42,78,48,20},{54,55,57,24},{74,35,52,22},{94,12,48,21},{105,4,20,17},{119,0,49,27},{132,-14,67,37},{165,-24,50,25}};break; case "BARD": keys=new float[][]{{0,160,7,6},{28,125,20,10},{48,90,48,21},{68,58,35,19},{88,25,50,24},{104,5,64,31},{122,-10,62,34},{140,-24,45,22}};break; case "MIRA": keys=new float[][]{{0,145,8,6},{24,110,30,10},{40,80,56,21},{60,45,45,20},{80,15,53,23},{104,-12,65,30},{122,-30,63,33},{140,-45,45,22}};break; default: keys=new float[][]{{0,150,4,5},{25,120,15,9},{55,70,30,13},{79,35,40,15},{100,10,57,19},{140,0,40,16}}; } float[] r=route(t,keys); return finishShot(camera,pr,t,partial,yaw+r[0],r[1],r[2],yaw);}catch(Exception e){return new float[]{fallbackYaw,fallbackPitch,fallbackDistance};}}
    /**
     * Advances i to the last key whose tick is at or below t, so rows must be sorted by ascending
     * tick. Past the final key, that row's values hold. For t below the first tick, smooth clamps
     * the blend to 0. Example: COMBO at t=10 lies halfway between ticks 0 and 20, giving
     * smooth(0.5)=0.5, yaw offset 132.5, pitch 12 and distance 10.5.
     */
    static float[] route(float t,float[][] keys){int i=0; while(i+1<keys.length&&t>=keys[i+1][0])i++; if(i==keys.length-1)return new float[]{keys[i][1],keys[i][2],keys[i][3]}; float bt=smooth((t-keys[i][0])/(keys[i+1][0]-keys[i][0])); return new float[]{keys[i][1]+(keys[i+1][1]-keys[i][1])*bt,keys[i][2]+(keys[i+1][2]-keys[i][2])*bt,keys[i][3]+(keys[i+1][3]-keys[i][3])*bt};}
    /**
     * After RELEASE a shake decays linearly over 10 ticks. "ending" counts down from 16, blending
     * distance toward 4, pitch toward 0 and yaw back to the base. Example: ending=8 gives
     * k=smooth(0.5)=0.5.
     */
    static float[] finishShot(Object camera,Profile pr,float t,float partial,float yaw,float pitch,float distance,float baseYaw)throws Exception{if(pr.release>=0){float rt=t-pr.release; if(rt>=0&&rt<10){float k=1-rt/10; distance+=(float)Math.sin(rt*2.1)*1.4f*k; pitch+=(float)Math.sin(rt*1.7)*2.2f*k;}} int end=(Integer)get(camera,"ending"); if(end>=0){float k=smooth((16-end+partial)/16f); distance+=(4-distance)*k; pitch*=1-k; yaw+=(baseYaw-yaw)*k;} return new float[]{yaw,pitch,distance};}
    /**
     * Blends the incoming look point toward a target built from center. Without a center, the
     * input is returned. Weight k ramps over 24 ticks, so t=12 gives 0.5, while ERNEST gets 1 at
     * once; a running "ending" scales k down. NIKS uses its own factor instead: zero until tick
     * 87, full by 97, easing to 0.55 over 165–177, back toward 1 over 285–300, with the target 2
     * above center. ERNEST's target sits 43 above center, drops to +9 between ticks 60 and 100,
     * moves to the victim (or center) at height+1 by 118, then returns to center+3 over ticks
     * 140–180. The other heroes only change height, defaulting to +3.8.
     */
    public static double[] focus(Object camera,double x,double y,double z,float partial){double[] niks=NiksCamera.focus(camera,x,y,z,partial);if(niks!=null)return niks;try{Profile pr=profiles.get(camera); if(pr==null||pr.center==null)return new double[]{x,y,z}; float t=((Integer)get(camera,"age"))+partial; float k=pr.hero.equals("ERNEST")?1:smooth(t/24f); int end=(Integer)get(camera,"ending"); if(end>=0)k*=1-smooth((16-end+partial)/16f); double tx=pr.center[0],ty,tz=pr.center[2]; if(pr.hero.equals("NIKS")){float close=smooth((t-87)/10f)*(1-.45f*smooth((t-165)/12f)+.45f*smooth((t-285)/15f)); int end2=(Integer)get(camera,"ending"); if(end2>=0)close*=1-smooth((16-end2+partial)/16f); return new double[]{x+(pr.center[0]-x)*close,y+(pr.center[1]+2-y)*close,z+(pr.center[2]-z)*close};} if(pr.hero.equals("ERNEST")){if(t<60)ty=pr.center[1]+43; else if(t<100)ty=pr.center[1]+43-34*smooth((t-60)/40f); else if(t<140){float bt=smooth((t-100)/18f); double[] v=pr.victim==null?pr.center:pr.victim; tx+=(v[0]-tx)*bt; tz+=(v[2]-tz)*bt; ty=pr.center[1]+9+(v[1]+1-pr.center[1]-9)*bt;} else{float bt=smooth((t-140)/40f); double[] v=pr.victim==null?pr.center:pr.victim; tx=v[0]+(tx-v[0])*bt; tz=v[2]+(tz-v[2])*bt; ty=v[1]+1+(pr.center[1]+3-v[1]-1)*bt;}} else if(pr.hero.equals("IVAN"))ty=pr.center[1]+(t<20?1.6:t<190?1.6+1.4*smooth((t-20)/28f):t<220?3+1.5*smooth((t-190)/30f):4.5-0.8*smooth((t-220)/25f)); else if(pr.hero.equals("AZRAIL"))ty=pr.center[1]+(t<32?1.8+1.7*smooth(t/32f):t<100?3.5:t<119?3.5+5*smooth((t-100)/19f):8.5-5*smooth((t-119)/20f)); else if(pr.hero.equals("COMBO"))ty=pr.center[1]+(t<104?4.5:7.5); else if(pr.hero.equals("VIR"))ty=pr.center[1]+4.4; else if(pr.hero.equals("URIEL"))ty=pr.center[1]+(t<16?2.0+2.5*smooth(t/16f):t<216?4.5:t<224?4.5+9*smooth((t-216)/8f):t<258?13.5:5.0); else ty=pr.center[1]+3.8; return new double[]{x+(tx-x)*k,y+(ty-y)*k,z+(tz-z)*k};}catch(Exception e){return new double[]{x,y,z};}}
    /**
     * A non-zero FusionCamera value wins. With no profile the result is 200. COMBO, AZRAIL, BARD,
     * MIRA and any other id get 190. Where a value exceeds a hero's last key tick, route keeps the
     * final key's pose for the remaining ticks.
     */
    public static int timeout(Object camera){int base=FusionCamera.timeout(camera); if(base!=0)return base; Profile pr=profiles.get(camera); return pr==null?200:pr.hero.equals("VIR")?560:pr.hero.equals("ERNEST")?390:pr.hero.equals("NIKS")?345:pr.hero.equals("IVAN")?310:pr.hero.equals("URIEL")?340:190;}
    /**
     * Once removed, shot and focus return their inputs unless NiksCamera supplies a result, and
     * VICTIM or RELEASE messages are ignored until a new hero message stores a profile.
     */
    public static void clear(Object camera){profiles.remove(camera);} 
}
