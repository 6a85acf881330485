/*
 * Keeps each player's assigned hero ultimate, saved as UUID=hero pairs in a properties file, and
 * drives it from Brigadier commands and the server tick by calling game objects and the other hero
 * modules through reflection. The commands built in register let an operator assign roles, and let
 * players cast their solo ultimate or request a combo; solo casts are routed to the matching
 * module. Each tick advances a shared counter that cooldowns and invite expiry are measured
 * against, steps every running two-player combo scene, and watches each player's busy state so
 * that a 60-tick cooldown starts when an ultimate ends. All these paths share the static maps, and
 * stop resets most of them, but roles and the loaded flag survive it.
 */
package ru.calrarel.legacy;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * All state is static, so every caller shares one set of roles, invites, cooldowns and combos.
 */
public final class PartyUltimate {
    /**
     * expires is compared with the tick counter, and the invite is dropped once the counter passes
     * it. The map key is the player shown the confirm hint, and from is the other player.
     */
    record Invite(UUID from, long expires) {}
    /**
     * A command body that may throw; handler catches the throw, logs it and turns it into a result
     * of 0.
     */
    interface Action { int run(Object ctx) throws Exception; }
    /**
     * Relative path, so it resolves against the server's working directory.
     */
    static final Path FILE = Path.of("config/calrarel_ultimate_roles.properties");
    static final Map<UUID,String> roles = new HashMap<>();
    static final Map<UUID,Invite> invites = new HashMap<>();
    /**
     * Holds the tick at which the player may cast again; ready allows a cast once this value is at
     * or below the counter, and a missing entry counts as 0.
     */
    static final Map<UUID,Long> cooldown = new HashMap<>();
    static final List<Combo> combos = new ArrayList<>();
    /**
     * mod, vir and ernest hold module instances passed in through register, rememberVir and
     * rememberErnest. server is replaced on each tick and nulled by stop. loaded is never reset,
     * so load reads the file only once per JVM.
     */
    static Object mod,vir,ernest,server; static long tick; static boolean loaded;
    /**
     * Players seen busy on an earlier tick. The busy-to-idle change is what triggers done and
     * clearNative in tick.
     */
    static final Set<UUID> wasBusy = new HashSet<>();
   /**
    * dist returns the squared distance without a square root, so every threshold it is compared
    * against is a squared block count: 400 means 20 blocks, 576 means 24 and 2304 means 48.
    */
   static final String[] HEROES={"niks","vir","ernest","ivan","azrail","uriel","bard","mira"};static Object call(Object t,String n,Object...a)throws Exception{return IvanUltimate.call(t,n,a);} static Object f(Object t,String n)throws Exception{return IvanUltimate.field(t,n);} static UUID id(Object p)throws Exception{return(UUID)call(p,"getUUID");} static String name(Object p)throws Exception{return(String)call(call(p,"getName"),"getString");} static Object pos(Object t)throws Exception{return call(t,"position");} static double dist(Object a,Object b)throws Exception{double dx=IvanUltimate.n(a,"x")-IvanUltimate.n(b,"x"),dy=IvanUltimate.n(a,"y")-IvanUltimate.n(b,"y"),dz=IvanUltimate.n(a,"z")-IvanUltimate.n(b,"z");return dx*dx+dy*dy+dz*dz;} static Object add(Object v,double x,double y,double z)throws Exception{return call(v,"add",x,y,z);}
    /**
     * Sets loaded before reading, so a failed read is logged once and not retried; a missing file
     * just leaves roles empty.
     */
    static void load(){
        if(loaded)return;
        loaded=true;
        try{
            Properties p=new Properties();
            if(Files.exists(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) {
                    p.load(in);
                }
            }
            for(String key:p.stringPropertyNames()){
                try{
                    String hero=p.getProperty(key);
                    // Each entry is checked on its own: a key that is not a UUID throws and is
                    // skipped, and a value outside HEROES is ignored, so one bad line cannot drop
                    // the rest.
                    if(Arrays.asList(HEROES).contains(hero))roles.put(UUID.fromString(key),hero);
                }
                catch(Exception ignored){}
            }
        }
        catch(Exception e){System.err.println("[CALRAREL roles] "+e);}
    }
    /**
     * Rewrites the whole roles map on every call, and the order of the entries in the file is not
     * fixed.
     */
    static void save()throws Exception{
        Files.createDirectories(FILE.getParent());
        Properties p=new Properties();
        roles.forEach((id,hero)->p.setProperty(id.toString(),hero));
        // Writes to a sibling .tmp file first and then moves it over the real file, so a write
        // that fails partway leaves the previous file in place.
        Path temporary=FILE.resolveSibling(FILE.getFileName()+".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            p.store(out, "CALRAREL hero assignments");
        }
        Files.move(temporary,FILE,StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * Searches only the methods declared on the runtime class, not inherited ones, and takes the
     * first match by name, argument count and argument types; it can reach private methods.
     */
    static Object privateCall(Object t,String n,Object...a)throws Exception{
        for(Method m:t.getClass().getDeclaredMethods())if(m.getName().equals(n)&&m.getParameterCount()==a.length&&IvanUltimate.compatible(m.getParameterTypes(),a)){m.setAccessible(true);return m.invoke(t,a);}
        throw new NoSuchMethodException(n);
    }
    /**
     * getDeclaredField does not look in superclasses, so the field must be declared on the
     * object's own class.
     */
    static void set(Object t,String field,Object value)throws Exception{Field f=t.getClass().getDeclaredField(field);f.setAccessible(true);f.set(t,value);}
    /**
     * Unlike privateCall, this searches public methods, including inherited ones, and accepts only
     * static ones.
     */
    static Object staticCall(String type,String n,Object...a)throws Exception{
        for(Method m:Class.forName(type).getMethods())if(Modifier.isStatic(m.getModifiers())&&m.getName().equals(n)&&m.getParameterCount()==a.length&&IvanUltimate.compatible(m.getParameterTypes(),a))return m.invoke(null,a);
        throw new NoSuchMethodException(type+"."+n);
    }
    /**
     * Binds the Ernest module to the first UUID holding the ernest role, in HashMap iteration
     * order. Reflection failures are ignored, which leaves the module without an owner.
     */
    public static void rememberErnest(Object e){ernest=e;load();try{for(var en:roles.entrySet())if(en.getValue().equals("ernest")){set(e,"owner",en.getKey());break;}}catch(Exception ignored){}}
    /**
     * inCombo also counts a locked heritage ritual or a busy fusion as being in a combo, so those
     * states block solo casts and make busy true.
     */
    public static boolean assignedVir(Object p){try{return "vir".equals(roles.get(id(p)));}catch(Exception e){return false;}}public static boolean inCombo(Object p){if(HeritageRitual.locked(p))return true;if(FusionEngine.busy(p))return true;try{UUID id=id(p);return combos.stream().anyMatch(c->c.a.equals(id)||c.b.equals(id));}catch(Exception e){return false;}}
    /**
     * A player is busy if any module holds an active scene, cast, preview or combo for their UUID;
     * the Ernest module counts only while its scene is running and the player is its owner.
     */
    static boolean busy(Object p)throws Exception{if(NiksPowers039.blocked(p))return true;UUID id=id(p);return ThreeUltimates.active.containsKey(id)||inCombo(p)||mod!=null&&(((Map<?,?>)f(mod,"active")).containsKey(id)||((Map<?,?>)f(mod,"previews")).containsKey(id))||vir!=null&&((Map<?,?>)f(vir,"scenes")).containsKey(id)||IvanUltimate.active.containsKey(id)||AzrailUltimate.casts.containsKey(id)||ernest!=null&&f(ernest,"scene")!=null&&id.equals(f(ernest,"owner"));}
    /**
     * Worked example: done at tick 100 stores 160, so the player is ready again from tick 160,
     * provided they are alive, not a spectator and not busy.
     */
    static boolean ready(Object p)throws Exception{UUID id=id(p);return IvanUltimate.live(p)&&!Boolean.TRUE.equals(call(p,"isSpectator"))&&!busy(p)&&cooldown.getOrDefault(id,0L)<=tick;}
    static String title(String r){return switch(r){case "niks"->"Пробуждение Бездны";case "vir"->"Разлом пространства";case "ernest"->"Последний суд";case "ivan"->"Чёрный карантин";case "azrail"->"Низвержение небес";case "uriel"->"Пришествие Демониума";case "bard"->"Летопись миров";case "mira"->"Сердце топи";default->"Не назначена";};}
    /**
     * Removes each module's own cooldown so only this class's 60-tick cooldown applies. Ernest's
     * rage cooldown is zeroed only for its current owner.
     */
    static void clearNative(UUID id)throws Exception{if(mod!=null)((Map<?,?>)f(mod,"cooldown")).remove(id);if(vir!=null)((Map<?,?>)f(vir,"cooldown")).remove(id);IvanUltimate.cooldown.remove(id);AzrailUltimate.cooldown.remove(id);if(ernest!=null&&id.equals(f(ernest,"owner")))set(f(ernest,"rage"),"cooldown",0L);}
    static void done(UUID id){cooldown.put(id,tick+60);wasBusy.remove(id);}
    /**
     * Sends a "HUD role left state" line. Busy gives active, or charge while the Vir scene's
     * releaseTick is negative. Not busy with time left gives cooldown, and otherwise ready.
     * Example: cooldown 160 at tick 130 gives left 30.
     */
    static void hud(Object p)throws Exception{UUID id=id(p);var role=roles.getOrDefault(id,"none");boolean busy=busy(p);String state=busy?"active":"ready";if(busy&&"vir".equals(role)&&vir!=null){var s=((Map<?,?>)f(vir,"scenes")).get(id);if(s!=null&&((Number)f(s,"releaseTick")).intValue()<0)state="charge";}long left=Math.max(0,cooldown.getOrDefault(id,0L)-tick);if(!busy&&left>0)state="cooldown";SceneDirector.send(p,"[CALRAREL CINEMA] HUD "+role+" "+left+" "+state);}
    /**
     * Picks the nearest live monster within 20 blocks (squared distance below 400) inside a box
     * grown 20 blocks around the player. It then fills the rage state with that target, 5 marks
     * and zeroed blocks and cooldown, and calls the module's private cast.
     */
    static int ernestTest(Object p)throws Exception{if(ernest==null)return 0;IvanUltimate.Cast c=new IvanUltimate.Cast(p,source(p),server);c.box=call(call(p,"getBoundingBox"),"inflate",20.0);Object target=null;double best=400;for(Object e:IvanUltimate.entities(c,"net.minecraft.world.entity.monster.Monster"))if(IvanUltimate.live(e)){double d=dist(pos(e),pos(p));if(d<best){target=e;best=d;}}if(target==null){msg(p,"§7Для суда нужен враждебный моб рядом.");return 0;}Object rage=f(ernest,"rage");set(ernest,"target",target);set(rage,"target",id(target));set(rage,"marks",5);set(rage,"last",System.currentTimeMillis());set(rage,"blocked",0L);set(rage,"cooldown",0L);return((Number)privateCall(ernest,"cast",p)).intValue();}
    /**
     * Any failure falls back to the given fallback source.
     */
    public static Object castSource(Object fallback,Object entity,Object server){try{return call(call(call(server,"createCommandSourceStack"),"withLevel",call(entity,"level")),"withPosition",pos(entity));}catch(Exception x){return fallback;}}
    /**
     * Same chain as castSource, but a failure is thrown rather than replaced by a fallback.
     */
    static Object source(Object p)throws Exception{return call(call(call(server,"createCommandSourceStack"),"withLevel",call(p,"level")),"withPosition",pos(p));}

    public static void rememberVir(Object v){vir=v;}
    /**
     * The other modules' commands are registered before the archeonult tree; mod is stored and
     * roles loaded before any command can run.
     */
    public static void register(Object module,Object dispatcher){DepthInvasion020.register(dispatcher);Skills.register(dispatcher);mod=module;load();
        try{Object root=literal("archeonult");
            call(root,"then",handler(literal("cast"),PartyUltimate::solo));
            call(root,"then",handler(literal("combo"),PartyUltimate::request));
            // The assign branch reuses whatever permission check the gamemode command has. If that
            // node is missing, or the check throws, access is denied.
            Object assign=literal("assign");call(assign,"requires",(Predicate<Object>)source->{try{var gm=call(call(dispatcher,"getRoot"),"getChild","gamemode");return gm!=null&&(Boolean)call(gm,"canUse",source);}catch(Exception e){return false;}});
            // Builds "archeonult assign <role> <player>" for every hero plus none. Each handler
            // captures its own role string, and none removes the assignment.
            for(String role:List.of("niks","vir","ernest","ivan","azrail","uriel","bard","mira","none")){Object r=literal(role);Object target=staticCall("com.mojang.brigadier.builder.RequiredArgumentBuilder","argument","player",staticCall("com.mojang.brigadier.arguments.StringArgumentType","word"));call(r,"then",handler(target,ctx->assign(ctx,role)));call(assign,"then",r);}
            call(root,"then",assign);call(dispatcher,"register",root);
        }catch(Exception e){throw new IllegalStateException("Party command registration",e);}
        FusionEngine.register(dispatcher);ChooseHeritage.register(dispatcher);HeritageRitual.register(dispatcher);
    }
    static Object literal(String name)throws Exception{return staticCall("com.mojang.brigadier.builder.LiteralArgumentBuilder","literal",name);}
    /**
     * A thrown exception is logged and the command returns 0, so Brigadier sees a failed command
     * rather than an error.
     */
    static Object handler(Object node,Action action)throws Exception{return exec(node,ctx->{try{return action.run(ctx);}catch(Exception e){System.err.println("[CALRAREL party] "+e);return 0;}});}
    static Object exec(Object node,Function<Object,Integer> action)throws Exception{
        Class<?> cls=Class.forName("com.mojang.brigadier.Command");
        // Proxy sends the Object methods through the same handler, so hashCode, equals and
        // toString are answered by identity here. Any other interface method returns null.
        Object command=Proxy.newProxyInstance(cls.getClassLoader(),new Class<?>[]{cls},(proxy,method,args)->switch(method.getName()){case "run"->action.apply(args[0]);case "hashCode"->System.identityHashCode(proxy);case "equals"->proxy==args[0];case "toString"->"CALRAREL command";default->null;});
        return call(node,"executes",command);
    }
    /**
     * The issuer must be a player. The target is the first online player whose name matches
     * case-insensitively, and a busy target is refused so that a running ultimate keeps its role.
     */
    static int assign(Object ctx,String role)throws Exception{Object admin=call(call(ctx,"getSource"),"getPlayerOrException");String targetName=(String)staticCall("com.mojang.brigadier.arguments.StringArgumentType","getString",ctx,"player");Object target=null;for(Object p:players())if(name(p).equalsIgnoreCase(targetName)){target=p;break;}if(target==null){msg(admin,"§cИгрок не в сети.");return 0;}UUID id=id(target);if(busy(target)){msg(admin,"§cИгрок сейчас использует ульту.");return 0;}
        // Only one player may hold ernest. While the Ernest scene runs, the command returns 0 with
        // no message; otherwise the module is moved to the new owner with its target and rage
        // cleared.
        if(role.equals("ernest")){for(var e:roles.entrySet())if(!e.getKey().equals(id)&&e.getValue().equals(role)){msg(admin,"§cЭрнест уже назначен другому игроку. Сначала снимите назначение.");return 0;}if(ernest!=null){if(f(ernest,"scene")!=null)return 0;set(ernest,"owner",id);set(ernest,"target",null);privateCall(f(ernest,"rage"),"clear");}}
        // Leaving ernest unbinds the module only if this player is still its owner.
        if("ernest".equals(roles.get(id))&&!role.equals("ernest")&&ernest!=null&&id.equals(f(ernest,"owner"))){set(ernest,"owner",null);set(ernest,"target",null);privateCall(f(ernest,"rage"),"clear");}
        // The role changes in memory before save. If save throws, the change stays in effect but
        // the handler returns 0 and the HUD and messages are not sent. Invites to and from the
        // player are dropped.
        if(role.equals("none"))roles.remove(id);else roles.put(id,role);invites.remove(id);invites.entrySet().removeIf(e->e.getValue().from().equals(id));save();hud(target);msg(admin,"§b"+name(target)+" §7→ §f"+role);msg(target,"§bCALRAREL §7• Ульта: §f"+title(role)+" §7| F8 — применить, F9 — объединить");return 1;}
    /**
     * Vir with a live scene skips the ready check, so a second press goes back to the Vir module.
     * Other roles need ready, and a result of 1 marks the player busy and refreshes the HUD.
     */
    static int solo(Object ctx)throws Exception{PartyExtras.syncNiks();Object p=call(call(ctx,"getSource"),"getPlayerOrException");UUID id=id(p);var role=roles.get(id);if(role==null){msg(p,"§7Администратор ещё не назначил тебе ульту.");return 0;}if(inCombo(p))return 0;if(role.equals("vir")&&vir!=null&&((Map<?,?>)f(vir,"scenes")).containsKey(id))return((Number)privateCall(vir,"cast",p)).intValue();if(!ready(p)){msg(p,"§cУльта активна или восстанавливается.");return 0;}PartyExtras.clearSolo(id);int r=switch(role){case "niks"->{int v=((Number)privateCall(mod,"start",p)).intValue();if(v==1)SceneDirector.geo("begin",id,source(p));yield v;}case "vir"->vir==null?0:((Number)privateCall(vir,"cast",p)).intValue();case "ernest"->PartyExtras.ernestCast(p);case "ivan"->IvanUltimate.start(mod,ctx);case "azrail"->AzrailUltimate.start(mod,ctx);case "uriel","bard","mira"->ThreeUltimates.start(p,role);default->0;};if(r==1){wasBusy.add(id);hud(p);}return r;}
    static int request(Object ctx)throws Exception{return FusionEngine.request(ctx);}
    // The player assigned "niks" leads the combo; the other one takes the Vir part.
    static void start(Object first,Object second)throws Exception{Object niksPlayer="niks".equals(roles.get(id(first)))?first:second;Object virPlayer=niksPlayer==first?second:first;Combo c=new Combo(niksPlayer,virPlayer);combos.add(c);invites.entrySet().removeIf(e->e.getKey().equals(c.a)||e.getKey().equals(c.b)||e.getValue().from().equals(c.a)||e.getValue().from().equals(c.b));wasBusy.add(c.a);wasBusy.add(c.b);SceneDirector.markAt(niksPlayer,"COMBO",c.fx.center);SceneDirector.markAt(virPlayer,"COMBO",c.fx.center);msg(niksPlayer,"§b§lКОЛЛАПС БЕЗДНЫ §7• Никс × Вир");msg(virPlayer,"§d§lКОЛЛАПС БЕЗДНЫ §7• Никс × Вир");}
    /**
     * For the rift, sigil and shock ids, the first size triple is scaled down (0.15 for the rift,
     * 0.32 for the others) and the second triple is the full size. Shock and niks sigil models
     * keep a fixed height of 0.04 and force back to false. Example: vir_rift55 with sx 6 passes
     * 0.9 and 6.
     */
    static void model(Combo c,String id,Object pos,double sx,double sy,double sz,boolean back,int life)throws Exception{boolean normalized=id.startsWith("shock69_")||id.equals("niks78_sigil");if(normalized){sy=0.04;back=false;}if(id.equals("vir_rift55")||id.startsWith("shock69_")||id.equals("niks78_sigil")||id.equals("vir_sigil55")){double scale=id.equals("vir_rift55")?.15:.32;IvanUltimate.display(c.fx,id,pos,sx*scale,normalized?sy:sy*scale,sz*scale,sx,sy,sz,back,life);}else IvanUltimate.display(c.fx,id,pos,sx,sy,sz,sx,sy,sz,back,life);}
    /**
     * sound plays to every player within 64 blocks of the combo center at volume 1; emit spreads
     * particles evenly on all three axes.
     */
    static Object at(Combo c,double x,double y,double z)throws Exception{return add(c.fx.center,x,y,z);} static void sound(Combo c,String sound,double pitch)throws Exception{IvanUltimate.cmd(c.fx,"playsound calrarel_legacy:"+sound+" master @a[distance=..64] "+IvanUltimate.pos(c.fx.center)+" "+pitch+" 1 0");} static void emit(Combo c,String type,Object pos,int count,double spread)throws Exception{IvanUltimate.particle(c.fx,type,pos,spread,spread,spread,count);}
    /**
     * The age is incremented first, so the scene starts at t=1. Displays whose lifetime has passed
     * are killed by tag, and on the tick after a display is created its interpolation starts.
     * Rifts appear every 12 ticks from t=13 to 85: i 0 to 5 sit on a 9-block ring at 60-degree
     * steps, and i 6 is a larger one at the center. Their life of 105-t makes all of them end
     * together. At t=112 both players are released and at most 15 live monsters within 24 blocks
     * of the center take 120 damage.
     */
    static void step(Combo c)throws Exception{int t=++c.age;c.fx.t=t;for(var it=c.fx.fx.iterator();it.hasNext();){var fx=it.next();if(fx.until()<=t){IvanUltimate.cmd(c.fx,"kill @e[tag="+fx.tag()+"]");it.remove();continue;}if(t==fx.born()+1&&fx.transform()!=null)IvanUltimate.cmd(c.fx,"data merge entity @e[type=minecraft:item_display,tag="+fx.tag()+",limit=1] {start_interpolation:0,interpolation_duration:"+fx.duration()+",transformation:"+fx.transform()+"}");}if(t==1){model(c,"niks78_sigil",at(c,0,.16,0),12,.04,12,false,110);model(c,"vir_sigil55",at(c,0,.22,0),13,13,13,true,110);sound(c,"vir_lock",1.1);}if(t>=1&&t<=73&&t%12==1)sound(c,t==73?"vir81_rift_final":"vir81_rift",1.7);if(t>=13&&t<=85&&t%12==1){int i=(t-13)/12;double a=i*Math.PI/3;model(c,"vir_rift55",i==6?at(c,0,.35,0):at(c,Math.cos(a)*9,5,Math.sin(a)*9),i==6?12:6,i==6?12:6,1,i==6,105-t);}if(t>=16&&t<=104&&t%8==0){double a=t*.12;for(int i=0;i<2;i++){double ang=a+i*Math.PI;Object p=at(c,Math.cos(ang)*6,3+Math.sin(t*.07)*2,Math.sin(ang)*6);model(c,"stellar69_niks",p,3,3,3,false,11);emit(c,"sculk_soul",p,12,.8);}model(c,"stellar69_vir",at(c,0,5,0),3+t*.035,3+t*.035,3+t*.035,false,10);}if(t>=86&&t<=104&&t%6==2)for(int i=0;i<6;i++){double ang=i*Math.PI/3;at(c,Math.cos(ang)*9,5,Math.sin(ang)*9);for(int k=1;k<=5;k++){double q=k/6.0;emit(c,i%2==0?"sculk_soul":"electric_spark",at(c,Math.cos(ang)*9*(1-q),5+q*2,Math.sin(ang)*9*(1-q)),4,.2);}}if(t==72){model(c,"niks78_rift",at(c,0,8,0),5,16,5,false,34);sound(c,"niks78_charge",1.4);}if(t==104)sound(c,"vir82_final",2.5);if(t==112){SceneDirector.release(c.p1);SceneDirector.release(c.p2);model(c,"vir80_beam",at(c,0,21,0),11,42,11,false,28);model(c,"niks78_crown",at(c,0,4,0),22,22,22,false,25);model(c,"stellar69_vir",at(c,0,5,0),24,24,24,false,24);model(c,"shock69_niks",at(c,0,.25,0),40,40,40,true,24);model(c,"shock69_vir",at(c,0,.35,0),48,48,48,true,25);for(int i=0;i<8;i++){double ang=i*Math.PI/4;model(c,"niks78_rift",at(c,Math.cos(ang)*12,4,Math.sin(ang)*12),3,10,3,false,20);emit(c,"sculk_soul",at(c,Math.cos(ang)*10,1,Math.sin(ang)*10),20,1.3);}int hit=0;for(Object e:IvanUltimate.entities(c.fx,"net.minecraft.world.entity.monster.Monster")){if(hit>=15)break;if(IvanUltimate.live(e)&&dist(pos(e),c.fx.center)<=576){IvanUltimate.damage(c.fx,e,120F);hit++;}}}if(t==124){model(c,"stellar69_niks",at(c,0,3,0),15,15,15,false,18);model(c,"shock69_vir",at(c,0,.3,0),55,55,55,true,20);}}
    /**
     * Kill failures are ignored so that the markers and both players' cooldowns are still applied.
     */
    static void end(Combo c){try{IvanUltimate.cmd(c.fx,"kill @e[tag="+c.fx.tag+"]");}catch(Exception ignored){}SceneDirector.mark(c.p1,"COMBO",true);SceneDirector.mark(c.p2,"COMBO",true);done(c.a);done(c.b);}
    /**
     * Ends every combo before clearing the list, so their display entities are removed and their
     * markers cleared.
     */
    public static void stop(){NiksPowers039.stop();NiksSkillFx.stop();HeritageRitual.stop();ThreeUltimates.stop();wasBusy.clear();for(Combo c:combos)end(c);combos.clear();invites.clear();cooldown.clear();tick=0;server=null;FusionEngine.stop();}
    /**
     * server and tick are set before anything else uses them. A combo ends if either player object
     * has changed, has died, is in another level or is over 48 blocks from the center, or once it
     * reaches age 150; any exception also ends it.
     */
    public static void tick(Object s){NiksSkillFx.tick(s);server=s;tick++;load();NiksCombat016.tick(s);NiksPowers039.tick(s);ThreeUltimates.tick();invites.entrySet().removeIf(e->e.getValue().expires()<tick);for(var it=combos.iterator();it.hasNext();){var c=it.next();try{if(player(c.a)!=c.p1||player(c.b)!=c.p2||!IvanUltimate.live(c.p1)||!IvanUltimate.live(c.p2)||call(c.p1,"level")!=c.fx.level||call(c.p2,"level")!=c.fx.level||dist(pos(c.p1),c.fx.center)>2304||dist(pos(c.p2),c.fx.center)>2304||c.age>=150){end(c);it.remove();}else step(c);}catch(Exception e){System.err.println("[CALRAREL combo] "+e);end(c);it.remove();}}
        // The first idle tick after a busy one starts the cooldown and clears the modules'
        // cooldowns. The HUD refreshes every 5 ticks for assigned players and every 20 ticks for
        // the rest.
        try{for(Object p:players()){UUID id=id(p);if(roles.containsKey(id)){if(busy(p))wasBusy.add(id);else if(wasBusy.contains(id)){done(id);clearNative(id);}if(tick%5==0)hud(p);}else if(tick%20==0)hud(p);}}catch(Exception e){System.err.println("[CALRAREL HUD server] "+e);}
        // Once a second, a pending invite's confirm hint takes priority over the combo hint, which
        // needs a pairable player nearby.
        if(tick%20==0)try{for(Object p:players()){UUID id=id(p);if(invites.containsKey(id)&&!busy(p))hint(p,"§dF9 §f— подтвердить объединённую ульту");else if(roles.containsKey(id)&&!busy(p)&&nearest(p)!=null)hint(p,"§bF9 §f— объединённая ульта: Коллапс Бездны");}}catch(Exception e){System.err.println("[CALRAREL party hint] "+e);}FusionEngine.tick();HeritageRitual.tick(s);}
    /**
     * nearest keeps the closest pairable player with squared distance strictly below 65, about 8
     * blocks. hint tries the action bar first and falls back to a system message, and ignores a
     * second failure.
     */
    static List<?> players()throws Exception{return(List<?>)call(call(server,"getPlayerList"),"getPlayers");} static boolean pair(Object a,Object b)throws Exception{return PartyExtras.pair(a,b);} static Object nearest(Object p)throws Exception{Object best=null;double range=65D;for(Object o:players())if(pair(p,o)){double d=dist(pos(p),pos(o));if(d<range){range=d;best=o;}}return best;} static Object player(UUID id)throws Exception{return call(call(server,"getPlayerList"),"getPlayer",id);} static void msg(Object p,String m){IvanUltimate.msg(p,m);} static void hint(Object p,String m){try{Object c=staticCall("net.minecraft.network.chat.Component","literal",m);call(p,"displayClientMessage",c,true);}catch(Exception e){try{Object c=staticCall("net.minecraft.network.chat.Component","literal",m);call(p,"sendSystemMessage",c,true);}catch(Exception ignored){}}}
    /**
     * The scene center is the midpoint of the two players. Effects run from the first player's
     * command source, entity searches use a box grown 32 blocks around that player, and the tag is
     * built from the first UUID with its hyphens removed.
     */
    static class Combo{UUID a,b;Object p1,p2;IvanUltimate.Cast fx;int age;Combo(Object first,Object second)throws Exception{p1=first;p2=second;a=id(first);b=id(second);Object px=pos(first),py=pos(second);fx=new IvanUltimate.Cast(first,source(first),server);fx.center=add(px,(IvanUltimate.n(py,"x")-IvanUltimate.n(px,"x"))/2,(IvanUltimate.n(py,"y")-IvanUltimate.n(px,"y"))/2,(IvanUltimate.n(py,"z")-IvanUltimate.n(px,"z"))/2);fx.box=call(call(first,"getBoundingBox"),"inflate",32.0);fx.tag="calrarel_combo_"+a.toString().replace("-","");}}
}
