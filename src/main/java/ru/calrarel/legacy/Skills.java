/*
 * Registers an archeonskill command whose subcommands 1–4 call cast with slots 0–3, and holds the
 * built-in skill logic in castOriginal. castOriginal resolves the caster's hero index and refuses
 * while a ritual, ability or fusion is running. It also checks a per-player array of nanoTime
 * deadlines in cooldowns. It then gathers up to eight nearest hostile mobs with foes and the
 * nearby party with allies, and applies the hero*4+slot case through hit, effect and heal. Finally
 * it stamps the cooldown from SkillCatalog.CD, plays fx and hints the skill name, while hero 0
 * takes its own path through NiksPowers039.cast.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Each player has one array of four nanoTime deadlines, shared by every hero they play. The weak
 * set keeps a dispatcher registered only once without holding it alive.
 */
public final class Skills { static final Map<UUID,long[]> cooldowns=new HashMap<UUID,long[]>(); static final Set<Object> registered=Collections.newSetFromMap(new WeakHashMap<Object,Boolean>());
 /**
  * NiksPowers039.register runs before the repeat check, so it runs on every call. Subcommands
  * "1"–"4" map to slots 0–3, and failures are only logged.
  */
 public static void register(Object dispatcher){
    // Команда archeonskill с подкомандами 1-4 для слотов способностей
    NiksPowers039.register(dispatcher); try{ if(!registered.add(dispatcher)) return; Object root=PartyUltimate.literal("archeonskill"); for(int i=0;i<4;i++){ final int s=i; Object slot=PartyUltimate.handler(PartyUltimate.literal(String.valueOf(i+1)), ctx->cast(ctx,s)); PartyUltimate.call(root,"then",slot);} PartyUltimate.call(dispatcher,"register",root);}catch(Exception e){System.err.println("[CALRAREL 0.9.14] skill registration: "+e);} }
 /**
  * Both helpers take the cast so every case has the same call shape. effect forwards name, seconds
  * and amplifier unchanged to IvanUltimate.effect. heal never reads the cast and invokes the
  * target's own heal method reflectively with the float amount; the ally-healing cases other than
  * case 12 use this heal rather than IvanUltimate.heal. An exception thrown here leaves
  * castOriginal before the line that writes cd[slot], so the slot stays uncharged and no fx or
  * hint follows.
  */
 static void effect(IvanUltimate.Cast c,Object t,String name,int sec,int amp)throws Exception{IvanUltimate.effect(c,t,name,sec,amp);} static void heal(IvanUltimate.Cast c,Object t,float amount)throws Exception{ PartyUltimate.call(t,"heal",amount); }
 /**
  * The caster is always first. Others must be alive, on the same level, in range, and either hold
  * a role or count as an ally.
  */
 static List<Object> allies(IvanUltimate.Cast c,double range)throws Exception{List<Object> out=new ArrayList<Object>();out.add(c.p);for(Object t:PartyUltimate.players()) if(t!=c.p&&IvanUltimate.live(t)&&PartyUltimate.call(t,"level")==c.level&&!(PartyUltimate.dist(c.center,PartyUltimate.pos(t))>range*range)) if(PartyUltimate.roles.containsKey(PartyUltimate.id(t))||IvanUltimate.ally(c,t)) out.add(t); return out;}
 /**
  * The result is nearest first and capped at 8. A target whose distance throws sorts as 999, so it
  * comes last.
  */
 static List<Object> foes(IvanUltimate.Cast c,double range)throws Exception{List<Object> out=new ArrayList<Object>();for(Object e:IvanUltimate.entities(c,"net.minecraft.world.entity.Mob")) if(HostileTargets.eligible(e,c.p)&&IvanUltimate.live(e)&&PartyUltimate.dist(c.center,PartyUltimate.pos(e))<=range*range)out.add(e);out.sort(Comparator.comparingDouble(x->{try{return PartyUltimate.dist(c.center,PartyUltimate.pos(x));}catch(Exception ignored){return 999.0;}}));return out.subList(0,Math.min(8,out.size()));}
 /**
  * Only the first max targets are touched. The effect is skipped for a target the damage killed.
  */
 static void hit(IvanUltimate.Cast c,List<Object> foes,float damage,String effect,int sec,int amp,int max)throws Exception{int n=0;for(Object f:foes){if(n++>=max)break;if(damage>0)IvanUltimate.damage(c,f,damage);if(effect!=null&&IvanUltimate.live(f))effect(c,f,effect,sec,amp);}}
 /**
  * This draws eight points 45° apart on a ring that widens with the slot: 1.2 for slot 0, up to
  * 3.3 for slot 3.
  */
 static void fx(IvanUltimate.Cast c,int hero,int slot)throws Exception{RequiemVfx.ability(c,hero,slot);String particle=SkillCatalog.PARTICLES[hero];Object center=PartyUltimate.add(c.center,0.0,1.0,0.0);for(int i=0;i<8;i++){double a=i*Math.PI/4.0,r=1.2+slot*0.7;IvanUltimate.particle(c,particle,PartyUltimate.add(center,Math.cos(a)*r,Math.sin(a*2)*0.35,Math.sin(a)*r),0.12,0.2,0.12,3);}IvanUltimate.sound(c,SkillCatalog.SOUNDS[hero],0.85f,1f);}
 /**
  * The remaining wait rounds up to whole seconds, so 1.2 s shows as 2 s. Slot 3 searches 8 blocks
  * for both sides; other slots search 6 for foes and 5 for allies. Hero 0 is charged only when
  * NiksPowers039.cast succeeds.
  */
 static int castOriginal(Object ctx,int slot)throws Exception{ if(NiksPowers039.blockCast(ctx)) return 0; Object source=PartyUltimate.call(ctx,"getSource"),p=PartyUltimate.call(source,"getPlayerOrException"); UUID id=PartyUltimate.id(p); int hero=NiksCombat016.owner(p)?0:SkillCatalog.hero(PartyUltimate.roles.get(id)); if(hero<0){PartyUltimate.hint(p,"§7У этого Наследия нет нового навыка в данном слоте.");return 0;} if(HeritageRitual.locked(p)||PartyUltimate.busy(p)||FusionEngine.busy(p)){PartyUltimate.hint(p,"§cСначала заверши текущую способность или церемонию.");return 0;} long now=System.nanoTime();long[] cd=cooldowns.computeIfAbsent(id,k->new long[4]); if(cd[slot]>now){PartyUltimate.hint(p,"§cПерезарядка: "+((cd[slot]-now+999999999L)/1000000000L)+" с.");return 0;} Object server=PartyUltimate.call(source,"getServer");IvanUltimate.Cast c=new IvanUltimate.Cast(p,source,server); if(hero==0){ if(!NiksPowers039.cast(c,slot))return 0; cd[slot]=now+SkillCatalog.CD[0][slot]*1_000_000_000L;PartyUltimate.hint(p,"§b"+SkillCatalog.NAMES[0][slot]+" §7— "+SkillCatalog.CD[0][slot]+" с.");return 1;} List<Object> foes=foes(c,slot==3?8:6),friends=allies(c,slot==3?8:5); switch(hero*4+slot){
 // Вир
 case 4:hit(c,foes,7,"slowness",3,1,3);break;case 5:effect(c,p,"invisibility",5,0);effect(c,p,"speed",5,1);break;case 6:hit(c,foes,4,"levitation",1,0,5);break;case 7:effect(c,p,"resistance",7,1);effect(c,p,"absorption",10,0);break;
 // Эрнест
 case 8:hit(c,foes,8,null,0,0,2);effect(c,p,"strength",4,0);break;case 9:effect(c,p,"speed",4,2);effect(c,p,"jump_boost",4,1);break;case 10:hit(c,foes,2,"slowness",3,3,8);break;case 11:heal(c,p,5);effect(c,p,"strength",5,0);break;
 // Иван
 case 12:for(Object a:friends)IvanUltimate.heal(c,a,4);break;case 13:hit(c,foes,2,"weakness",7,1,8);break;case 14:for(Object a:friends){effect(c,a,"resistance",6,0);effect(c,a,"regeneration",5,0);}break;case 15:hit(c,foes,4,"poison",5,0,4);break;
 // Азраил
 case 16:for(Object a:friends)effect(c,a,"absorption",10,0);break;case 17:effect(c,p,"slow_falling",10,0);effect(c,p,"speed",6,1);break;case 18:hit(c,foes,8,null,0,0,2);break;case 19:for(Object a:friends){heal(c,a,5);effect(c,a,"resistance",5,0);}break;
 // Уриэль
 case 20:hit(c,foes,4,"weakness",6,0,5);break;case 21:hit(c,foes,7,null,0,0,2);break;case 22:hit(c,foes,2,"slowness",4,2,6);break;case 23:effect(c,p,"strength",6,0);effect(c,p,"resistance",6,0);effect(c,p,"speed",6,0);break;
 // Бард
 case 24:hit(c,foes,2,"slowness",5,1,8);break;case 25:hit(c,foes,6,"levitation",1,0,3);break;case 26:for(Object a:friends){heal(c,a,4);effect(c,a,"regeneration",4,0);}break;case 27:for(Object a:friends){effect(c,a,"night_vision",25,0);effect(c,a,"resistance",4,0);}break;
 // Мира
 case 28:hit(c,foes,3,"slowness",5,2,6);break;case 29:effect(c,p,"jump_boost",7,2);effect(c,p,"speed",5,1);break;case 30:for(Object a:friends){heal(c,a,3);effect(c,a,"regeneration",6,0);}break;case 31:hit(c,foes,3,"weakness",5,1,6);for(Object a:friends)effect(c,a,"resistance",5,0);break;
 // The case number is hero*4+slot, so hero 3, slot 2 is 14. The cooldown is set before the effects
 // run, so a failed effect still costs the wait.
 default:return 0;} cd[slot]=now+SkillCatalog.CD[hero][slot]*1_000_000_000L; try{fx(c,hero,slot);}catch(Exception e){System.err.println("[CALRAREL skills FX] "+e);} PartyUltimate.hint(p,"§b"+SkillCatalog.NAMES[hero][slot]+" §7— "+SkillCatalog.CD[hero][slot]+" с.");return 1; }
 /**
  * Every archeonskill subcommand lands here with its slot index 0–3. The integer from
  * LegionSeal059.skillCast becomes the command result, and any exception it throws propagates to
  * the handler built in register.
  */
 static int cast(Object ctx,int slot)throws Exception{return LegionSeal059.skillCast(ctx,slot);} }
