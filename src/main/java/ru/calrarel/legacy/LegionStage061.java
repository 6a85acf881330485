/*
 * Stages a three-figure rise by sending Minecraft commands through IvanUltimate.cmd. spawn places,
 * at each of three fixed points, a flat sigil display and a figure display buried below ground,
 * and also calls demonSpawn and makes that slot's tagged warden invisible. frame is called with a
 * tick number: it raises the figures, swaps their poses, and fires particles and sounds on set
 * ticks, then sinks them after tick 266. end kills both displays in each slot. Every command finds
 * its displays by a tag built from the effect id, so spawn has to run before frame and end.
 */
package ru.calrarel.legacy;

import java.util.Locale;

final class LegionStage061 {
 private static final String[] COLORS={"red","blue","green"};
 private static final String[] PARTICLE={"dust{color:[1.0f,0.12f,0.06f],scale:1.4f}","dust{color:[0.1f,0.55f,1.0f],scale:1.4f}","dust{color:[0.18f,0.98f,0.35f],scale:1.4f}"};
 private static final String[] FALLBACK={"flame","soul_fire_flame","end_rod"};
 /**
  * The three points lie on a circle of radius 6 around the scene origin, 120 degrees apart
  * (6·sin60 ≈ 5.196, 6·cos60 = 3).
  */
 private static final double[] X={-5.196,5.196,0.0},Z={3.0,3.0,-6.0};
 /**
  * Each tag joins the slot index with the first eight characters of the effect id, so the id
  * string must be at least eight characters long.
  */
 private static String tag(ThreeUltimates.Scene s,int i){return "arc_legion61_"+i+"_"+s.fx.id.toString().substring(0,8);} private static String sigilTag(ThreeUltimates.Scene s,int i){return tag(s,i)+"_sigil";}
 /**
  * A failed command is printed and dropped, so one error does not stop the later commands in the
  * same tick.
  */
 private static void cmd(ThreeUltimates.Scene s,String c){try{IvanUltimate.cmd(s.fx,c);}catch(Exception e){System.err.println("[CALRAREL LEGION FX] "+e.getMessage());}}
 private static String loc(ThreeUltimates.Scene s,double x,double y,double z)throws Exception{return IvanUltimate.pos(ThreeUltimates.at(s,x,y,z));} private static String f(String t,Object...v){return String.format(Locale.ROOT,t,v);}

 /**
  * A sigil is a 4.7×1×4.7 slab just above the ground. A figure starts with its idle model at y
  * −3.1, below the ground, so frame can lift it into view.
  */
 private static void spawnItem(ThreeUltimates.Scene s,int i,boolean sigil)throws Exception{String m="calrarel_legacy:legion_"+(sigil?"sigil_":"")+COLORS[i]+(sigil?"":"_idle");String t=sigil?sigilTag(s,i):tag(s,i),tr=sigil?"{translation:[0f,0.04f,0f],left_rotation:[0f,0f,0f,1f],scale:[4.7f,1f,4.7f],right_rotation:[0f,0f,0f,1f]}":"{translation:[0f,1.50f,0f],left_rotation:[0f,0f,0f,1f],scale:[3.30f,3.30f,3.30f],right_rotation:[0f,0f,0f,1f]}";double y=sigil?0.07:-3.1;
 cmd(s,f("summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"%s\"}},item_display:\"none\",billboard:\"fixed\",brightness:{sky:15,block:15},view_range:2.0f,width:4f,height:4f,interpolation_duration:3,transformation:%s}",loc(s,X[i],y,Z[i]),s.fx.tag,t,m,tr));}

 private static void pose(ThreeUltimates.Scene s,int i,String p){String m="calrarel_legacy:legion_"+COLORS[i]+"_"+p;cmd(s,f("data merge entity @e[type=minecraft:item_display,tag=%s,limit=1] {item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"%s\"}}}",tag(s,i),m));}

 static void spawn(ThreeUltimates.Scene s)throws Exception{
  // The offsets are copied into ThreeUltimates before the loop that calls demonSpawn.
  for(int i=0;i<3;i++){ThreeUltimates.X[i]=X[i];ThreeUltimates.Z[i]=Z[i];}
  for(int i=0;i<3;i++){spawnItem(s,i,true);ThreeUltimates.demonSpawn(s,i);cmd(s,f("effect give @e[type=minecraft:warden,tag=%s] minecraft:invisibility 1000 0 true",ThreeUltimates.demonTag(s,i)));spawnItem(s,i,false);ThreeUltimates.sound(s,"legion61_rise_"+COLORS[i],0.72,0.85+i*0.07);}
  ThreeUltimates.fx(s,"sigil84_uriel",ThreeUltimates.at(s,0,0.1,0),30,0.04,30,0.08,45);ThreeUltimates.sound(s,"legion61_rift",0.82,0.76);
 }

 static void frame(ThreeUltimates.Scene s,int fr)throws Exception{
  // Ease-out cubic over ticks 1 to 36. At tick 2, t = 1/35 and q ≈ 0.084, so y ≈ −2.84. At tick
  // 36, q = 1 and the figure stands at y = 0.
  if(fr>=2&&fr<=36&&(fr%2==0||fr==36)){double q=1.0-Math.pow(1.0-Math.min(1,(fr-1)/35.0),3);for(int i=0;i<3;i++)cmd(s,f("tp @e[type=minecraft:item_display,tag=%s,limit=1] %s",tag(s,i),loc(s,X[i],-3.1+3.1*q,Z[i])));}
  // Pose schedule: cast at tick 13, idle at 31, cast again at 37, idle at 55.
  if(fr==13)for(int i=0;i<3;i++)pose(s,i,"cast"); if(fr==31)for(int i=0;i<3;i++)pose(s,i,"idle"); if(fr==37)for(int i=0;i<3;i++)pose(s,i,"cast"); if(fr==55)for(int i=0;i<3;i++)pose(s,i,"idle");
  if(fr<40&&fr%4==0)for(int i=0;i<3;i++){Object a=ThreeUltimates.at(s,X[i],0.25,Z[i]);ThreeUltimates.particles(s,FALLBACK[i],a,16,0.7);ThreeUltimates.particles(s,"smoke",a,12,0.7);cmd(s,f("particle minecraft:%s %s 0.8 0.6 0.8 0.1 12 force @a[distance=..40]",PARTICLE[i],IvanUltimate.pos(a)));}
  if(fr==8||fr==20||fr==32)for(int i=0;i<3;i++){Object a=ThreeUltimates.at(s,X[i],0,Z[i]);ThreeUltimates.particles(s,"campfire_cosy_smoke",a,22,1);ThreeUltimates.vanilla(s,"entity.warden.emerge",1.25,0.72+i*0.12,a);ring(s,i,fr);}
  if(fr==38){for(int i=0;i<3;i++)ring(s,i,fr);ThreeUltimates.vanilla(s,"block.beacon.power_select",1.4,0.52,ThreeUltimates.at(s,0,1,0));}
  if(fr==40){for(int i=0;i<3;i++){Object a=ThreeUltimates.at(s,X[i],2.0,Z[i]);ThreeUltimates.particles(s,FALLBACK[i],a,65,1.3);ThreeUltimates.particles(s,"flash",a,1,0.01);}ThreeUltimates.sound(s,"legion61_blast",0.36,0.83);}
  if(fr>40&&fr<240&&fr%16==0)for(int i=0;i<3;i++)ThreeUltimates.particles(s,FALLBACK[i],ThreeUltimates.at(s,X[i],2.0,Z[i]),8,0.35);
  // This is a linear sink. At tick 266, q = 0 and y = 0. At tick 280, q = 1 and y = −2.8.
  if(fr>=266&&fr<=280&&fr%2==0){double q=(fr-266)/14.0;for(int i=0;i<3;i++)cmd(s,f("tp @e[type=minecraft:item_display,tag=%s,limit=1] %s",tag(s,i),loc(s,X[i],-2.8*q,Z[i])));}
 }

 /**
  * Places ten points on a circle of radius 1.9. The start angle moves by fr·0.05 radians, so each
  * ring is turned a little from the one before.
  */
 private static void ring(ThreeUltimates.Scene s,int i,int fr)throws Exception{for(int d=0;d<10;d++){double a=d*2*Math.PI/10+fr*0.05;Object p=ThreeUltimates.at(s,X[i]+1.9*Math.cos(a),0.12,Z[i]+1.9*Math.sin(a));ThreeUltimates.particles(s,FALLBACK[i],p,2,0.12);}}
 static void end(ThreeUltimates.Scene s){for(int i=0;i<3;i++){cmd(s,"kill @e[type=minecraft:item_display,tag="+tag(s,i)+"]");cmd(s,"kill @e[type=minecraft:item_display,tag="+sigilTag(s,i)+"]");}}
}
