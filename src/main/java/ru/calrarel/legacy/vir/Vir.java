/*
 * Implements a Fabric mod initializer that runs a charge-and-release area ability using only
 * reflection against game classes. onInitialize registers proxy listeners for command
 * registration, end of server tick and server stopping. Commands create one Scene per player. Each
 * tick advances every Scene: while charging it opens portals and periodically refreshes and slows
 * targets; after release it fires two damage waves at fixed tick offsets, clears display roles,
 * and finish removes the Scene and starts a cooldown. Game calls are resolved by method name and
 * argument count. Most visuals and sounds are delegated to helper classes that receive this
 * instance and the Scene.
 */
package ru.calrarel.legacy.vir;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;

import ru.calrarel.legacy.HostileTargets;
import ru.calrarel.legacy.PartyUltimate;
import ru.calrarel.legacy.QuietCommands;
import ru.calrarel.legacy.RequiemVfx;
import ru.calrarel.legacy.ShootingAudio;

/**
 * One instance holds all ability state; tick refreshes the server reference, and the commands
 * check it before acting.
 */
public final class Vir implements ModInitializer {
    /**
     * Captured on every end-of-tick event and nulled on server stop; while null, menu and cast
     * refuse to start.
     */
    private Object server;
    /**
     * Held in memory only, so it is lost on restart; each bind overwrites the previous player.
     */
    private UUID tester;
    /**
     * Caches block states by the lowercase key, resolved by upper-casing it to a static field name
     * on the blocks class.
     */
    private final Map<String,Object> blocks = new HashMap<>();
    private final Map<String,Object> particles = new HashMap<>();
    /**
     * Wall-clock milliseconds before which g drops further error logs.
     */
    private long nextError;

    interface Action { void run() throws Exception; }
    /**
     * The returned int is the command result: say yields 1, and node turns any thrown failure into
     * 0.
     */
    interface Cmd { int run(Object source) throws Exception; }

    record P(double x,double y,double z){
        P add(double px,double py,double pz){ return new P(x+px,y+py,z+pz); }
        // squared distance
        double dist(P o){ return Math.pow(x-o.x,2)+Math.pow(y-o.y,2)+Math.pow(z-o.z,2); }
        /**
         * k=0 gives this point and k=1 gives o; for example (0,0,0) to (2,4,6) at 0.5 gives
         * (1,2,3), the midpoint segment uses.
         */
        P lerp(P o,double k){ return new P(x+(o.x-x)*k,y+(o.y-y)*k,z+(o.z-z)*k); }
    }

    /**
     * Per-cast state, stored in scenes under its owner's UUID.
     */
    static final class Scene {
        /**
         * t counts ticks since the cast and keeps counting through release. tag is "alvir_" plus
         * 32 hex digits, unique per scene, so kill selectors match only this scene's displays.
         */
        Object p,level,src; UUID owner; P center; List<Object> targets; String tag; int t,hits;
        /**
         * releaseTick stays -1 while charging and is set to t at release, so t-releaseTick counts
         * release ticks. damage is fixed at release. created counts native displays. displays
         * groups entities by role so clear can remove one role at a time.
         */
        int portals,releaseTick=-1,damage,created,fallback; Map<String,List<Object>> displays=new HashMap<>();
        /**
         * origins are bolt start points that wave indexes modulo their count. facing is the
         * player's yaw in radians plus π/2.
         */
        List<P> origins=new ArrayList<>(); double facing;
        Scene(Object p,Object level,Object src,UUID owner,P center,List<Object> targets){this.p=p;this.level=level;this.src=src;this.owner=owner;this.center=center;this.targets=targets;tag="alvir_"+UUID.randomUUID().toString().replace("-","");}
    }

    /**
     * cast refuses a new scene while two are active.
     */
    private final Map<UUID,Scene> scenes=new HashMap<>();
    /**
     * Owner to the epoch millisecond at which casting is allowed again; finish sets it to now plus
     * 3000.
     */
    private final Map<UUID,Long> cooldown=new HashMap<>();
    /**
     * Once set, the native display path is never tried again by this instance.
     */
    private boolean directUnavailable;
    /**
     * Once set, particle skips the native call and goes straight to the command fallback.
     */
    private boolean particleUnavailable;

    /**
     * All three registrations share one try, so a failure in an earlier one skips the rest. The
     * stop handler iterates a copy because finish removes scenes from the map.
     */
    @Override public void onInitialize(){
        PartyUltimate.rememberVir(this);
        try{
            ev("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback","EVENT",null,a->g(()->commands(a[0])));
            ev("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents","END_SERVER_TICK","EndTick",a->g(()->tick(a[0])));
            ev("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents","SERVER_STOPPING","ServerStopping",a->g(()->{for(Scene s:new ArrayList<>(scenes.values()))finish(s);server=null;cooldown.clear();}));
            System.out.println("[CALRAREL Vir] registered");
        }catch(Exception|LinkageError e){e.printStackTrace();}
    }
    /**
     * Swallows any failure, including missing classes, so it never escapes into the event loop.
     * Only the first error in each 5000 ms window is logged.
     */
    private void g(Action a){try{a.run();}catch(Exception|LinkageError e){if(System.currentTimeMillis()>nextError){nextError=System.currentTimeMillis()+5000;System.err.println("[CALRAREL Vir] "+e);e.printStackTrace();}}}
    // Registers a proxy listener on a Fabric event found by reflection
    private static void ev(String ownerName,String field,String nestedName,Consumer<Object[]> handler)throws Exception{Class<?> owner=Class.forName(ownerName),type=nestedName==null?owner:Class.forName(ownerName+"$"+nestedName);Object listener=Proxy.newProxyInstance(type.getClassLoader(),new Class<?>[]{type},(proxy,m,a)->{if(m.getDeclaringClass()==Object.class)return Vir.objectMethod(proxy,m,a);handler.accept(a);return null;});Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register",Object.class).invoke(owner.getField(field).get(null),listener);}
    /**
     * Gives proxies identity semantics for hashCode and equals; other Object methods get null.
     */
    private static Object objectMethod(Object p,Method m,Object[] a){return switch(m.getName()){case "hashCode"->System.identityHashCode(p);case "equals"->p==a[0];case "toString"->"CALRAREL Vir listener";default->null;};}

    /**
     * Maps the common primitive parameter types to their boxes so isInstance can test autoboxed
     * arguments.
     */
    private static Class<?> wrap(Class<?> t){return !t.isPrimitive()?t:t==int.class?Integer.class:t==long.class?Long.class:t==double.class?Double.class:t==float.class?Float.class:t==boolean.class?Boolean.class:t;}
    /**
     * Scans public methods, inherited ones included, for the name and arity; a null argument
     * matches any parameter type. It invokes the first candidate that fits. IllegalAccessException
     * moves on to the next candidate. Invocation failures are unwrapped so callers see the real
     * exception. If nothing fits, it throws NoSuchMethodException naming class, method and
     * argument count.
     */
    private static Object call(Object t,String name,Object...a)throws Exception{for(Method m:t.getClass().getMethods())if(m.getName().equals(name)&&m.getParameterCount()==a.length){Class<?>[] pt=m.getParameterTypes();boolean ok=true;for(int i=0;i<pt.length;i++)if(a[i]!=null&&!wrap(pt[i]).isInstance(a[i])){ok=false;break;}if(ok)try{return m.invoke(t,a);}catch(IllegalAccessException ignored){}catch(InvocationTargetException e){Throwable c=e.getCause();if(c instanceof Exception x)throw x;if(c instanceof Error x)throw x;throw e;}}throw new NoSuchMethodException(t.getClass()+"."+name+"/"+a.length);}
    /**
     * node attaches a literal child whose executor is a proxy. The proxy reads the source from the
     * context in a[0] and runs cmd. On failure it logs, tries to message the player and returns 0.
     * It returns the child so deeper nodes could attach to it.
     */
    private static Object literal(String n)throws Exception{return Class.forName("net.minecraft.commands.Commands").getMethod("literal",String.class).invoke(null,n);}    private static Object node(Object parent,String name,Cmd cmd)throws Exception{Object n=literal(name);Class<?> c=Class.forName("com.mojang.brigadier.Command");Object impl=Proxy.newProxyInstance(c.getClassLoader(),new Class<?>[]{c},(x,m,a)->{if(m.getDeclaringClass()==Object.class)return objectMethod(x,m,a);Object src=call(a[0],"getSource");try{return cmd.run(src);}catch(Exception|LinkageError e){System.err.println("[CALRAREL Vir] Command: "+e);e.printStackTrace();try{say(call(src,"getPlayerOrException"),"§cРазлом Небытия: ошибка API, смотри latest.log.");}catch(Exception ignored2){}return 0;}});call(n,"executes",impl);call(parent,"then",n);return n;}
    /**
     * True for the bound tester, one fixed player name compared case-insensitively, or a player
     * that PartyUltimate assigns.
     */
    private boolean allowed(Object p)throws Exception{return (id(p).equals(tester)||"ExampleUser".equalsIgnoreCase(String.valueOf(call(call(p,"getName"),"getString"))))|PartyUltimate.assignedVir(p);}
    /**
     * Builds /legacyvir with six subcommands. bind uses whether the source may run /gamemode as
     * its permission test and returns 0 otherwise. In status the cooldown rounds up: 1500 ms left
     * gives (1500+999)/1000 = 2 s, and an expired one clamps to 0. cancel reports closure even
     * when no scene exists.
     */
    private void commands(Object dispatcher)throws Exception{Object root=literal("legacyvir");node(root,"menu",c->menu(call(c,"getPlayerOrException"),dispatcher,c));node(root,"bind",c->{Object gamemode=call(call(dispatcher,"getRoot"),"getChild","gamemode");if(gamemode==null||!(boolean)call(gamemode,"canUse",c))return 0;Object p=call(c,"getPlayerOrException");tester=id(p);return say(p,"§5Вир назначен для теста до перезапуска сервера.");});node(root,"cast",c->cast(call(c,"getPlayerOrException")));node(root,"release",c->release(call(c,"getPlayerOrException")));node(root,"cancel",c->{Object p=call(c,"getPlayerOrException");Scene s=scenes.get(id(p));if(s!=null)finish(s);return say(p,"§5Разлом закрыт.");});node(root,"status",c->{Object p=call(c,"getPlayerOrException");long cd=Math.max(0,(cooldown.getOrDefault(id(p),0L)-System.currentTimeMillis()+999)/1000);return say(p,"§5Разлом Небытия · откат "+cd+" с");});call(dispatcher,"register",root);}

    /**
     * Label and command are spliced into the SNBT text without escaping, so they must contain no
     * quotes.
     */
    private static String btn(String label,String color,String command){return "{label:{text:\""+label+"\",color:\""+color+"\"},width:170,action:{type:\"minecraft:run_command\",command:\""+command+"\"}}";}
    /**
     * The status has three states: no scene (cooldown or ready), charging, or collapsing. Charging
     * shows s.t/20 seconds, e.g. 130 ticks reads 6 s. Test bind buttons appear only if the caller
     * may use /gamemode. The dialog goes out through /dialog show, addressed by the player's UUID,
     * from a server source at the player's level with output suppressed.
     */
    private int menu(Object p,Object dispatcher,Object ctx)throws Exception{if(server==null)return say(p,"§cСервер ещё загружается.");Scene s=scenes.get(id(p));long cd=Math.max(0,(cooldown.getOrDefault(id(p),0L)-System.currentTimeMillis()+999)/1000);String status=s==null?(cd>0?"Откат: "+cd+" с":"Готов к накоплению"):(s.releaseTick<0?"Накопление: "+(s.t/20)+" с · "+s.portals+" порталов · "+VirTesseract.damage(s)+" HP":"Разлом схлопывается");Object gm=call(call(dispatcher,"getRoot"),"getChild","gamemode");boolean dev=gm!=null&&(boolean)call(gm,"canUse",ctx);List<String> buttons=new ArrayList<>();buttons.add(btn("Вир · Начать накопление","light_purple","legacyvir cast"));buttons.add(btn("Вир · Выпустить силу","light_purple","legacyvir release"));buttons.add(btn("Вир · Отмена","gray","legacyvir cancel"));buttons.add(btn("Обновить статус","gray","legacyvir menu"));buttons.add(btn("Красный Барон · АЛЫЙ РЕЗОНАНС","aqua","legacytest overload"));buttons.add(btn("Эрнест · Кара Божья","red","legacyernest cast"));if(dev){buttons.add(btn("Тест: назначить Вира","light_purple","legacyvir bind"));buttons.add(btn("Тест: назначить Эрнеста","red","legacyernest bind"));}String dialog="{type:\"minecraft:multi_action\",title:{text:\"CALRAREL · Наследие\",color:\"dark_aqua\",bold:true},pause:false,after_action:\"close\",body:[{type:\"minecraft:plain_message\",contents:{text:\"ВИР · "+status+"\",color:\"light_purple\"},width:320},{type:\"minecraft:plain_message\",contents:\"Накопление 3–20 секунд. F7 открывает меню снова.\",width:320}],columns:2,actions:["+String.join(",",buttons)+"],exit_action:{label:\"Закрыть\"}}";Object src=call(call(call(server,"createCommandSourceStack"),"withLevel",call(p,"level")),"withSuppressedOutput");call(call(server,"getCommands"),"performPrefixedCommand",src,"dialog show "+id(p)+" "+dialog);return 1;}

    private static UUID id(Object e)throws Exception{return(UUID)call(e,"getUUID");}
    /**
     * Returns 1 so command handlers can return its result directly.
     */
    private static int say(Object p,String s)throws Exception{Object c=Class.forName("net.minecraft.network.chat.Component").getMethod("literal",String.class).invoke(null,s);call(p,"sendSystemMessage",c);return 1;}
    /**
     * Null counts as dead; a removed entity is dead even if its isAlive still reports true.
     */
    private static boolean alive(Object e)throws Exception{return e!=null&&(boolean)call(e,"isAlive")&&!(boolean)call(e,"isRemoved");}
    private static P pos(Object e)throws Exception{Object v=call(e,"position");return new P(((Number)call(v,"x")).doubleValue(),((Number)call(v,"y")).doubleValue(),((Number)call(v,"z")).doubleValue());}
    /**
     * Locale.ROOT keeps the decimal point a dot in command text, e.g. 1.5 becomes "1.5000".
     */
    private static String n(double v){return String.format(Locale.ROOT,"%.4f",v);}private static String xyz(P p){return n(p.x)+" "+n(p.y)+" "+n(p.z);}private static String f(double v){return n(v)+"f";}

    /**
     * Each command passes through ShootingAudio.command first, then runs from QuietCommands'
     * source built on the scene's source; it needs server set.
     */
    private void run(Scene s,String command)throws Exception{command=ShootingAudio.command(command);call(call(server,"getCommands"),"performPrefixedCommand",QuietCommands.source(s.src),command);}
    // Like call, but also reaches non-public methods up the class hierarchy
    private static Object access(Object t,String name,Object...a)throws Exception{for(Class<?> c=t.getClass();c!=null;c=c.getSuperclass())for(Method m:c.getDeclaredMethods())if(m.getName().equals(name)&&m.getParameterCount()==a.length){Class<?>[] pt=m.getParameterTypes();boolean ok=true;for(int i=0;i<pt.length;i++)if(a[i]!=null&&!wrap(pt[i]).isInstance(a[i])){ok=false;break;}if(ok&&m.trySetAccessible())return m.invoke(t,a);}return call(t,name,a);}    private static Object construct(String cls,Object...a)throws Exception{for(Constructor<?> c:Class.forName(cls).getConstructors())if(c.getParameterCount()==a.length){Class<?>[] pt=c.getParameterTypes();boolean ok=true;for(int i=0;i<pt.length;i++)if(a[i]!=null&&!wrap(pt[i]).isInstance(a[i])){ok=false;break;}if(ok)return c.newInstance(a);}throw new NoSuchMethodException(cls+" constructor");}
    /**
     * Arguments are narrowed to float so the constructor match finds JOML's float parameters,
     * which wrap maps to Float.
     */
    private static Object vec(double x,double y,double z)throws Exception{return construct("org.joml.Vector3f",(float)x,(float)y,(float)z);}private static Object quat(double x,double y,double z,double w)throws Exception{return construct("org.joml.Quaternionf",(float)x,(float)y,(float)z,(float)w);}
    /**
     * Builds a block display natively. Block states are cached per key. The transformation takes
     * translation, left rotation, scale and an identity right rotation. Each display gets the
     * scene tag and tag_role. Brightness and size are optional. A false from addFreshEntity counts
     * as failure. Any failure disables this path permanently and returns false.
     */
    private boolean directShape(Scene s,String role,P p,double sx,double sy,double sz,String key,double qx,double qy,double qz,double qw,double tx,double ty,double tz){if(directUnavailable)return false;try{Object type=Class.forName("net.minecraft.world.entity.EntityTypes").getField("BLOCK_DISPLAY").get(null);Object d=construct("net.minecraft.world.entity.Display$BlockDisplay",type,s.level);Object state=blocks.get(key);if(state==null){state=call(Class.forName("net.minecraft.world.level.block.Blocks").getField(key.toUpperCase(Locale.ROOT)).get(null),"defaultBlockState");blocks.put(key,state);}access(d,"setBlockState",state);Object t=construct("com.mojang.math.Transformation",vec(tx,ty,tz),quat(qx,qy,qz,qw),vec(sx,sy,sz),quat(0,0,0,1));access(d,"setTransformation",t);call(d,"setPos",p.x,p.y,p.z);call(d,"addTag",s.tag);call(d,"addTag",s.tag+"_"+role);try{access(d,"setBrightnessOverride",construct("net.minecraft.util.Brightness",15,15));}catch(Exception ignored){}try{access(d,"setViewRange",3f);access(d,"setWidth",32f);access(d,"setHeight",32f);}catch(Exception ignored){}Object added=call(s.level,"addFreshEntity",d);if(Boolean.FALSE.equals(added))throw new IllegalStateException("addFreshEntity returned false");s.displays.computeIfAbsent(role,ignored->new ArrayList<>()).add(d);s.created++;return true;}catch(Exception|LinkageError e){directUnavailable=true;System.err.println("[CALRAREL Vir] Native display unavailable, using command fallback: "+e);return false;}}
    /**
     * Sound failures are logged and never abort the tick.
     */
    private void safeSound(Scene s,String id,double volume,double pitch){try{VirAudio.sound(this,s,id,volume,pitch);}catch(Exception|LinkageError e){System.err.println("[CALRAREL Vir] sound "+id+": "+e);}}
    private void safeStop(Scene s,String id){try{stop(s,id);}catch(Exception|LinkageError e){System.err.println("[CALRAREL Vir] stop sound: "+e);}}
    /**
     * Counts item display entities within 64 blocks of the player that carry the scene tag; an
     * entity whose tags cannot be read counts as not matching.
     */
    private int visualCount(Scene s)throws Exception{Object box=call(call(s.p,"getBoundingBox"),"inflate",64.0);Class<?> cls=Class.forName("net.minecraft.world.entity.Display$ItemDisplay");Predicate<Object> f=entity->{try{return((Set<?>)call(entity,"entityTags")).contains(s.tag);}catch(Exception e){return false;}};return((List<?>)call(s.level,"getEntitiesOfClass",cls,box,f)).size();}

    /**
     * Besides passing HostileTargets, a mob must be alive, in the scene's level, within 32 blocks
     * of the centre (1024 is 32 squared, as dist is squared) and in the player's line of sight.
     */
    private boolean eligible(Scene s,Object mob)throws Exception{return alive(mob)&&call(mob,"level")==s.level&&HostileTargets.eligible(mob,s.p)&&pos(mob).dist(s.center)<=1024&&(boolean)call(s.p,"hasLineOfSight",mob);}
    /**
     * Checks run in order: combo, permission, existing scene (which turns the cast into release),
     * cooldown, then server and scene limit. Living entities in a box inflated by 32 are filtered
     * and sorted nearest first. Only 15 are kept, so 20 eligible mobs leave the 15 closest.
     */
    private int cast(Object p)throws Exception{if(PartyUltimate.inCombo(p))return 0;if(!allowed(p))return say(p,"§cТы не Вир. Для теста: /legacyvir bind");UUID id=id(p);if(scenes.containsKey(id))return release(p);if(System.currentTimeMillis()<cooldown.getOrDefault(id,0L))return say(p,"§5Перезарядка.");if(server==null||scenes.size()>=2)return say(p,"§cРазлом недоступен.");Object level=call(p,"level"),src=call(call(call(server,"createCommandSourceStack"),"withLevel",level),"withSuppressedOutput");P center=pos(p);Object box=call(call(p,"getBoundingBox"),"inflate",32.0);Class<?> lc=Class.forName("net.minecraft.world.entity.LivingEntity");Predicate<Object> base=e->HostileTargets.eligible(e,p);List<Object> list=(List<Object>)call(level,"getEntitiesOfClass",lc,box,base);Scene s=new Scene(p,level,src,id,center,new ArrayList<>());for(Object e:list)if(eligible(s,e))s.targets.add(e);s.targets.sort(Comparator.comparingDouble(e->{try{return pos(e).dist(center);}catch(Exception ignored){return Double.MAX_VALUE;}}));if(s.targets.size()>15)s.targets=new ArrayList<>(s.targets.subList(0,15));try{s.facing=Math.toRadians(((Number)call(p,"getYRot")).doubleValue())+Math.PI/2;}catch(Exception ignored){s.facing=Math.PI/2;}scenes.put(id,s);say(p,"§5§lРАЗЛОМ НЕБЫТИЯ §r§d· накопление 3–20 с. F7 → Выпустить силу. Целей: "+s.targets.size()+" (визуал работает и без целей).");return 1;}
    /**
     * Needs at least 60 ticks, 3 s at 20 ticks per second, and a scene not already collapsing.
     */
    private int release(Object p)throws Exception{Scene s=scenes.get(id(p));if(s==null)return say(p,"§5Нет активного разлома.");if(s.releaseTick>=0)return say(p,"§5Разлом уже схлопывается.");if(s.t<60)return say(p,"§5Необходимо накопить минимум 3 секунды.");beginRelease(s);return 1;}

    /**
     * Example: 5 portals give 12+40 = 52.
     */
    static int baseDamage(int portals){return 12+8*portals;} 
    /**
     * sound runs playsound as each player within 90 blocks of the centre, at that player, with
     * minimum volume 1. particle tries the forced overload first and the shorter overload on
     * NoSuchMethodException. Any other failure switches to a /particle command forced to players
     * within 80 blocks.
     */
    static int portalCount(int ticks){return VirPortal.count(ticks);}    private void sound(Scene s,String id,double volume,double pitch)throws Exception{run(s,"execute positioned "+xyz(s.center)+" as @a[distance=..90] at @s run playsound "+id+" master @s ~ ~ ~ "+n(volume)+" "+n(pitch)+" 1");}	    private void stop(Scene s,String id)throws Exception{run(s,"execute positioned "+xyz(s.center)+" run stopsound @a[distance=..90] master "+id);}	    private void particle(Scene s,String name,P p,int count,double spread){if(!particleUnavailable)try{Object type=particles.get(name);if(type==null){type=Class.forName("net.minecraft.core.particles.ParticleTypes").getField(name.toUpperCase(Locale.ROOT)).get(null);particles.put(name,type);}try{call(s.level,"sendParticles",type,true,true,p.x,p.y,p.z,count,spread,spread,spread,.025);}catch(NoSuchMethodException ignored){call(s.level,"sendParticles",type,p.x,p.y,p.z,count,spread,spread,spread,.025);}return;}catch(Exception|LinkageError e){particleUnavailable=true;System.err.println("[CALRAREL Vir] Native particles unavailable: "+e);}try{run(s,"execute positioned "+xyz(s.center)+" run particle minecraft:"+name+" "+xyz(p)+" "+n(spread)+" "+n(spread)+" "+n(spread)+" 0.04 "+count+" force @a[distance=..80]");}catch(Exception|LinkageError e){System.err.println("[CALRAREL Vir] Particle fallback: "+e);}

	    }
    private void shape(Scene s,String role,P p,double sx,double sy,double sz,String key,double qx,double qy,double qz,double qw)throws Exception{}
    /**
     * Builds quaternion components from half angles in radians; yaw π with pitch 0 gives
     * (0,1,0,0), a half turn about Y.
     */
    private void piece(Scene s,String role,P p,double sx,double sy,double sz,String key,double yaw,double pitch)throws Exception{double a=yaw/2,c=pitch/2;shape(s,role,p,sx,sy,sz,key,Math.sin(a)*Math.sin(c),Math.sin(a)*Math.cos(c),Math.cos(a)*Math.sin(c),Math.cos(a)*Math.cos(c));}
    /**
     * Native displays of the role are discarded one by one. If any fallback attempts happened,
     * command-spawned displays tagged tag_role are also killed.
     */
    private void clear(Scene s,String role)throws Exception{List<Object> old=s.displays.remove(role);if(old!=null)for(Object d:old)try{call(d,"discard");}catch(Exception ignored){}if(s.fallback>0)VirVisuals.safeCommand(this,s,"kill @e[type=minecraft:block_display,tag="+s.tag+"_"+role+"]");}
    private void ring(Scene s,String role,double radius,double y,String key,int count)throws Exception{}
    private void openPortal(Scene s,int i)throws Exception{VirTesseract.open(this,s,i);}
    private void shimmer(Scene s){}
    // Stretched display between two points, rotated so its Y axis follows the segment
    private void segment(Scene s,P a,P b,double thickness,String key)throws Exception{double dx=b.x-a.x,dy=b.y-a.y,dz=b.z-a.z,l=Math.sqrt(dx*dx+dy*dy+dz*dz);if(l<.001)return;double ux=dx/l,uy=dy/l,uz=dz/l,qx=uz,qz=-ux,qw=1+uy,len=Math.sqrt(qx*qx+qz*qz+qw*qw);if(len<1e-5){qx=1;qz=0;qw=0;len=1;}shape(s,"bolt",a.lerp(b,.5),thickness,l,thickness,key,qx/len,0,qz/len,qw/len);}    private void bolt(Scene s,P p,P e,int seed)throws Exception{VirTesseract.bolt(this,s,p,e,seed);}
    /**
     * Rebuilds the target list like cast does, still measured from the original centre rather than
     * the player's position.
     */
    private void refresh(Scene s)throws Exception{RequiemVfx.cinematic(s,"vir");Object box=call(call(s.p,"getBoundingBox"),"inflate",32.0);List<?> values=(List<?>)call(s.level,"getEntitiesOfClass",Class.forName("net.minecraft.world.entity.LivingEntity"),box,(Predicate<Object>)e->HostileTargets.eligible(e,s.p));s.targets=new ArrayList<>();for(Object o:values)if(eligible(s,o))s.targets.add(o);s.targets.sort(Comparator.comparingDouble(e->{try{return pos(e).dist(s.center);}catch(Exception ignored){return Double.MAX_VALUE;}}));if(s.targets.size()>15)s.targets=new ArrayList<>(s.targets.subList(0,15));}
    /**
     * Draws max(targets, origins) bolts, cycling both lists modulo their sizes. The origin index
     * is offset by the wave number so the second wave starts from other origins. For 3 targets, 5
     * origins and wave 1, bolt i joins origin (i+1)%5 to target i%3. Each valid mob takes one
     * /damage attributed to the owner, and hits counts these attempts. With no targets, bolts aim
     * 2 above the centre.
     */
    private void wave(Scene s,int wave,int damage)throws Exception{VirTesseract.impact(this,s,wave);VirFinal.hit(this,s,wave);List<Object> valid=new ArrayList<>();for(Object mob:s.targets)if(eligible(s,mob))valid.add(mob);if(!valid.isEmpty()){int max=Math.max(valid.size(),s.origins.size());for(int i=0;i<max;i++){P e=pos(valid.get(i%valid.size())).add(0,1,0);bolt(s,s.origins.get((i+wave)%s.origins.size()),e,wave*100+i);}for(Object mob:valid){run(s,"damage "+id(mob)+" "+damage+" minecraft:magic by "+s.owner);s.hits++;}}else for(int i=0;i<s.origins.size();i++)bolt(s,s.origins.get(i),s.center.add(0,2,0),wave*100+i);safeSound(s,wave==0?"calrarel_legacy:vir_discharge":"calrarel_legacy:vir_finale",4,.95);}
    /**
     * Locks the damage at this moment, so portals opened later would not change it, and swaps the
     * charge loop for the lock sound.
     */
    private void beginRelease(Scene s)throws Exception{s.releaseTick=s.t;s.damage=VirTesseract.damage(s);refresh(s);safeStop(s,"calrarel_legacy:vir_charge");safeSound(s,"calrarel_legacy:vir_lock",3,.85);}
    /**
     * The scene leaves the map and its cooldown starts before display cleanup, so a later failure
     * does not leave it active. Roles are iterated over a copy because clear removes them.
     */
    private void finish(Scene s)throws Exception{VirTesseract.cleanup(this,s);scenes.remove(s.owner);cooldown.put(s.owner,System.currentTimeMillis()+3000);safeStop(s,"calrarel_legacy:vir_charge");for(String role:new ArrayList<>(s.displays.keySet()))clear(s,role);if(s.fallback>0)run(s,"kill @e[type=minecraft:block_display,tag="+s.tag+"]");}

    /**
     * A scene ends if its player dies, changes level, is no longer the same online entity, or
     * strays over 24 blocks from the centre (576 = 24²). While charging: seal rings and charge
     * sound start at tick 1, and portals catch up to portalCount. Every 40 ticks, targets refresh
     * and get 3 s of slowness. Tick 15 logs a display check, and tick 400 forces release. After
     * release, wave 0 hits at 12 with damage/4 and wave 1 at 36 with the rest, so 52 splits into
     * 13 and 39 without losing a remainder. Roles clear at 20, 44 and 52, and the scene ends at
     * 72. A failure ends only that scene.
     */
    private void tick(Object server)throws Exception{this.server=server;for(Scene s:new ArrayList<>(scenes.values()))try{if(!alive(s.p)||call(s.p,"level")!=s.level||call(call(server,"getPlayerList"),"getPlayer",s.owner)!=s.p||pos(s.p).dist(s.center)>576){finish(s);continue;}s.t++;VirTesseract.frame(this,s);VirPortal.pre(this,s);VirFinal.prepare(this,s);if(s.releaseTick<0){if(s.t==1){ring(s,"seal",8,.4,"amethyst_block",32);ring(s,"seal",4,.5,"air",24);safeSound(s,"calrarel_legacy:vir_charge",3,.95);}int target=portalCount(s.t);while(s.portals<target){openPortal(s,s.portals);s.portals++;}if(s.t%40==0){refresh(s);for(Object e:s.targets)if(eligible(s,e))run(s,"effect give "+id(e)+" minecraft:slowness 3 1 true");}if(s.t%5==0)shimmer(s);if(s.t==15){try{int count=visualCount(s);System.out.println("[CALRAREL Vir] Displays confirmed: "+count+" native="+s.created+" fallback attempts="+s.fallback);if(count==0)say(s.p,"§cВнимание: 3D-объекты не появились. Проверь latest.log [CALRAREL Vir].");}catch(Exception e){System.err.println("[CALRAREL Vir] display count: "+e);}}if(s.t>=400)beginRelease(s);continue;}int rt=s.t-s.releaseTick;if(rt==12)wave(s,0,s.damage/4);if(rt==20)clear(s,"bolt");if(rt==36){wave(s,1,s.damage-s.damage/4);particle(s,"flash",s.center.add(0,4,0),1,0);ring(s,"burst",12,.4,"air",32);safeSound(s,"minecraft:entity.warden.sonic_boom",2,.65);}if(rt==44){clear(s,"bolt");clear(s,"rift");clear(s,"seal");}if(rt==52){clear(s,"burst");ring(s,"burst",19,.4,"amethyst_block",36);}if(rt>=72){say(s.p,"§5Разлом закрыт · попыток попадания: "+s.hits);finish(s);}}catch(Exception|LinkageError e){try{finish(s);}catch(Exception ignored){}try{say(s.p,"§cРазлом остановлен из-за ошибки. См. latest.log [CALRAREL Vir].");}catch(Exception ignored){}System.err.println("[CALRAREL Vir] cast failed: "+e);e.printStackTrace();}}
}
