/*
 * Keeps one Watch per caster from ability messages and picks which one to show. receive reads the
 * caster UUID from the second field and a tag from the third: a hero tag starts a fresh Watch, and
 * later tags fill in portals, dash ends, the fusion mask and release or end times, stamped with
 * that Watch's age. tick ages every Watch, drops stale ones and returns the nearest, and player
 * locates its caster. Both receive and tick clear all watches when the level object changes.
 */
package ru.calrarel.legacy.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks ability markers received for casters, keyed by caster UUID, and
 * picks the watch closest to the local player.
 */
final class ObserverVfx {
  static class Watch {
    UUID owner; String hero; double[] center; double[][] portals = new double[7][];
    /**
     * Tick stamps start as sentinels: release and ending stay -1 until their tag arrives, and
     * dashTick starts far in the past.
     */
    int[] portalTick = new int[7]; double[] from, to; int fusionMask; int age; int release = -1;
    int dashTick = -1000; int ending = -1; Watch(UUID o,String h,double[] c){owner=o;hero=h;center=c;}
  }
  static final Map<UUID,Watch> watches=new HashMap<>(); static Object world;
  static boolean accepts(String h){return Set.of("NIKS","VIR","ERNEST","URIEL","AZRAIL","IVAN","BARD","MIRA","COMBO").contains(h);}

  static double[] point(String[] p, int i){
    return new double[]{Double.parseDouble(p[i]),Double.parseDouble(p[i+1]),Double.parseDouble(p[i+2])};}

  static void receive(Object client,String[] p){
    try{
      if(p.length<3)return; Object level=WorldVfx.get(WorldVfx.get(client,"mc"),"level");
      if(level!=world){watches.clear();world=level;} if(level==null)return;
      UUID owner=UUID.fromString(p[1]); String tag=p[2];
      if(accepts(tag)&&p.length==6){watches.put(owner,new Watch(owner,tag,point(p,3)));return;}
      Watch w=watches.get(owner); if(w==null)return;
      if(tag.equals("FUSION")&&p.length==4){w.fusionMask=Integer.parseInt(p[3]);return;}
      if(tag.equals("END")){w.ending=w.age;return;}
      if(tag.equals("RELEASE")){if(w.release<0)w.release=w.age;return;}
      if(p.length!=6)return; double[] d=point(p,3);
      // VFXP0 to VFXP6 fill one of seven portal slots, so VFXP3 sets portals[3]; a non-digit or a
      // digit above 6 gives an index outside 0..6 and is dropped. Malformed numbers or UUIDs land
      // in the catch and are ignored.
      if(tag.startsWith("VFXP")&&tag.length()==5){int i=tag.charAt(4)-'0';if(i>=0&&i<7){w.portals[i]=d;w.portalTick[i]=w.age;}}
      else if(tag.equals("VFXFROM")){w.from=d;w.dashTick=w.age;}
      else if(tag.equals("VFXTO")){w.to=d;w.dashTick=w.age;}
    }catch(Exception ignored){}
  }

  /** Squared distance between two points. */
  static double distance(double[] a,double[] b){return (a[0]-b[0])*(a[0]-b[0])+(a[1]-b[1])*(a[1]-b[1])+(a[2]-b[2])*(a[2]-b[2]);}

  static Watch tick(Object minecraft) throws Exception{
    Object level=WorldVfx.get(minecraft,"level");if(level!=world){watches.clear();world=level;}if(level==null)return null;
    watches.values().forEach(w->w.age++);
    // A Watch expires after 1800 ticks, or 13 ticks after END: with END at age 20 it is removed
    // once age reaches 33.
    watches.values().removeIf(w->w.age>1800||w.ending>=0&&w.age-w.ending>12);
    Object player=WorldVfx.get(minecraft,"player");if(player==null)return null;
    double[] p=WorldVfx.xyz(WorldVfx.call(player,"position")); Watch best=null;double bestDistance=64*64;
    // Starting at 64 squared means only watches nearer than 64 blocks qualify, and a tie keeps the
    // first one found.
    for(Watch w:watches.values()){double x=distance(w.center,p); if(x<bestDistance){bestDistance=x;best=w;}} return best;
  }

  static double[] player(Watch w,Object minecraft){
    try{Object ply=WorldVfx.call(WorldVfx.get(minecraft,"level"),"getPlayerByUUID",w.owner);
      if(ply!=null)return WorldVfx.xyz(WorldVfx.call(ply,"position"));}catch(Exception ignored){}
    return w.to==null?w.center:w.to;}
}
