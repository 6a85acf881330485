/*
 * Plays a timed visual sequence of short-lived item_display effects around a context's center,
 * keyed to the context tick t. frame first drives AngelModel.frame and then spawns the effects
 * scheduled for fixed ticks, recording each in live with its birth tick. It then ages every
 * recorded effect: one tick after birth the effect starts interpolating to its end size over
 * life-2 ticks, and it is killed once its age reaches life. directed remembers which contexts were
 * reported to SceneDirector. cleanup clears the state of both classes and kills every display that
 * carries the context tag.
 */
package ru.calrarel.legacy.ernest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ru.calrarel.legacy.SceneDirector;

public final class ErnestFx {
    /**
     * One spawned display. born is the context tick at spawn, size and end are the start and
     * target scales, floor lays it flat, and roll turns the upright ones.
     */
    record Effect(String tag, int born, int life, double size, double end, boolean floor, double roll) {}
    static final Map<Object, List<Effect>> live = new WeakHashMap<>();
    /**
     * Holds each context whose caster was reported to SceneDirector, so markAt runs at most once
     * and cleanup calls mark only for these.
     */
    static final Set<Object> directed = Collections.newSetFromMap(new WeakHashMap<>());
    static Object f(Object o, String n) throws Exception { Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(o); }
    static double n(Object o,String n)throws Exception{return ((Number)f(o,n)).doubleValue();}
    /**
     * Needs a run method declared on self's class taking Object and String. The command is issued
     * with the context's source.
     */
    static String s(String f,Object...v){return String.format(Locale.ROOT,f,v);}    static void run(Object self, Object ctx, String command)throws Exception{java.lang.reflect.Method m=self.getClass().getDeclaredMethod("run",Object.class,String.class);m.setAccessible(true);m.invoke(self,f(ctx,"source"),command);}

    /**
     * Floor effects get a fixed quarter turn about x so the image lies flat, and their roll is
     * ignored. Upright effects turn roll radians about z. Scale applies to x and y only.
     */
    static String tr(double size,boolean floor,double roll){double h=roll/2;return s("{translation:[0f,0f,0f],left_rotation:[%.6ff,%.6ff,%.6ff,%.6ff],scale:[%.4ff,%.4ff,1f],right_rotation:[0f,0f,0f,1f]}",
        floor?Math.sqrt(.5):0,0d,floor?0d:Math.sin(h),floor?Math.sqrt(.5):Math.cos(h),size,size);}    static void spawn(Object self, Object ctx, String key,String model,double ox,double oy,double oz,double size,double end,boolean floor,double roll,int life)throws Exception{
        // Selectors later match one entity by this tag, so spawns that repeat put the tick, side
        // or index in the key to keep tags apart.
        String tag=f(ctx,"tag")+"_fx56_"+key; Object center=f(ctx,"center");
        // Every effect also carries the plain context tag, which is what cleanup's single kill
        // matches. Upright effects billboard vertically.
        run(self,ctx,s("summon minecraft:item_display %.4f %.4f %.4f {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:%s\"}},item_display:\"none\",billboard:\"%s\",brightness:{sky:15,block:15},view_range:3f,width:20f,height:20f,shadow_radius:0f,transformation:%s}",
            n(center,"x")+ox,n(center,"y")+oy,n(center,"z")+oz,f(ctx,"tag"),tag,model,floor?"fixed":"vertical",tr(size,floor,roll)));
        // born is the same t that the aging loop in frame later subtracts from.
        live.computeIfAbsent(ctx,k->new ArrayList<>()).add(new Effect(tag,(int)n(ctx,"t"),life,size,end,floor,roll));
    }    public static void ring(Object self, Object ctx,int index,double y,double size,double end,String material){
        // Index 0 and 4 use the sigil model and the others the wave. Scales are 2.4 times the
        // inputs, with the end capped at 42, so size 3 and end 20 grow from 7.2 to 42. Index 4
        // lives 32 ticks and the others 22.
        try{spawn(self,ctx,"ring"+index,index==4||index==0?"ernest_sigil56":"ernest_wave56",0,y+.08,0,2.4*size,Math.min(42,2.4*end),true,0,index==4?32:22);}catch(Exception e){log(e);}
    }

    /**
     * A floor ring at index 8 that grows from 4.8 to 28.8 over 22 ticks.
     */
    public static void shock(Object self, Object ctx){ring(self,ctx,8,.3,2,12,"redstone_block");}

    public static void trail(Object self, Object ctx,int step){
        try{
            // Each step adds three mirrored pairs of slashes, and their keys end in _0 or _2 from
            // side+1.
            for(int side:new int[]{-1,1})spawn(self,ctx,"slash"+step+"_"+(side+1),"ernest_slash56",side*3,5.7,0,8.7,11.4,false,side*.55,14);
            for(int side:new int[]{-1,1})spawn(self,ctx,"edge58"+step+"_"+(side+1),"ernest_slash56",side*4.4,3.8,1.8,4,10.8,false,side*.95,12);
            for(int side:new int[]{-1,1})spawn(self,ctx,"echo"+step+"_"+(side+1),"ernest_slash56",side*3.4,6.2,.5,5.4,9.8,false,side*.84,18);
        }catch(Exception e){log(e);}
    }

    /**
     * A single try covers the whole tick, so an exception from any spawn or command skips the
     * remaining spawns and the aging for that tick, and is only logged.
     */
    public static void frame(Object self, Object ctx){try{
        int t=(int)n(ctx,"t"); AngelModel.frame(self,ctx);
        // directed.add returns false for a context already recorded, so the marker is sent once,
        // and errors from it are ignored.
        if(t==1&&directed.add(ctx))try{SceneDirector.markAt(f(ctx,"caster"),"ERNEST",f(ctx,"center"));}catch(Exception ignored){}
        if(t==1){
            spawn(self,ctx,"heaven_gate","ernest_heaven_gate60",0,43,9,17,24,false,0,57);
            for(int side:new int[]{-1,1}){
                spawn(self,ctx,"heaven_cloud"+side,"ernest_heaven_cloud60",side*12,43,7,12,17,false,side*.12,58);
                spawn(self,ctx,"heaven_ray"+side,"ernest_heaven_ray60",side*6.5,35,5,12,18,false,side*.18,59);
            }
        }
        if(t==14||t==30)for(int side:new int[]{-1,1}){
            spawn(self,ctx,"heaven_curtain"+t+"_"+side,"ernest_heaven_cloud60",side*11,48,-3,11,19,false,side*.25,26);
            spawn(self,ctx,"heaven_column"+t+"_"+side,"ernest_heaven_ray60",side*6.5,41,7,14,22,false,side*.08,30);
        }
        if(t==1||t==24)spawn(self,ctx,"heaven_arch64_"+t,"ernest_heaven_gate60",0,48,13,20,30,false,0,38);
        if(t==34||t==46)for(int side:new int[]{-1,1})spawn(self,ctx,"heaven_halo"+t+"_"+side,"ernest_heaven_gate60",side*6.5,40,4,4.5,8,false,0,22);
        if(t>=60&&t<=96&&t%4==0){
            // One pair every four ticks from 60 to 96, following the angel's descent with the same
            // formula. rise is 34 at tick 60 and 3.4 at tick 96, and the pair is placed 10 above
            // it.
            double rise=34*(1-(t-60)/40.0);
            for(int side:new int[]{-1,1})spawn(self,ctx,"heaven_trail"+t+"_"+side,"ernest_heaven_ray60",side*6.5,rise+10,1.6,6,9.5,false,side*.1,12);
        }
        // On ticks 8, 32 and so on up to 200, four floor runes are placed 90 degrees apart on a
        // radius-8 circle. They are rotated a further .045 radians per tick, so at t=32 they start
        // at 1.44 radians.
        if(t>=8&&t<=200&&t%24==8){
            double turn=t*.045;
            for(int i=0;i<4;i++){
                double a=turn+i*Math.PI/2;
                spawn(self,ctx,"rune58_"+t+"_"+i,"ernest_sigil56",Math.cos(a)*8,.19,Math.sin(a)*8,1.8,3.2,true,0,25);
            }
        }
        if(t==40||t==60||t==100||t==140||t==180)for(int side:new int[]{-1,1}){
            spawn(self,ctx,"wing58_"+t+"_"+side,"ernest_slash56",side*8.5,4,2.8,3.8,7.5,false,side*.85,20);
            spawn(self,ctx,"ground58_"+t+"_"+side,"ernest_wave56",side*6.5,.16,0,2,9,true,0,20);
        }
        if(t==1||t==35||t==75||t==115||t==155||t==195){
            spawn(self,ctx,"halo"+t,"ernest_sigil56",0,.17,0,5,16,true,0,28);
            spawn(self,ctx,"crown"+t,"ernest_wave56",0,10.5,0,3,9,true,0,23);
        }
        // At tick 100, where the angel's lift has reached 0, the victim is handed to
        // SceneDirector.
        if(t==100)SceneDirector.sendVictim(f(ctx,"caster"),f(ctx,"victim"));
        if(t==100||t==120)for(int side:new int[]{-1,1}){
            spawn(self,ctx,"land61_"+t+"_"+side,"ernest_heaven_ray60",side*6.5,8,2.8,6,16,false,0,18);
            spawn(self,ctx,"landSeal61_"+t+"_"+side,"ernest_sigil56",side*6.5,.22,0,4,14,true,0,23);
        }
        if(t==194||t==206||t==216)for(int side:new int[]{-1,1})
            spawn(self,ctx,"judgment61_"+t+"_"+side,"ernest_slash56",side*4.5,7,0,7,15,false,side*.65,15);
        if(t==220){
            // Tick 220 releases the caster in SceneDirector together with the final burst.
            spawn(self,ctx,"stellar69_gold","stellar69_ernest",0,5,0,7,18,false,0,20);SceneDirector.release(f(ctx,"caster"));
            spawn(self,ctx,"divine64","ernest_heaven_ray60",0,13,0,8,22,false,0,23);
            // Six cracks at 60-degree steps on radius 8, each rolled by its own angle.
            for(int i=0;i<6;i++){
                double a=i*Math.PI/3;
                spawn(self,ctx,"crack64_"+i,"ernest_slash56",Math.cos(a)*8,.42,Math.sin(a)*8,4,15,true,a,24);
            }
        }
        if(t==205||t==220||t==240)for(int i=0;i<6;i++){
            double a=i*Math.PI/3;
            spawn(self,ctx,"final58_"+t+"_"+i,"ernest_sigil56",Math.cos(a)*9,.21,Math.sin(a)*9,2,5,true,0,20);
        }
        if(t==205||t==220||t==240){
            spawn(self,ctx,"crossA"+t,"ernest_slash56",0,5.5,0,6,19,false,.78,20);
            spawn(self,ctx,"crossB"+t,"ernest_slash56",0,5.5,0,6,19,false,-.78,20);
            spawn(self,ctx,"finalWave"+t,"ernest_wave56",0,.23,0,5,38,true,0,25);
        }
        // Age live effects: start their interpolation one tick after spawn, remove them once their life runs out.
        List<Effect> effects=live.get(ctx); if(effects==null)return;
        // Effects spawned this tick have age 0 and are skipped. Interpolating over life-2 ticks
        // from age 1 ends at age life-1, one tick before the kill.
        Iterator<Effect> it=effects.iterator();
        while(it.hasNext()){Effect fx=it.next();String sel="@e[type=minecraft:item_display,tag="+fx.tag+",limit=1]";int age=t-fx.born;
            if(age==1)run(self,ctx,"data merge entity "+sel+" {start_interpolation:0,interpolation_duration:"+(fx.life-2)+",transformation:"+tr(fx.end,fx.floor,fx.roll)+"}");
            // Removing through the iterator keeps the list consistent while it is walked, and an
            // age already past life still triggers exactly one kill.
            if(age>=fx.life){run(self,ctx,"kill "+sel);it.remove();}
        }
    }catch(Exception e){log(e);}}

    /**
     * State is dropped before any command runs, so a failing kill still leaves no records. The
     * final kill matches angel parts and effects alike, since both carry the context tag.
     */
    public static void cleanup(Object self, Object ctx){if(ctx==null)return;AngelModel.cleanup(ctx);live.remove(ctx);try{if(directed.remove(ctx))try{SceneDirector.mark(f(ctx,"caster"),"ERNEST",true);}catch(Exception ignored){}run(self,ctx,"kill @e[type=minecraft:item_display,tag="+f(ctx,"tag")+"]");}catch(Exception e){log(e);}}
    static void log(Exception e){System.err.println("[CALRAREL Ernest FX 0.5.6] "+e);}
}
