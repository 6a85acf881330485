/*
 * Keeps the layout of an eight-pad ritual (a heart block plus one pad per hero) in shared static
 * state, persists it to a properties file in the world folder, and drives ceremonies that bind
 * players to hero roles. Game objects are reached by reflection through PartyUltimate.call and
 * commands run through the server dispatcher. load(server) must run before clicks or saves do
 * anything, because it sets srv and file, and register(d) must run before admin checks can
 * succeed. Admins register pads by clicking blocks, then arm, demo or preview through
 * /archeonritual. start creates a Scene, finish writes the roles, and cleanup, abort and stop tear
 * the scene down.
 */
package ru.calrarel.legacy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Every member is static, so one layout and at most one running scene exist per loaded class.
 */
public final class HeritageRitual {
    /**
     * Parallel arrays indexed by hero slot 0–7; a HEROES entry is also the suffix of the pad block
     * type "heritage_<hero>", the properties key prefix and the display tag suffix.
     */
    public static final String[] HEROES = {"niks","vir","ernest","uriel","azrail","ivan","bard","mira"};
    static final String[] NAMES = {"Красный Барон","Вир","Эрнест","Уриель","Азраил","Иван Князев","Бард Песков","Мира"};
    static final String[] TITLES = {"Наследие Бездны","Наследие Разлома","Наследие Последнего суда","Наследие Демониума","Наследие Алого падения","Наследие Чёрного карантина","Наследие Песчаного резонанса","Наследие Сердца топи"};
    static final String[] SYMBOLS = {"sculk","amethyst_shard","golden_helmet","magma_cream","golden_sword","experience_bottle","gold_ingot","spore_blossom"};
    /**
     * Six-digit hex RGB strings that dust splits into red, green and blue channels.
     */
    static final String[] COLORS = {"ff122c","a855f7","ffd66b","e879f9","ff535e","34d399","eab76a","92dc71"};
    static final String[] SFX = {"ss92_star_ascent","ss92_grav_space","ss92_stars_link","ss92_grav_burst","ss92_gungnir_release","ss92_grav_reform","ss92_gungnir_ring","ss92_stars_return"};
    /**
     * Root tag put on every display this class summons, so a single kill by this tag removes them
     * all.
     */
    static final String PREFIX="calrarel_ritual097";
    static final Map<String,Pad> pads=new LinkedHashMap<>();
    /**
     * selected maps a player UUID to the hero pad they last clicked, which bind reads; a non-null
     * scene means a ceremony is running and blocks clicks, arm, demo and preview.
     */
    static final Map<UUID,String> selected=new HashMap<>();static P heart;static boolean completed=false,armed=false;static int countdown=0;static long ticks=0;static Object srv,dispatcher,level;static Path file;static Scene scene;static boolean warned=false;

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, which command
     * parsing needs; fmt(1.5,64,-2) gives "1.500 64.000 -2.000".
     */
    static String fmt(double x,double y,double z){return String.format(Locale.ROOT,"%.3f %.3f %.3f",x,y,z);}static String n(double v){return String.format(Locale.ROOT,"%.4f",v);}   
    /**
     * Tries the dimension's identifier method first and falls back to location when that call
     * throws.
     */
    static String dim(Object world)throws Exception{Object d=PartyUltimate.call(world,"dimension");try{return PartyUltimate.call(d,"identifier").toString();}catch(Exception ignored){return PartyUltimate.call(d,"location").toString();}}
    static P blockOf(Object world,Object pos)throws Exception{return new P(dim(world),((Number)PartyUltimate.call(pos,"getX")).intValue(),((Number)PartyUltimate.call(pos,"getY")).intValue(),((Number)PartyUltimate.call(pos,"getZ")).intValue());}
    static Object bp(P p)throws Exception{return RitualBlocks.construct("net.minecraft.core.BlockPos",p.x,p.y,p.z);} static Object vec(double x,double y,double z)throws Exception{return RitualBlocks.construct("net.minecraft.world.phys.Vec3",x,y,z);}
    /**
     * Returns null when no loaded level has this dimension id, so callers must check before using
     * the result.
     */
    static Object world(String dim)throws Exception{for(Object w:(Iterable<?>)PartyUltimate.call(srv,"getAllLevels")) if(dim(w).equals(dim))return w;return null;}
    static boolean validBlock(P p,String type)throws Exception{return RitualSeats.validAny(p,type);} 
    static Object source(Object world)throws Exception{Object src=PartyUltimate.call(srv,"createCommandSourceStack");src=PartyUltimate.call(src,"withLevel",world);if(heart!=null&&heart.dim.equals(dim(world)))src=PartyUltimate.call(src,"withPosition",vec(heart.cx(),heart.y+1,heart.cz()));return QuietCommands.source(src);} 
    static void cmd(Object cs,String command)throws Exception{PartyUltimate.call(PartyUltimate.call(srv,"getCommands"),"performPrefixedCommand",cs,command);} 
    /**
     * Prints only the first exception; warned is never cleared by load or stop, so all later
     * errors go unreported.
     */
    static void log(Exception e){if(!warned){warned=true;System.err.println("[CALRAREL ritual] "+e);e.printStackTrace();}}   

    /**
     * Resets all state before reading, so a missing file yields an empty layout with nothing armed
     * or completed. Keys read are heart, <hero>.pos, <hero>.nick, <hero>.uuid, completed and
     * armed. An empty uuid means no owner yet, and a malformed position makes P.parse throw.
     */
    static void load(Object server)throws Exception{srv=server;file=((Path)PartyUltimate.call(server,"getWorldPath",RitualBlocks.field("net.minecraft.world.level.storage.LevelResource","ROOT"))).resolve("calrarel_heritage_ritual.properties");pads.clear();selected.clear();heart=null;completed=false;armed=false;countdown=0;if(!Files.exists(file))return;Properties p=new Properties();try(var in=Files.newInputStream(file)){p.load(in);}if(p.containsKey("heart"))heart=P.parse(p.getProperty("heart"));for(String h:HEROES){String v=p.getProperty(h+".pos");if(v!=null){Pad pad=new Pad(P.parse(v));pad.nick=p.getProperty(h+".nick","");String u=p.getProperty(h+".uuid","");if(!u.isEmpty())pad.uuid=UUID.fromString(u);pads.put(h,pad);}}completed=Boolean.parseBoolean(p.getProperty("completed","false"));armed=Boolean.parseBoolean(p.getProperty("armed","false"));}
    /**
     * Does nothing until load has set file. The properties are written to a ".tmp" sibling and
     * then moved over the real file, so an interrupted write leaves the old file intact. The nick
     * is always written, even when empty, while uuid is omitted when null, which load reads back
     * as null.
     */
    static void save()throws Exception{if(file==null)return;Properties p=new Properties();if(heart!=null)p.setProperty("heart",heart.encode());for(var e:pads.entrySet()){p.setProperty(e.getKey()+".pos",e.getValue().pos.encode());p.setProperty(e.getKey()+".nick",e.getValue().nick);if(e.getValue().uuid!=null)p.setProperty(e.getKey()+".uuid",e.getValue().uuid.toString());}p.setProperty("completed",String.valueOf(completed));p.setProperty("armed",String.valueOf(armed));Path t=file.resolveSibling(file.getFileName()+".tmp");try(var out=Files.newOutputStream(t)){p.store(out,"CALRAREL Heritage Ritual");}Files.move(t,file,StandardCopyOption.REPLACE_EXISTING);}
    /**
     * Returns false before register has stored the dispatcher, so no player counts as admin then.
     */
    static boolean admin(Object player)throws Exception{return dispatcher!=null&&FusionEngine.admin(dispatcher,PartyUltimate.call(player,"createCommandSourceStack"));} 
    static Object result(String c)throws Exception{return RitualBlocks.field("net.minecraft.world.InteractionResult",c);}   

    /**
     * The RitualScene altar gets the click first. Non-admins still get SUCCESS, so the click is
     * consumed rather than passed on. Visuals are removed before the heart is reassigned because
     * removeVisuals targets the current heart's dimension. Moving a pad keeps its nick and UUID,
     * and the old entity is killed in the old dimension. Any registration disarms the ritual and
     * clears the countdown.
     */
    public static Object click(Object player,Object world,Object hand,Object hit)throws Exception{Object altar=RitualScene.selectAltar(player,world,hand,hit);if(altar!=null)return altar;try{if(!Class.forName("net.minecraft.server.level.ServerPlayer").isInstance(player)||!hand.toString().equals("MAIN_HAND"))return result("PASS");Object pos=PartyUltimate.call(hit,"getBlockPos");String type=RitualBlocks.type(world,pos);if(type.isEmpty())return result("PASS");if(srv==null)return result("PASS");if(!admin(player)){PartyUltimate.hint(player,"§7Алтарь Наследия • встань на своё место");return result("SUCCESS");}if(scene!=null){PartyUltimate.msg(player,"§cЦеремония уже идёт.");return result("SUCCESS");}P p=blockOf(world,pos);if(type.equals("heritage_heart")){if(heart!=null&&!heart.equals(p))removeVisuals();heart=p;armed=false;countdown=0;save();PartyUltimate.msg(player,"§bСердце Наследия зарегистрировано. /archeonritual status • /archeonritual arm • /archeonritual preview");}else{String hero=type.substring("heritage_".length());Pad old=pads.get(hero);if(old!=null&&!old.pos.equals(p)){Object w=world(old.pos.dim);if(w!=null)cmd(source(w),"kill @e[tag="+PREFIX+"_"+hero+"]");}Pad pad=old==null?new Pad(p):old;pad.pos=p;pads.put(hero,pad);selected.put(PartyUltimate.id(player),hero);armed=false;countdown=0;save();PartyUltimate.msg(player,"§bАлтарь "+NAMES[index(hero)]+" зарегистрирован. Владелец: "+(pad.nick.isEmpty()?"не задан":pad.nick)+". /archeonritual bind <ник>");}visuals();return result("SUCCESS");}catch(Exception e){log(e);return result("PASS");}}
    /**
     * Returns -1 for a name not in HEROES.
     */
    static int index(String h){return Arrays.asList(HEROES).indexOf(h);}

    /**
     * A word argument stops at whitespace, so a nick cannot contain spaces.
     */
    static Object arg(String name)throws Exception{return PartyUltimate.staticCall("com.mojang.brigadier.builder.RequiredArgumentBuilder","argument",name,PartyUltimate.staticCall("com.mojang.brigadier.arguments.StringArgumentType","word"));}
    static String string(Object ctx,String n)throws Exception{return(String)PartyUltimate.staticCall("com.mojang.brigadier.arguments.StringArgumentType","getString",ctx,n);} 
    /**
     * getPlayerOrException throws for non-player sources, so every subcommand needs a player to
     * run it.
     */
    static Object actor(Object ctx)throws Exception{return PartyUltimate.call(PartyUltimate.call(ctx,"getSource"),"getPlayerOrException");} 
    static void child(Object parent,Object arg)throws Exception{PartyUltimate.call(parent,"then",arg);} 
    /**
     * The root node requires admin rights, and every child inherits that. cancel stops any scene
     * and disarms but keeps completed. reset also clears completed, refreshes the visuals and
     * switches seat mode back on; roles already granted stay. bindhero gets one literal per hero,
     * and each lambda captures its own loop value h.
     */
    public static void register(Object d){dispatcher=d;try{Object root=PartyUltimate.literal("archeonritual");PartyUltimate.call(root,"requires",(Predicate<Object>)s->FusionEngine.admin(d,s));child(root,PartyUltimate.handler(PartyUltimate.literal("status"),c->status(actor(c))));child(root,PartyUltimate.handler(PartyUltimate.literal("arm"),c->arm(actor(c))));child(root,PartyUltimate.handler(PartyUltimate.literal("preview"),c->preview(actor(c))));child(root,PartyUltimate.handler(PartyUltimate.literal("demo"),c->demo(actor(c))));child(root,PartyUltimate.handler(PartyUltimate.literal("cancel"),c->{Object pl=actor(c);abort();armed=false;countdown=0;save();PartyUltimate.msg(pl,"§7Ритуал остановлен.");RitualSeats.mode(false);return 1;}));child(root,PartyUltimate.handler(PartyUltimate.literal("reset"),c->{Object pl=actor(c);abort();completed=false;armed=false;countdown=0;save();visuals();PartyUltimate.msg(pl,"§7Ритуал сброшен. Уже выданные герои сохранены.");RitualSeats.mode(true);return 1;}));Object bind=PartyUltimate.literal("bind");child(bind,PartyUltimate.handler(arg("nick"),c->bind(actor(c),string(c,"nick"))));child(root,bind);Object bindHero=PartyUltimate.literal("bindhero");for(String h:HEROES){Object node=PartyUltimate.literal(h);child(node,PartyUltimate.handler(arg("nick"),c->bindHero(actor(c),h,string(c,"nick"))));child(bindHero,node);}child(root,bindHero);PartyUltimate.call(d,"register",root);}catch(Exception e){log(e);}}

    /**
     * Binding by bare nick needs an earlier right-click on a pad, which filled selected for this
     * player.
     */
    static int bind(Object player,String nick)throws Exception{String hero=selected.get(PartyUltimate.id(player));if(hero==null){PartyUltimate.msg(player,"§cСначала нажми ПКМ на нужный малый алтарь.");return 0;}return bindHero(player,hero,nick);}    
    static int bindHero(Object player,String hero,String nick)throws Exception{return AltarAuto.bind(player,hero,nick);}

    /**
     * Returns the first problem found, checking heroes in HEROES order, or null when the layout is
     * usable. Each pad must share the heart's dimension and have a matching block. Its horizontal
     * centre distance squared must lie in 9..784 (3 to 28 blocks), and its height must be within
     * 4. Pads at dx=20, dz=20 give 800 and fail; dx=2, dz=2 give 8 and fail. With nicks=true, each
     * nick must also be non-empty and unique.
     */
    static String problem(boolean nicks)throws Exception{if(heart==null||!validBlock(heart,"heritage_heart"))return"Главный алтарь не зарегистрирован или его чанк не загружен.";Set<P>seen=new HashSet<>();Set<String>names=new HashSet<>();for(String h:HEROES){Pad pad=pads.get(h);if(pad==null||!pad.pos.dim.equals(heart.dim)||!validBlock(pad.pos,"heritage_"+h))return"Отсутствует алтарь: "+NAMES[index(h)];double dx=pad.pos.cx()-heart.cx(),dz=pad.pos.cz()-heart.cz();if(dx*dx+dz*dz>28*28||dx*dx+dz*dz<9||Math.abs(pad.pos.y-heart.y)>4)return"Алтарь должен стоять в 3–28 блоках от центра, на близкой высоте: "+h;if(!seen.add(pad.pos))return"Алтари должны иметь разные позиции.";if(nicks&&(pad.nick.isEmpty()||!names.add(pad.nick)))return"Укажи уникальный ник для: "+NAMES[index(h)];}return null;}
    /**
     * status checks with nicks required, while ready does not, so status can report a nick issue
     * that arm still accepts.
     */
    static int status(Object player)throws Exception{AltarAuto.before(player);AltarAuto.statusMessage(player);PartyUltimate.msg(player,"§bНаследие: "+(completed?"завершено":armed?"ожидает участников":"не взведено")+" • "+(heart==null?"нет центра":heart.encode()));for(String h:HEROES){Pad p=pads.get(h);PartyUltimate.msg(player,"§7"+NAMES[index(h)]+": "+(p==null?"нет блока":p.pos.block()+" | "+p.nick));}String issue=problem(true);if(issue!=null)PartyUltimate.msg(player,"§e"+issue);return 1;}
    /**
     * Shared check of arm, demo and preview: no scene running, a live start only before completion,
     * a usable layout and the heritage void loaded. Tells the admin the first problem.
     */
    static boolean ready(Object player,boolean live)throws Exception{AltarAuto.before(player);String issue=scene!=null?"Церемония уже идёт.":live&&completed?"Наследие уже пробуждено. /archeonritual reset":problem(false);if(issue!=null){PartyUltimate.msg(player,"§c"+issue);return false;}return RitualScene.readyDimension(player);}
    /**
     * Arming only records the flag, persists it and turns seat mode on; no scene starts here.
     */
    static int arm(Object player)throws Exception{if(!ready(player,true))return 0;armed=true;save();RitualSeats.mode(true);PartyUltimate.msg(player,"§bНаследие взведено: церемония начнётся, когда 7–8 героев встанут на свои алтари.");return 1;}
    /** Starts the live ceremony at once with the heroes standing on their altars now. */
    static int demo(Object player)throws Exception{if(!ready(player,true))return 0;Object[]occ=occupants();if(Arrays.stream(occ).allMatch(o->o==null)){PartyUltimate.msg(player,"§cНа алтарях нет героев.");return 0;}armed=false;start(false,player,occ);if(scene==null){PartyUltimate.msg(player,"§cЦеремония не началась.");return 0;}save();PartyUltimate.msg(player,"§bЦеремония запущена.");return 1;}

    /**
     * live=false lets a preview run even after completion; no occupants are passed, because start
     * ignores them for a preview.
     */
    static int preview(Object player)throws Exception{if(!ready(player,false))return 0;start(true,player,null);PartyUltimate.msg(player,"§bПревью церемонии: следуй за разломом.");return 1;}

    /**
     * A player counts only if they are alive, not a spectator, and in the pad's dimension. Their
     * name must equal the pad nick, and their UUID must match once the pad has one. Their feet
     * must be inside the pad's block column and within 0.22 of its top face. For a pad at
     * (10,64,-5), this means x in [10,11), z in [-5,-4) and y strictly between 64.78 and 65.22.
     */
    static boolean occupied(Object player,Pad pad)throws Exception{if(player==null||!IvanUltimate.live(player)||Boolean.TRUE.equals(PartyUltimate.call(player,"isSpectator"))||!dim(PartyUltimate.call(player,"level")).equals(pad.pos.dim)||!PartyUltimate.name(player).equals(pad.nick)||(pad.uuid!=null&&!PartyUltimate.id(player).equals(pad.uuid)))return false;Object pos=PartyUltimate.pos(player);double x=IvanUltimate.n(pos,"x"),y=IvanUltimate.n(pos,"y"),z=IvanUltimate.n(pos,"z");return x>=pad.pos.x&&x<pad.pos.x+1&&z>=pad.pos.z&&z<pad.pos.z+1&&Math.abs(y-(pad.pos.y+1))<.22;}  
    /**
     * The result is indexed by hero slot and is null where a pad is missing or no player
     * qualifies; the first qualifying player not marked busy takes the slot.
     */
    static Object[] occupants()throws Exception{Object[]r=new Object[8];List<?>players=PartyUltimate.players();for(int i=0;i<8;i++){Pad pad=pads.get(HEROES[i]);if(pad==null)continue;for(Object p:players)if(occupied(p,pad)&&!PartyUltimate.busy(p)){r[i]=p;break;}}return r;}  

    /**
     * Only live scenes lock players, and only those whose UUID is in the scene; any reflection
     * failure reads as unlocked.
     */
    public static boolean locked(Object player){if(scene==null||scene.preview)return false;try{UUID id=PartyUltimate.id(player);for(UUID u:scene.ids)if(id.equals(u))return true;return false;}catch(Exception e){return false;}}
    /**
     * The argument goes through actor, so it is used as a command context. While a heart exists
     * and the ritual is not completed, the player is told to use the altar and the choice is
     * blocked. Failures, such as a non-player source, fall back to not locked.
     */
    public static boolean choiceLocked(Object source){try{Object pl=actor(source);if(heart==null||completed)return false;PartyUltimate.msg(pl,"§7Пробуди своё Наследие на алтаре.");return true;}catch(Exception e){return false;}}

    /**
     * tag("mira") gives "calrarel_ritual097_mira"; selectors are capped at one entity.
     */
    static String tag(String h){return PREFIX+"_"+h;} static String selector(String h){return"@e[tag="+tag(h)+",limit=1]";}
    /**
     * Needs the heart and srv, so stop calls it before clearing them.
     */
    static void removeVisuals()throws Exception{if(heart==null)return;Object w=world(heart.dim);if(w!=null)cmd(source(w),"kill @e[tag="+PREFIX+"]");}  
    /**
     * The "execute unless entity" guard makes repeated calls summon at most one display per tag. A
     * null model omits the item_model component, and scale s is applied evenly on all three axes.
     * Each display gets both the shared PREFIX tag and its own tag.
     */
    static void display(Object src,String tag,String item,String model,double x,double y,double z,double s)throws Exception{String c=model==null?"":",components:{\"minecraft:item_model\":\"calrarel_legacy:"+model+"\"}";cmd(src,"execute unless entity "+selector(tag)+" run summon minecraft:item_display "+fmt(x,y,z)+" {Tags:[\""+PREFIX+"\",\""+tag(tag)+"\"],item:{id:\"minecraft:"+item+"\",count:1"+c+"},item_display:\"none\",billboard:\"fixed\",brightness:{sky:15,block:15},teleport_duration:3,interpolation_duration:3,view_range:2f,width:12f,height:12f,transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:["+n(s)+"f,"+n(s)+"f,"+n(s)+"f],right_rotation:[0f,0f,0f,1f]}}");} 
    static void visuals()throws Exception{RitualScene.visuals();}    
    static void rotate(Object src,String sel,double yaw,double tick)throws Exception{}
    static void teleport(Object src,String sel,double x,double y,double z)throws Exception{cmd(src,"tp "+sel+" "+fmt(x,y,z));} 
    /**
     * The display "beam<hero>" is summoned at the segment midpoint, then beamTransform rotates it
     * and stretches it to the segment length at thickness 0.42.
     */
    static void beam(Object src,int hero,double ax,double ay,double az,double bx,double by,double bz)throws Exception{String tag="beam"+hero;display(src,tag,"paper","ritual_beam097_"+HEROES[hero],(ax+bx)/2,(ay+by)/2,(az+bz)/2,1.0);beamTransform(src,tag,ax,ay,az,bx,by,bz,.42);}   
    // Rotation quaternion turning the display's +Y axis onto the beam direction; falls back to a half turn about X when pointing straight down.
    static void beamTransform(Object src,String tag,double ax,double ay,double az,double bx,double by,double bz,double thick)throws Exception{double dx=bx-ax,dy=by-ay,dz=bz-az,len=Math.sqrt(dx*dx+dy*dy+dz*dz);if(len<.001)return;double ux=dx/len,uy=dy/len,uz=dz/len;double x=uz,z=-ux,w=1+uy;double rlen=Math.sqrt(x*x+z*z+w*w);if(rlen<.0001){x=1;w=0;z=0;rlen=1;}teleport(src,selector(tag),(ax+bx)/2,(ay+by)/2,(az+bz)/2);cmd(src,"data merge entity "+selector(tag)+" {start_interpolation:0,interpolation_duration:3,transformation:{translation:[0f,0f,0f],left_rotation:["+n(x/rlen)+"f,0f,"+n(z/rlen)+"f,"+n(w/rlen)+"f],scale:["+n(thick)+"f,"+n(len)+"f,"+n(thick)+"f],right_rotation:[0f,0f,0f,1f]}}");}
    /**
     * Colour "ff122c" becomes channels 255/255=1.0, 18/255≈0.0706 and 44/255≈0.1725. force shows
     * the particle to everyone within 64 blocks of the source position.
     */
    static void dust(Object src,int c,double x,double y,double z,double spread,int count,double size)throws Exception{int rgb=Integer.parseInt(COLORS[c],16);cmd(src,"particle minecraft:dust{color:["+n(((rgb>>16)&255)/255.0)+"f,"+n(((rgb>>8)&255)/255.0)+"f,"+n((rgb&255)/255.0)+"f],scale:"+n(size)+"f} "+fmt(x,y,z)+" "+fmt(spread,spread,spread)+" 0.01 "+count+" force @a[distance=..64]");}   
    /**
     * Emits n+1 points including both ends; n=4 places them at t = 0, 0.25, 0.5, 0.75 and 1.
     */
    static void line(Object src,int c,double ax,double ay,double az,double bx,double by,double bz,int n)throws Exception{for(int i=0;i<=n;i++){double t=(double)i/n;dust(src,c,ax+(bx-ax)*t,ay+(by-ay)*t,az+(bz-az)*t,.04,1,1.30);}}
    /**
     * Places n points evenly around a horizontal circle at height cy, starting at angle 0; the
     * start point is not repeated.
     */
    static void ring(Object src,int c,double cx,double cy,double cz,double r,int n)throws Exception{for(int i=0;i<n;i++){double a=i*Math.PI*2/n;dust(src,c,cx+Math.cos(a)*r,cy,cz+Math.sin(a)*r,.03,1,1.40);}}
    /**
     * Ids without a namespace are resolved under calrarel_legacy.
     */
    static void sound(Object src,String id,double x,double y,double z,double v,double p)throws Exception{cmd(src,"playsound "+(id.contains(":")?id:"calrarel_legacy:"+id)+" master @a[distance=..64] "+fmt(x,y,z)+" "+n(v)+" "+n(p)+" 0.05");}  
    /**
     * The title is shown with fade-in 4, stay 35 and fade-out 8 ticks, using a source in the
     * player's own level.
     */
    static void banner(Object player,String top,String bottom)throws Exception{Object src=source(PartyUltimate.call(player,"level"));String p=QuietCommands.player(PartyUltimate.id(player));cmd(src,"title "+p+" times 4 35 8");cmd(src,"title "+p+" title {\"text\":\""+top+"\",\"color\":\"aqua\"}");cmd(src,"title "+p+" subtitle {\"text\":\""+bottom+"\",\"color\":\"white\"}");}  
    static List<Object> viewers(Scene s){return RitualSeats.viewersAuto(s);}   
    /**
     * Each viewer gets one text line holding the target position, yaw, pitch and field of view,
     * formatted with fmt and n.
     */
    static void camera(Scene s,double x,double y,double z,double yaw,double pitch,double fov)throws Exception{String msg="[CALRAREL CINEMA] RITUAL_TARGET "+fmt(x,y,z)+" "+n(yaw)+" "+n(pitch)+" "+n(fov);for(Object p:viewers(s))SceneDirector.send(p,msg);}  

    /**
     * The scene plays in the heart's level. A preview keeps only the viewer; a live scene takes the
     * occupants by hero slot with their ids and no-gravity flags. If the Ernest role belongs to
     * someone outside the scene, the heroes are told and no scene starts.
     */
    static void start(boolean preview,Object viewer,Object[] occ)throws Exception{Object lvl=world(heart.dim);Scene s=new Scene(preview,viewer,lvl,source(lvl));if(!preview){try{RitualSeats.beforeStart(occ);}catch(IllegalStateException e){for(Object p:occ)if(p!=null)PartyUltimate.msg(p,"§c"+e.getMessage());return;}for(int i=0;i<8;i++)if(occ[i]!=null){s.people[i]=occ[i];s.ids[i]=PartyUltimate.id(occ[i]);s.gravity[i]=Boolean.TRUE.equals(PartyUltimate.call(occ[i],"isNoGravity"));}}scene=s;}    

    static void moveHero(Scene s,int i,double yOffset)throws Exception{Pad pad=pads.get(HEROES[i]);P p=pad.pos;String sel=s.preview?selector("dummy"+i):QuietCommands.player(s.ids[i]);double y=p.y+1+yOffset;teleport(s.src,sel,p.cx(),y,p.cz());if(!s.preview)try{PartyUltimate.call(s.people[i],"setDeltaMovement",vec(0,0,0));PartyUltimate.call(s.people[i],"resetFallDistance");}catch(Exception ignored){}}

    static void phase(Scene s)throws Exception{      
        RitualScene.phase(s);
    }    
    /**
     * Clamps t to 0..1 and applies smoothstep; smooth(0.25) = 0.0625 × 2.5 = 0.15625, and
     * smooth(0.5) = 0.5.
     */
    static double smooth(double t){t=Math.max(0,Math.min(1,t));return t*t*(3-2*t);} 

    /**
     * Role assignment is all-or-nothing. Roles, pad UUIDs and Ernest's owner are snapshotted first,
     * and any failure restores all three, saves, clears completed and rethrows. Ernest is refused
     * if another player outside this scene already holds it. Banners are shown only after a
     * successful save.
     */
    static void finish(Scene s)throws Exception{if(!s.preview){Map<UUID,String>old=new HashMap<>(PartyUltimate.roles);Map<String,UUID>oldPads=new HashMap<>();for(var e:pads.entrySet())oldPads.put(e.getKey(),e.getValue().uuid);Object previousOwner=PartyUltimate.ernest==null?null:PartyUltimate.f(PartyUltimate.ernest,"owner");try{for(int i=0;i<8;i++){UUID id=s.ids[i];if(id==null)continue;String h=HEROES[i];if(h.equals("ernest")){for(var e:new ArrayList<>(PartyUltimate.roles.entrySet()))if(e.getValue().equals(h)&&!e.getKey().equals(id)&&!Arrays.asList(s.ids).contains(e.getKey()))throw new IllegalStateException("Эрнест уже назначен другому игроку");if(PartyUltimate.ernest!=null)PartyUltimate.set(PartyUltimate.ernest,"owner",id);}PartyUltimate.roles.put(id,h);pads.get(h).uuid=id;}PartyUltimate.save();completed=true;armed=false;save();}catch(Exception ex){PartyUltimate.roles.clear();PartyUltimate.roles.putAll(old);for(var e:oldPads.entrySet())pads.get(e.getKey()).uuid=e.getValue();if(PartyUltimate.ernest!=null)PartyUltimate.set(PartyUltimate.ernest,"owner",previousOwner);PartyUltimate.save();completed=false;throw ex;}for(Object p:s.people)if(p!=null){PartyUltimate.hud(p);banner(p,"НАСЛЕДИЕ ПРОБУЖДЕНО","F8 — ультимейт");}}cleanup(s);scene=null;visuals();}
    /**
     * In a live scene, a person is put back on their pad only if they are still the same online
     * player object and in the scene's level. Their no-gravity flag is restored to the value saved
     * at start. Errors for one person are logged without stopping the others. Viewers then get
     * END, and every display with the preview or shared tag is killed.
     */
    static void cleanup(Scene s){RitualScene.cleanup(s);try{for(int i=0;i<8;i++)if(!s.preview&&s.people[i]!=null){Object p=s.people[i];try{if(PartyUltimate.player(s.ids[i])==p&&PartyUltimate.call(p,"level")==s.lvl)moveHero(s,i,0);try{PartyUltimate.call(p,"setNoGravity",s.gravity[i]);PartyUltimate.call(p,"resetFallDistance");}catch(Exception ignored){}}catch(Exception e){log(e);}}for(Object p:viewers(s))if(p!=null)SceneDirector.send(p,"[CALRAREL CINEMA] END");cmd(s.src,"kill @e[tag="+PREFIX+"_preview]");cmd(s.src,"kill @e[tag="+PREFIX+"]");}catch(Exception e){log(e);}}    
    /**
     * scene is cleared before cleanup runs, so locked and the scene checks already see no ceremony
     * while players are being restored.
     */
    static void abort(){if(scene!=null){Scene s=scene;scene=null;cleanup(s);}countdown=0;}

    /**
     * Clears srv and file last, so save returns early and click returns PASS until the next load.
     */
    public static void stop(){abort();try{removeVisuals();}catch(Exception ignored){}srv=null;file=null;heart=null;pads.clear();selected.clear();RitualScene.stop();RitualSeats.stop();} 
    public static void tick(Object world){RitualSeats.tickAuto(world);
    }

    /** Immutable ritual block position. */
    record P(String dim,int x,int y,int z){
        /**
         * cx and cz give the block centre. encode gives "dim,x,y,z", for example
         * "minecraft:overworld,10,64,-5", which parse reads back.
         */
        double cx(){return x+.5;} double cz(){return z+.5;} String xyz(){return fmt(cx(),y,cz());} String block(){return x+" "+y+" "+z;} String encode(){return dim+","+x+","+y+","+z;}
        /**
         * Expects exactly the comma-separated form from encode; a dimension id containing a comma
         * would not round-trip.
         */
        static P parse(String value){String[]p=value.split(",");return new P(p[0],Integer.parseInt(p[1]),Integer.parseInt(p[2]),Integer.parseInt(p[3]));}
    }

    /** One owner-bound pad; positions are persistent and the nickname is that of the selected owner. */
    static class Pad{P pos;String nick="";UUID uuid;Pad(P p){pos=p;}}
    /** State of one preview/demo/live ceremony. */
    static class Scene{
        /**
         * people, ids and gravity are indexed by hero slot; gravity holds each player's no-gravity
         * flag from before the scene, so cleanup can restore it.
         */
        boolean preview;Object viewer;Object[]people=new Object[8];UUID[]ids=new UUID[8];int t=0;Object lvl,src;boolean[]gravity=new boolean[8];
        Scene(boolean preview,Object viewer,Object lvl,Object src){this.preview=preview;this.viewer=viewer;this.lvl=lvl;this.src=src;}
    }
}
