package ru.calrarel.legacy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Aims Ernest's ultimate only when p owns ernest, no scene is running, damage is ready, a server is set
 * and the rage timers "blocked" and "cooldown" have both passed. It casts an 18-block ray from the
 * eye along the view. The target is the nearest living entity whose box, grown by 0.25, the ray
 * clips. Spectators, passengers, vehicles and entities out of sight are skipped. An entity that
 * throws is skipped too. The start value 325 is above 18 and above 18² (324), so any hit on the
 * ray beats it. With no hit, nothing changes. Otherwise the target is stored and marks reset to 5.
 */
public final class PartyExtras { public static void prepareErnest(Object ernest,Object p){try{if(!PartyUltimate.id(p).equals(PartyUltimate.f(ernest,"owner"))||PartyUltimate.f(ernest,"scene")!=null||!Boolean.TRUE.equals(PartyUltimate.f(ernest,"damageReady"))||PartyUltimate.f(ernest,"server")==null)return;Object rage=PartyUltimate.f(ernest,"rage");long now=System.currentTimeMillis();if(now<((Number)PartyUltimate.f(rage,"blocked")).longValue()||now<((Number)PartyUltimate.f(rage,"cooldown")).longValue())return;Object level=PartyUltimate.call(p,"level");Object box=PartyUltimate.call(PartyUltimate.call(p,"getBoundingBox"),"inflate",18.0);Object eye=PartyUltimate.call(p,"getEyePosition");Object look=PartyUltimate.call(p,"getViewVector",1.0F);Object end=PartyUltimate.call(eye,"add",PartyUltimate.call(look,"scale",18.0));List entities=(List)PartyUltimate.call(level,"getEntitiesOfClass",Class.forName("net.minecraft.world.entity.LivingEntity"),box,(Predicate<Object>)e->e!=p);Object best=null;double bestD=325.0;for(Object e:entities)try{if(!IvanUltimate.live(e)||Boolean.TRUE.equals(PartyUltimate.call(e,"isSpectator"))||Boolean.TRUE.equals(PartyUltimate.call(e,"isPassenger"))||Boolean.TRUE.equals(PartyUltimate.call(e,"isVehicle"))||!Boolean.TRUE.equals(PartyUltimate.call(p,"hasLineOfSight",e)))continue;Optional hit=(Optional)PartyUltimate.call(PartyUltimate.call(PartyUltimate.call(e,"getBoundingBox"),"inflate",0.25),"clip",eye,end);if(hit.isEmpty())continue;double d=PartyUltimate.dist(eye,hit.get());if(d<bestD){bestD=d;best=e;}}catch(Exception ignored){}if(best!=null){PartyUltimate.set(ernest,"target",best);PartyUltimate.set(rage,"target",PartyUltimate.id(best));PartyUltimate.set(rage,"marks",5);PartyUltimate.set(rage,"last",now);}}catch(Exception e){System.err.println("[CALRAREL 056] Ernest target: "+e);}}
 /**
  * Returns 0 when no Ernest handler is set, otherwise the int result of its private cast.
  */
 public static int ernestCast(Object p)throws Exception{return PartyUltimate.ernest==null?0:((Number)PartyUltimate.privateCall(PartyUltimate.ernest,"cast",p)).intValue();}
 /**
  * Players with the "ernest" role keep their native state.
  */
 public static void clearSolo(UUID id)throws Exception{if(!"ernest".equals(PartyUltimate.roles.get(id)))PartyUltimate.clearNative(id);}
 // Scales the volume (and minimum volume, if given) of a playsound command down to a tenth
 public static String quiet(String c){int i=c.indexOf("playsound ");if(i<0)return c;String[] parts=c.substring(i).split("\\s+");if(parts.length<9)return c;try{parts[7]=Double.toString(Double.parseDouble(parts[7])*0.1);if(parts.length>9)parts[9]=Double.toString(Double.parseDouble(parts[9])*0.1);return c.substring(0,i)+String.join(" ",parts);}catch(Exception e){return c;}}
 /**
  * Gives the "niks" role only to owners with no role or "none", so other roles are never replaced.
  * A failure on any player ends the pass quietly.
  */
 public static void syncNiks(){try{for(Object p:PartyUltimate.players())if(NiksPowers039.owner(p)){UUID id=PartyUltimate.id(p);String role=PartyUltimate.roles.get(id);if(role==null||role.equals("none"))PartyUltimate.roles.put(id,"niks");}}catch(Exception ignored){}}
 /**
  * Runs syncNiks first so Niks owners have a role before their bits are read. Both players must be
  * distinct and non-null, with nonzero, different role bits, near each other and both ready.
  */
 public static boolean pair(Object a,Object b)throws Exception{syncNiks();if(a==null||b==null||a==b)return false;int ba=FusionPlan.bit(PartyUltimate.roles.get(PartyUltimate.id(a)));int bb=FusionPlan.bit(PartyUltimate.roles.get(PartyUltimate.id(b)));return ba!=0&&bb!=0&&ba!=bb&&FusionEngine.nearby(a,b)&&FusionEngine.ready(a)&&FusionEngine.ready(b);}
 // Bard ultimate effects: three rifts opening in a circle, orbiting dragon breath, then a final burst
 public static void bard(ThreeUltimates.Scene s){if(!"bard".equals(s.hero))return;try{int t=s.t+1;if(t==1)ThreeUltimates.vanilla(s,"block.end_portal.spawn",1.1,.8,ThreeUltimates.at(s,0.0,2.0,0.0));if(t==12||t==28||t==44){int i=(t-12)/16;double a=i*2*Math.PI/3.0;Object p=ThreeUltimates.at(s,Math.cos(a)*9.0,5+i,Math.sin(a)*9.0);ThreeUltimates.fx(s,"heritage_rift_bard",p,5.0,7.0,5.0,.15,45);ThreeUltimates.particles(s,"reverse_portal",p,40,1.7);ThreeUltimates.vanilla(s,"entity.enderman.teleport",.8,.7,p);}if(t>=24&&t<=100&&t%8==0)for(int i=0;i<3;i++){double a=t*.07+i*2*Math.PI/3.0;ThreeUltimates.particles(s,"dragon_breath",ThreeUltimates.at(s,Math.cos(a)*10.0,4.0+Math.sin(a*2.0)*2.0,Math.sin(a)*10.0),16,.8);}if(t==104){ThreeUltimates.vanilla(s,"entity.ender_dragon.growl",1.2,.75,ThreeUltimates.at(s,0.0,5.0,0.0));ThreeUltimates.particles(s,"dragon_breath",ThreeUltimates.at(s,0.0,2.0,0.0),150,5.0);ThreeUltimates.particles(s,"reverse_portal",ThreeUltimates.at(s,0.0,5.0,0.0),120,5.0);}}catch(Exception e){System.err.println("[CALRAREL 056] Bard FX: "+e);}}
}
