/*
 * Runs an owner-triggered invasion event on a Minecraft server through reflection. A command
 * creates a Raid centred on the owner. The raid then advances once every 20 server ticks: it
 * spreads sculk over natural surface blocks, summons tagged mobs in waves, tracks which defenders
 * stay inside the zone, and finally restores the recorded blocks, archives the raid and pays
 * rewards. Nearly every change to the Raid is written to active.properties, so load can resume the
 * raid after a restart. The phases run prepare, fight, restore or abort, then won, aborted or
 * failed. Static fields hold the server, the single active raid and the protected block keys
 * shared by every method.
 */
package ru.calrarel.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so one server and one active raid are handled at a time.
 */
public final class DepthInvasion020 {
    /**
     * Per-wave mob counts. COUNTS is used by plan 2 (ten waves, 500 mobs in all) and OLD_COUNTS by
     * plan 1 (six waves, 277 mobs).
     */
    static final int[] COUNTS = {35, 40, 45, 45, 50, 50, 55, 60, 60, 60}, OLD_COUNTS = {30, 40, 50, 60, 70, 27};
    /**
     * Plan 3 uses ten waves of 150, which is 1500 mobs and matches TIMED_CAP.
     */
    static final int[] TIMED_COUNTS = {150, 150, 150, 150, 150, 150, 150, 150, 150, 150};
    /**
     * Plan 4 uses ten waves of 500, which is 5000 mobs and matches the cap of 5000 that Raid.cap
     * returns.
     */
    static final int[] LARGE_COUNTS = {500, 500, 500, 500, 500, 500, 500, 500, 500, 500};
    /**
     * Thirty-wave tables. BALANCED_COUNTS totals 20*167+10*166 = 5000, and LITE_COUNTS totals
     * 20*67+10*66 = 2000.
     */
    static final int[] BALANCED_COUNTS = new int[30], LITE_COUNTS = new int[30];
    /**
     * Mob pool for plan 6 and above. The index is bounded by min(7, 3+wave), so wave 0 draws only
     * the first three entries and wave 4 onward draws all seven.
     */
    static final String[] LITE_MOB = {"zombie", "husk", "spider", "cave_spider", "silverfish", "endermite", "ravager"};
    static { Arrays.fill(BALANCED_COUNTS, 0, 20, 167); Arrays.fill(BALANCED_COUNTS, 20, 30, 166); Arrays.fill(LITE_COUNTS, 0, 20, 67); Arrays.fill(LITE_COUNTS, 20, 30, 66); }
    /**
     * INTERVAL is the length of a timed wave in seconds. MAX_SECONDS caps the raid length,
     * WAVE_SECONDS caps a single classic wave, and RETURN_SECONDS is the grace period before an
     * absent defender is excluded. MAX_RADIUS bounds both the zone and OFFSETS.
     */
    static final int INTERVAL = 30, TIMED_CAP = 1500, BALANCED_CAP = 250, CAP = 60, MAX_RADIUS = 32, MAX_SECONDS = 2400, WAVE_SECONDS = 240, RETURN_SECONDS = 30;
    /**
     * Mob pool for plans below 6. The index bound is min(10, 3+wave*2), so wave 0 draws from the
     * first three entries and wave 4 onward draws from all ten.
     */
    static final String[] MOB = {"zombie","skeleton","husk","stray","spider","cave_spider","pillager","vindicator","wither_skeleton","ravager"};
    /**
     * Block ids that spread may turn into sculk and that spawnPoint accepts as a floor.
     */
    static final Set<String> NATURAL = Set.of("grass_block","dirt","coarse_dirt","rooted_dirt","podzol","mycelium","stone","deepslate","tuff","andesite","diorite","granite","sand","red_sand","gravel","mud","clay","moss_block","snow_block","netherrack","end_stone");
    /**
     * Matches a block state's string form. Group 1 is the id without its namespace, and group 2 is
     * the optional bracketed property list that setblock needs.
     */
    static final Pattern STATE = Pattern.compile("Block\\{minecraft:([a-z0-9_]+)\\}(\\[[^\\]]*\\])?");
    /**
     * Weak identity-style set of dispatchers, so the commands are added once per dispatcher object
     * without keeping it reachable.
     */
    static final Set<Object> registered = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * A change in server triggers load, which resets all of these. tick counts server ticks.
     * broken halts all raid processing after a non-preview error until load runs again.
     */
    static Object server; static Path dir; static Raid raid; static long tick; static boolean hook, broken, protectHook, previewDamageHook; static final Random random = new Random();
    /**
     * Per-dimension block keys ("x,y,z") from failed raids. protectedAt blocks manual breaking of
     * these permanently.
     */
    static final Map<String, Set<String>> scars = new HashMap<>();
    /**
     * Consecutive ticks in which a spawn batch produced nothing while mobs were still owed; a log
     * line is written on every tenth.
     */
    static int spawnMiss;

    /**
     * A raid's persisted state. cursor indexes OFFSETS for spread, and serial numbers the per-mob
     * tags. pending marks a spawn in progress. blocks maps each key to its original state string,
     * in insertion order. presence counts the seconds each player spent as a defender, and away
     * holds each absent player's exclusion deadline in raid seconds.
     */
    static class Raid { String id=UUID.randomUUID().toString().replace("-",""), dim, phase="prepare"; int x,y,z,seconds,wave,spawned,waveSeconds,empty,cursor,serial; boolean pending, preview; int previewHold, rewardVersion=2, plan=6;
        Map<UUID,String> names=new HashMap<>(); Map<String,String> blocks=new LinkedHashMap<>(); Set<String> alive=new LinkedHashSet<>(); Map<UUID,Integer> presence=new HashMap<>(); Set<UUID> paid=new HashSet<>(), victors=new HashSet<>(), excluded=new HashSet<>(); Map<UUID,Integer> away=new HashMap<>(); Set<String> wardens=new HashSet<>();
        /**
         * counts falls back to LITE_COUNTS for any plan other than 1–5, including the default 6.
         * For plan 3 and above, quota is cumulative: plan 3 at wave 2 gives 150*3 = 450. spawnWave
         * finds the wave the next mob belongs to; plan 3 with spawned=320 returns 2. For those
         * plans, nextWarden is true for the last three mobs of the total. Plan 4 and above grow
         * the radius as 12+seconds/25, so 250 seconds gives 22.
         */
        int[] counts(){return plan==1?OLD_COUNTS:plan==2?COUNTS:plan==3?TIMED_COUNTS:plan==4?LARGE_COUNTS:plan==5?BALANCED_COUNTS:LITE_COUNTS;} int cap(){return plan==1?45:plan==2?60:plan==3?TIMED_CAP:plan==4?5000:plan==5?BALANCED_CAP:100;} int prep(){return preview?3:plan==1?20:10;} int quota(){return plan>=3?Arrays.stream(counts(),0,wave+1).sum():counts()[wave];} int total(){return Arrays.stream(counts()).sum();} int spawnWave(){if(plan<3)return wave;int s=0;for(int i=0;i<counts().length;i++){s+=counts()[i];if(spawned<s)return i;}return counts().length-1;} boolean nextWarden(){if(plan<3)return finale()&&spawned<3;return spawnWave()==counts().length-1&&spawned>=total()-3;} boolean finale(){return wave==counts().length-1;} String tag(){return "calrarel_depth_"+id;} int radius(){return plan>=4?Math.min(MAX_RADIUS,12+seconds/25):Math.min(MAX_RADIUS,8+(preview?seconds*2:seconds/12));} }
    /**
     * Precomputed once, so spread only walks a list.
     */
    static final List<int[]> OFFSETS = offsets();
    /**
     * Every (x,z) offset inside a disc of radius 32, sorted by squared distance. spread can
     * therefore grow outward ring by ring and stop at the first offset past the current radius.
     */
    static List<int[]> offsets(){List<int[]> v=new ArrayList<>();for(int x=-MAX_RADIUS;x<=MAX_RADIUS;x++)for(int z=-MAX_RADIUS;z<=MAX_RADIUS;z++)if(x*x+z*z<=MAX_RADIUS*MAX_RADIUS)v.add(new int[]{x,z});v.sort(Comparator.comparingInt(a->a[0]*a[0]+a[1]*a[1]));return v;}
    /**
     * call delegates reflective method calls to PartyUltimate.call. field reads a public static
     * field by class name, and blockPos builds a BlockPos via its int constructor.
     */
    static Object call(Object target,String name,Object...args)throws Exception{return PartyUltimate.call(target,name,args);} static Object field(String cls,String name)throws Exception{return Class.forName(cls).getField(name).get(null);} static Object blockPos(int x,int y,int z)throws Exception{return Class.forName("net.minecraft.core.BlockPos").getConstructor(int.class,int.class,int.class).newInstance(x,y,z);} static int toInt(Object o){return ((Number)o).intValue();} static double coord(Object o,String m)throws Exception{return ((Number)call(o,m)).doubleValue();}
    /**
     * Finds a loaded level by its dimension id, returning null if none matches.
     */
    static Object world(String dim)throws Exception{for(Object level:(Iterable<?>)call(server,"getAllLevels"))if(dim.equals(HeritageRitual.dim(level)))return level;return null;} static List<?> players()throws Exception{return(List<?>)call(call(server,"getPlayerList"),"getPlayers");}
    /**
     * A command source placed one block above the raid centre. It falls back to the unsuppressed
     * source if withSuppressedOutput cannot be called.
     */
    static Object commandSource(Object level,Raid r)throws Exception{Object s=call(call(call(server,"createCommandSourceStack"),"withLevel",level),"withPosition",HeritageRitual.vec(r.x+.5,r.y+1,r.z+.5));try{return call(s,"withSuppressedOutput");}catch(Exception ignored){return s;}}
    /**
     * key and parse convert between int triples and the "x,y,z" form used in map keys and property
     * names. pos gives the space-separated form used in commands.
     */
    static void cmd(Object source,String command)throws Exception{call(call(server,"getCommands"),"performPrefixedCommand",source,command);} static String pos(int x,int y,int z){return x+" "+y+" "+z;} static String key(int x,int y,int z){return x+","+y+","+z;} static int[] parse(String s){return Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();}
    static boolean owner(Object p){return NiksCombat016.owner(p);} static void say(String m)throws Exception{for(Object p:players())PartyUltimate.msg(p,m);}
    /**
     * A defender is alive, not the owner, not in creative or spectator mode, not excluded, in the
     * raid level, within radius+1 blocks horizontally and within 32 blocks vertically. The owner
     * is therefore never counted.
     */
    static boolean eligible(Object p,Object level,Raid r)throws Exception{return !r.excluded.contains(PartyUltimate.id(p))&&!owner(p)&&Boolean.TRUE.equals(call(p,"isAlive"))&&!Boolean.TRUE.equals(call(p,"isCreative"))&&!Boolean.TRUE.equals(call(p,"isSpectator"))&&call(p,"level")==level&&Math.hypot(coord(p,"getX")-r.x,coord(p,"getZ")-r.z)<=r.radius()+1&&Math.abs(coord(p,"getY")-r.y)<=32;} static List<Object> defenders(Object level,Raid r)throws Exception{List<Object>out=new ArrayList<>();for(Object p:players())if(eligible(p,level,r))out.add(p);return out;}
    /**
     * Writes the whole raid as properties. The "state" value order must match the indices load
     * reads. The file goes to active.tmp first and is then renamed over active.properties,
     * atomically where the file system supports it, so a partial write never replaces the previous
     * snapshot.
     */
    static void save(Raid r)throws Exception{Files.createDirectories(dir);Properties p=new Properties();p.setProperty("id",r.id);p.setProperty("dim",r.dim);p.setProperty("phase",r.phase);p.setProperty("xyz",key(r.x,r.y,r.z));p.setProperty("state",r.seconds+","+r.wave+","+r.spawned+","+r.waveSeconds+","+r.empty+","+r.cursor+","+r.serial);p.setProperty("plan",Integer.toString(r.plan));p.setProperty("preview",Boolean.toString(r.preview));p.setProperty("preview.hold",Integer.toString(r.previewHold));p.setProperty("pending",Boolean.toString(r.pending));p.setProperty("reward.version",Integer.toString(r.rewardVersion));for(var e:r.names.entrySet())p.setProperty("name."+e.getKey(),e.getValue());for(var e:r.blocks.entrySet())p.setProperty("block."+e.getKey(),e.getValue());for(String id:r.alive)p.setProperty("alive."+id,"1");for(var e:r.presence.entrySet())p.setProperty("player."+e.getKey(),e.getValue().toString());for(var e:r.away.entrySet())p.setProperty("away."+e.getKey(),e.getValue().toString());for(UUID id:r.excluded)p.setProperty("excluded."+id,"1");for(String id:r.wardens)p.setProperty("warden."+id,"1");for(UUID id:r.paid)p.setProperty("paid."+id,"1");for(UUID id:r.victors)p.setProperty("victor."+id,"1");Path t=dir.resolve("active.tmp"),a=dir.resolve("active.properties");try(OutputStream out=Files.newOutputStream(t)){p.store(out,"CALRAREL Depth Invasion");}try{Files.move(t,a,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(t,a,StandardCopyOption.REPLACE_EXISTING);}}
    /**
     * A preview that is not yet aborted is only switched to "abort" here, so its land is restored
     * before archiving. A failed raid's blocks become permanent scars, and a won version-2 raid
     * exports its reward CSV. The file is renamed to "<id>-<phase>.properties", the suffix
     * loadScars and pendingRewards search for.
     */
    static void archive(Raid r)throws Exception{if(r.preview&&!r.phase.equals("aborted")){r.phase="abort";save(r);return;}save(r);if(r.phase.equals("failed"))scars.computeIfAbsent(r.dim,k->new HashSet<>()).addAll(r.blocks.keySet());if(r.phase.equals("won")&&r.rewardVersion==2)exportRewards(r);Files.move(dir.resolve("active.properties"),dir.resolve(r.id+"-"+r.phase+".properties"),StandardCopyOption.REPLACE_EXISTING);raid=null;}
    /**
     * Resets all static state for the new server and re-reads the active raid, if any. Each
     * prefix's substring length equals that prefix's length. A missing plan defaults to "1" before
     * Guards.plan. A resumed preview is aborted. A resumed raid saved with pending set, which
     * happens only inside a spawn batch, is marked failed.
     */
    static void load(Object s)throws Exception{server=s;tick=0;raid=null;broken=false;spawnMiss=0;scars.clear();dir=((Path)call(s,"getWorldPath",field("net.minecraft.world.level.storage.LevelResource","ROOT"))).resolve("calrarel_depth_invasion");loadScars();Path f=dir.resolve("active.properties");if(!Files.exists(f))return;Properties d=new Properties();try(InputStream in=Files.newInputStream(f)){d.load(in);}Raid r=new Raid();r.id=d.getProperty("id");r.dim=d.getProperty("dim");r.phase=d.getProperty("phase");int[]xyz=parse(d.getProperty("xyz")),v=parse(d.getProperty("state"));r.x=xyz[0];r.y=xyz[1];r.z=xyz[2];r.seconds=v[0];r.wave=v[1];r.spawned=v[2];r.waveSeconds=v[3];r.empty=v[4];r.cursor=v[5];r.serial=v[6];r.plan=Guards.plan(Integer.parseInt(d.getProperty("plan","1")));r.pending=Boolean.parseBoolean(d.getProperty("pending"));r.preview=Boolean.parseBoolean(d.getProperty("preview","false"));r.previewHold=Integer.parseInt(d.getProperty("preview.hold","0"));r.rewardVersion=Integer.parseInt(d.getProperty("reward.version","2"));for(String k:d.stringPropertyNames()){if(k.startsWith("name."))r.names.put(UUID.fromString(k.substring(5)),d.getProperty(k));else if(k.startsWith("block."))r.blocks.put(k.substring(6),d.getProperty(k));else if(k.startsWith("alive."))r.alive.add(k.substring(6));else if(k.startsWith("player."))r.presence.put(UUID.fromString(k.substring(7)),Integer.parseInt(d.getProperty(k)));else if(k.startsWith("away."))r.away.put(UUID.fromString(k.substring(5)),Integer.parseInt(d.getProperty(k)));else if(k.startsWith("excluded."))r.excluded.add(UUID.fromString(k.substring(9)));else if(k.startsWith("warden."))r.wardens.add(k.substring(7));else if(k.startsWith("paid."))r.paid.add(UUID.fromString(k.substring(5)));else if(k.startsWith("victor."))r.victors.add(UUID.fromString(k.substring(7)));}raid=r;if(r.preview){r.phase="abort";save(r);}else if(r.pending){r.phase="failed";save(r);}}
    /**
     * Checks for an owner within 37 blocks horizontally (MAX_RADIUS+5) and 32 vertically. This
     * lets the empty counter stay at zero while the owner waits near a raid no defender has joined
     * yet.
     */
    static boolean ownerNearby(Object level,Raid r)throws Exception{for(Object p:players())if(owner(p)&&call(p,"level")==level&&Math.hypot(coord(p,"getX")-r.x,coord(p,"getZ")-r.z)<=37&&Math.abs(coord(p,"getY")-r.y)<=32)return true;return false;}
    /**
     * Rebuilds scars from every failed archive, assigning keys to the overworld when the archive
     * has no dim property.
     */
    static void loadScars()throws Exception{if(!Files.isDirectory(dir))return;try(var stream=Files.list(dir)){for(Path f:stream.filter(p->p.getFileName().toString().endsWith("-failed.properties")).toList()){Properties p=new Properties();try(InputStream in=Files.newInputStream(f)){p.load(in);}Set<String>set=scars.computeIfAbsent(p.getProperty("dim","minecraft:overworld"),ignored->new HashSet<>());for(String k:p.stringPropertyNames())if(k.startsWith("block."))set.add(k.substring(6));}}}
    /**
     * && binds tighter than ||, so scars are checked whether or not a raid is active.
     */
    static boolean protectedAt(String dim,String key){return raid!=null&&dim.equals(raid.dim)&&raid.blocks.containsKey(key)||scars.getOrDefault(dim,Set.of()).contains(key);}
    /**
     * Returns false, cancelling the break, only for a protected key. Any exception while building
     * the key allows the break, and a failed hint is ignored.
     */
    static boolean allowBreak(Object level,Object p,Object pos){try{String key=key(toInt(call(pos,"getX")),toInt(call(pos,"getY")),toInt(call(pos,"getZ")));if(!protectedAt(HeritageRitual.dim(level),key))return true;try{PartyUltimate.hint(p,"§4Скалк Ордена нельзя разрушить вручную. Победите Вторжение Глубин!");}catch(Exception ignored){}return false;}catch(Exception e){System.err.println("[CALRAREL invasion] protect: "+e);return true;}}
    /**
     * Installed at most once. The listener allows the break when the argument array is missing or
     * shorter than three.
     */
    static void installProtection()throws Exception{if(protectHook)return;NiksCombat016.event(Class.forName("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents"),"BEFORE","Before",(proxy,method,a)->a==null||a.length<3||allowBreak(a[0],a[1],a[2]));protectHook=true;System.out.println("[CALRAREL invasion] protected infection blocks registered");}
    /**
     * Death events feed death(), which removes the mob's tag from alive. That is what lets waves
     * complete.
     */
    static void installHook()throws Exception{installProtection();if(hook)return;NiksCombat016.event(Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents"),"AFTER_DEATH","AfterDeath",(p,m,a)->{if(a!=null&&a.length>0)death(a[0]);return null;});hook=true;}
    /**
     * Damage is cancelled only during a plan-4-or-higher preview, where mobs keep their AI, and
     * only when the direct or causing entity carries the raid tag. Any exception allows the
     * damage.
     */
    static boolean previewDamageAllowed(Object damageSource){try{Raid r=raid;if(r==null||!r.preview||r.plan<4)return true;for(String accessor:new String[]{"getEntity","getDirectEntity"}){Object entity=call(damageSource,accessor);if(entity!=null&&((Set<?>)call(entity,"entityTags")).contains(r.tag()))return false;}}catch(Exception ignored){}return true;}
    /**
     * Returns whether the guard is in place; action refuses to start a preview if it is not.
     */
    static boolean installPreviewDamage(){if(previewDamageHook)return true;try{NiksCombat016.event(Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents"),"ALLOW_DAMAGE","AllowDamage",(p,m,a)->a==null||a.length<2||previewDamageAllowed(a[1]));previewDamageHook=true;}catch(Exception e){System.err.println("[CALRAREL invasion] preview damage guard unavailable: "+e);}return previewDamageHook;}
    /**
     * Only the per-mob tag is ever in alive, so at most one removal and one save happen per death.
     * Deaths outside the fight phase are ignored.
     */
    static void death(Object entity){Raid r=raid;if(r==null||!r.phase.equals("fight"))return;try{for(Object tag:(Set<?>)call(entity,"entityTags"))if(tag instanceof String id&&r.alive.remove(id)){save(r);return;}}catch(Exception e){System.err.println("[CALRAREL invasion] death: "+e);}}

    /**
     * Adds the archeondepth command with start, preview, status and abort subcommands. The
     * registered set keeps a dispatcher from being given them twice.
     */
    public static void register(Object dispatcher){try{if(!registered.add(dispatcher))return;Object base=PartyUltimate.literal("archeondepth");PartyUltimate.call(base,"then",PartyUltimate.handler(PartyUltimate.literal("start"),c->action(c,"start")));PartyUltimate.call(base,"then",PartyUltimate.handler(PartyUltimate.literal("preview"),c->action(c,"preview")));PartyUltimate.call(base,"then",PartyUltimate.handler(PartyUltimate.literal("status"),c->action(c,"status")));PartyUltimate.call(base,"then",PartyUltimate.handler(PartyUltimate.literal("abort"),c->action(c,"abort")));PartyUltimate.call(dispatcher,"register",base);}catch(Exception e){System.err.println("[CALRAREL invasion] register: "+e);}}
    /**
     * Only the owner may act, and nothing runs while broken. Abort only changes the phase; the
     * next tick restores the land. A new raid needs a non-peaceful overworld, a position within 4
     * blocks of the surface heightmap and a loaded chunk. Its centre must also be at least
     * MAX_RADIUS*2+4 = 68 blocks from any failed raid's centre, so a new zone cannot overlap a
     * scar. The raid is saved before any announcement.
     */
    static int action(Object c,String mode)throws Exception{Object source=call(c,"getSource"),p=call(source,"getPlayerOrException");if(!owner(p)){PartyUltimate.msg(p,"§cТолько Владыка Глубин может вызвать вторжение.");return 0;}if(broken){PartyUltimate.msg(p,"§cСобытие недоступно: ошибка журнала. Проверьте лог сервера.");return 0;}Object nextServer=call(source,"getServer");if(server!=nextServer)load(nextServer);if(mode.equals("status")){PartyUltimate.msg(p,raid==null?"§7Вторжение не активно.":"§bВторжение: "+raid.phase+", волна "+(raid.wave+1)+", живых "+raid.alive.size()+", создано "+raid.spawned+"/"+raid.quota()+", радиус "+raid.radius());return 1;}if(mode.equals("abort")){if(raid==null)return 0;raid.phase="abort";save(raid);PartyUltimate.msg(p,"§eВторжение отменено. Восстанавливается территория, награды не выдаются.");return 1;}if(raid!=null){PartyUltimate.msg(p,"§cСначала завершите текущее вторжение.");return 0;}installHook();Object level=call(p,"level");Raid r=new Raid();r.preview=mode.equals("preview");if(r.preview&&!installPreviewDamage()){PartyUltimate.msg(p,"§cБезопасный тест недоступен: не удалось установить защиту от урона.");return 0;}r.dim=HeritageRitual.dim(level);r.x=(int)Math.floor(coord(p,"getX"));r.y=(int)Math.floor(coord(p,"getY"));r.z=(int)Math.floor(coord(p,"getZ"));if("PEACEFUL".equals(String.valueOf(call(level,"getDifficulty")).toUpperCase(Locale.ROOT))){PartyUltimate.msg(p,"§cДля вторжения нужна сложность выше мирной.");return 0;}if(!r.dim.equals("minecraft:overworld")){PartyUltimate.msg(p,"§cВторжение можно вызвать только в обычном мире.");return 0;}if(Math.abs(surface(level,r.x,r.z)-r.y)>4){PartyUltimate.msg(p,"§cВстаньте на поверхность открытой местности.");return 0;}if(!Boolean.TRUE.equals(call(level,"hasChunkAt",blockPos(r.x,r.y,r.z))))return 0;if(Files.isDirectory(dir))try(var s=Files.list(dir)){for(Path f:s.filter(x->x.getFileName().toString().endsWith("-failed.properties")).toList()){Properties d=new Properties();try(InputStream in=Files.newInputStream(f)){d.load(in);}int[]xyz=parse(d.getProperty("xyz"));if(r.dim.equals(d.getProperty("dim"))&&Math.hypot(r.x-xyz[0],r.z-xyz[2])<MAX_RADIUS*2.0+4){PartyUltimate.msg(p,"§cСлишком близко к вечной заражённой зоне.");return 0;}}}raid=r;save(r);if(r.preview){previewSay("§bТЕСТ ВТОРЖЕНИЯ — 2000 мобов, 30 волн по 30 секунд. 3 секунды до начала. Наград нет; земля восстановится.");return 1;}say("§4§l⚠ ВТОРЖЕНИЕ ГЛУБИН §r§b— обнаружено скалковое заражение! §fОбычный мир | X: "+r.x+" Y: "+r.y+" Z: "+r.z+" | Первая волна через 10 секунд!");try{birthFx(commandSource(level,r),r);}catch(Exception e){System.err.println("[CALRAREL invasion] optional birth FX: "+e);}return 1;}
    /**
     * surface returns the MOTION_BLOCKING_NO_LEAVES heightmap, the first free Y above the top
     * solid block. idState yields "" for an unmatched string, and commandState yields null.
     */
    static int surface(Object level,int x,int z)throws Exception{return toInt(call(level,"getHeight",field("net.minecraft.world.level.levelgen.Heightmap$Types","MOTION_BLOCKING_NO_LEAVES"),x,z));} static String state(Object level,Object pos)throws Exception{return String.valueOf(call(level,"getBlockState",pos));} static String idState(String s){Matcher m=STATE.matcher(s);return m.matches()?m.group(1):"";} static String commandState(String s){Matcher m=STATE.matcher(s);return m.matches()?"minecraft:"+m.group(1)+(m.group(2)==null?"":m.group(2)):null;}
    /**
     * Examines at most 18 offsets per call for plan 4 and above, 200 for an earlier-plan preview
     * and 45 otherwise. The cursor is persisted, so the next call resumes; it advances even over
     * skipped columns, so each offset is looked at once. Originals are saved before any block
     * changes. A block is replaced only if it still equals its recorded state, and effects are
     * limited to 12 per call.
     */
    static void spread(Object level,Raid r)throws Exception{int radius2=r.radius()*r.radius();int checked=0;List<int[]>changed=new ArrayList<>();while(r.cursor<OFFSETS.size()&&checked<(r.plan>=4?18:r.preview?200:45)){int[]o=OFFSETS.get(r.cursor);if(o[0]*o[0]+o[1]*o[1]>radius2)break;r.cursor++;checked++;int x=r.x+o[0],z=r.z+o[1];if(!Boolean.TRUE.equals(call(level,"hasChunkAt",blockPos(x,r.y,z))))continue;int y=surface(level,x,z)-1;if(Math.abs(y-r.y)>12)continue;Object pos=blockPos(x,y,z);String old=state(level,pos);if(!NATURAL.contains(idState(old))||call(level,"getBlockEntity",pos)!=null)continue;String key=key(x,y,z);if(r.blocks.putIfAbsent(key,old)==null)changed.add(new int[]{x,y,z});}if(changed.isEmpty())return;save(r);int fx=0;Object sculk=call(field("net.minecraft.world.level.block.Blocks","SCULK"),"defaultBlockState");for(int[]c:changed){Object pos=blockPos(c[0],c[1],c[2]);if(state(level,pos).equals(r.blocks.get(key(c[0],c[1],c[2])))){call(level,"setBlockAndUpdate",pos,sculk);if(server!=null&&fx++<12)try{infectionFx(level,r,c);}catch(Exception ignored){}}}}
    static boolean open(Object level,Object pos)throws Exception{return Boolean.TRUE.equals(call(call(level,"getBlockState",pos),"isAir"));}
    /**
     * Walks players already in presence. Anyone present is cleared from away, but is excluded if
     * their deadline has already passed. Anyone absent gets a deadline of now+30, so a player
     * leaving at second 100 is excluded once seconds reaches 130. Present, non-excluded players,
     * including newcomers, then gain one presence second and have their name recorded.
     */
    static void updateParticipation(Raid r,Set<UUID>present,Map<UUID,String>names){for(UUID id:new HashSet<>(r.presence.keySet())){if(r.excluded.contains(id))continue;if(present.contains(id)){Integer deadline=r.away.get(id);if(deadline!=null&&r.seconds>=deadline){r.excluded.add(id);r.away.remove(id);}else r.away.remove(id);}else{int deadline=r.away.computeIfAbsent(id,k->r.seconds+RETURN_SECONDS);if(r.seconds>=deadline){r.excluded.add(id);r.away.remove(id);}}}for(UUID id:present)if(!r.excluded.contains(id)){r.presence.merge(id,1,Integer::sum);if(names.containsKey(id))r.names.put(id,names.get(id));}}
    /**
     * Snapshots away and excluded before updating, so each message goes out only on a change:
     * leaving, running out of time, or returning. Every player with a deadline also gets a
     * countdown hint each second. Returns the candidates that are not excluded.
     */
    static List<Object> participation(Object level,Raid r,List<Object>candidates)throws Exception{Set<UUID>present=new HashSet<>();Map<UUID,String>names=new HashMap<>();for(Object p:candidates){UUID id=PartyUltimate.id(p);present.add(id);names.put(id,PartyUltimate.name(p));}Map<UUID,Integer>beforeAway=new HashMap<>(r.away);Set<UUID>beforeExcluded=new HashSet<>(r.excluded);updateParticipation(r,present,names);for(Object p:players()){UUID id=PartyUltimate.id(p);Integer deadline=r.away.get(id);if(deadline!=null){if(!beforeAway.containsKey(id))PartyUltimate.msg(p,"§cВы вышли из зоны! Вернитесь за "+RETURN_SECONDS+" секунд.");PartyUltimate.hint(p,"§cВернитесь в зону! §f"+Math.max(0,deadline-r.seconds)+" сек.");}else if(r.excluded.contains(id)&&!beforeExcluded.contains(id))PartyUltimate.msg(p,"§4Время вышло. Вы выбыли из этого вторжения.");else if(beforeAway.containsKey(id)&&present.contains(id))PartyUltimate.msg(p,"§aВы вернулись в зону. Продолжайте бой!");}List<Object>result=new ArrayList<>();for(Object p:candidates)if(!r.excluded.contains(PartyUltimate.id(p)))result.add(p);return result;}
    /**
     * The target is 500 plus 200 per participant; for example, 3 participants give 1100, split
     * into 1024 health and 76 absorption. The calrarel_depth_hp_ tag stores the absorption already
     * granted, so repeated calls only add the difference. When health is raised, current health
     * gains the same amount as the maximum, which keeps damage already taken.
     */
    static int wardenTarget(Raid r){return 500+200*r.presence.size();} static void scaleWarden(Object source,Raid r,Object warden,String tag)throws Exception{DepthWarden.protect(warden);int target=wardenTarget(r),health=Math.min(1024,target),absorption=Math.max(0,target-1024);float base=((Number)call(warden,"getMaxHealth")).floatValue(),current=((Number)call(warden,"getHealth")).floatValue(),abs=((Number)call(warden,"getAbsorptionAmount")).floatValue();int old=0;for(Object tagValue:(Set<?>)call(warden,"entityTags"))if(tagValue.toString().startsWith("calrarel_depth_hp_"))try{old=Math.max(old,Integer.parseInt(tagValue.toString().substring(18)));}catch(NumberFormatException ignored){}if(base<health){cmd(source,"attribute @e[tag="+tag+",limit=1] minecraft:max_health base set "+health);float actual=((Number)call(warden,"getMaxHealth")).floatValue();if(actual<health)throw new IllegalStateException("Warden max_health not applied: "+actual);call(warden,"setHealth",Math.min(actual,current+actual-base));}if(absorption>old){cmd(source,"attribute @e[tag="+tag+",limit=1] minecraft:max_absorption base set "+absorption);call(warden,"setAbsorptionAmount",abs+absorption-old);if(((Number)call(warden,"getAbsorptionAmount")).floatValue()+.01f<abs+absorption-old)throw new IllegalStateException("Warden absorption cap");for(Object tagValue:new HashSet<>((Set<?>)call(warden,"entityTags")))if(tagValue.toString().startsWith("calrarel_depth_hp_"))cmd(source,"tag @e[tag="+tag+",limit=1] remove "+tagValue);cmd(source,"tag @e[tag="+tag+",limit=1] add calrarel_depth_hp_"+absorption);}}
    /**
     * Runs only in the final wave, for mobs within 48 blocks. A mob counts as a warden if its tag
     * is already known, or if its class is Warden and one of its tags is alive. It is rescaled
     * each second, so its health follows the growing participant count.
     */
    static void scaleWardens(Object level,Object source,Raid r)throws Exception{if(!r.finale())return;for(Object e:entities(level,r.x,r.y,r.z,48))for(Object tag:(Set<?>)call(e,"entityTags"))if(r.wardens.contains(tag)||e.getClass().getName().endsWith(".Warden")&&r.alive.contains(tag)){r.wardens.add(tag.toString());scaleWarden(source,r,e,tag.toString());break;}}
    /**
     * Puts the warden in its emerging pose with the IS_EMERGING memory for 134 ticks. Failure is
     * only logged.
     */
    static void emerge(Object warden){DepthWarden.protect(warden);try{Object brain=call(warden,"getBrain"),memory=field("net.minecraft.world.entity.ai.memory.MemoryModuleType","IS_EMERGING"),unit=field("net.minecraft.util.Unit","INSTANCE");call(brain,"setMemoryWithExpiry",memory,unit,134L);Class<?>pose=Class.forName("net.minecraft.world.entity.Pose");call(warden,"setPose",pose.getField("EMERGING").get(null));}catch(Exception e){System.err.println("[CALRAREL invasion] optional warden emerging pose: "+e);}}
    /**
     * Tries up to 72 random angles. Plan 4 and above sample uniformly over the disc, using sqrt so
     * density stays even. Other plans spend the first 36 tries on a band up to 4 blocks inside the
     * edge, then try anywhere from 3 blocks out. A point needs a loaded chunk, a surface within 18
     * blocks of the centre's Y, three air blocks and a sculk or natural floor.
     */
    static int[] spawnPoint(Object level,Raid r)throws Exception{for(int i=0;i<72;i++){double a=random.nextDouble()*Math.PI*2,radius=r.plan>=4?Math.sqrt(random.nextDouble())*Math.max(1,r.radius()-1):i<36?Math.max(4,r.radius()-4)+random.nextDouble()*4:3+random.nextDouble()*Math.max(1,r.radius()-3);int x=r.x+(int)Math.round(Math.cos(a)*radius),z=r.z+(int)Math.round(Math.sin(a)*radius);if(!Boolean.TRUE.equals(call(level,"hasChunkAt",blockPos(x,r.y,z))))continue;int y=surface(level,x,z);if(Math.abs(y-r.y)>18||!open(level,blockPos(x,y,z))||!open(level,blockPos(x,y+1,z))||!open(level,blockPos(x,y+2,z)))continue;String floor=idState(state(level,blockPos(x,y-1,z)));if(floor.equals("sculk")||NATURAL.contains(floor))return new int[]{x,y,z};}return null;}
    /**
     * Returns every Mob in an axis-aligned cube of half-size d around the point.
     */
    @SuppressWarnings("unchecked") static List<?> entities(Object level,double x,double y,double z,double d)throws Exception{Object box=Class.forName("net.minecraft.world.phys.AABB").getConstructor(double.class,double.class,double.class,double.class,double.class,double.class).newInstance(x-d,y-d,z-d,x+d,y+d,z+d);return(List<?>)call(level,"getEntitiesOfClass",Class.forName("net.minecraft.world.entity.Mob"),box,(Predicate<Object>)p->true);}
    /**
     * Plan 4 and above wrap the whole batch in one pending save pair instead of saving per spawn.
     * Per call, successes are capped at 5 (plan 6 and above), 8 (plan 5), 20 (plan 4), 8 (plan 3),
     * 24 (preview), 8 (plan 1) or 12; the preview value applies only to plans 1 and 2. Plan 6 at 5
     * per second needs at least 400 seconds for its 2000 mobs.
     */
    static int spawnBatch(Object level,Object source,Raid r)throws Exception{int count=0;if(r.plan>=4&&r.spawned<r.quota()){r.pending=true;save(r);}for(int a=0;a<(r.plan>=4?80:r.preview?72:32)&&count<(r.plan>=6?5:r.plan>=5?8:r.plan>=4?20:r.plan==3?8:r.preview?24:r.plan==1?8:12)&&r.spawned<r.quota()&&r.alive.size()<r.cap();a++)if(spawn(level,source,r))count++;if(r.plan>=4){r.pending=false;save(r);}return count;}
    /**
     * For plans 3 and 4, wave 9 starts at a multiple of counts()[0] (1350 or 4500), so the modulo
     * test picks its first three mobs as wardens. The tag joins alive before the summon and, below
     * plan 4, is saved too, so a restart never loses a mob that exists. Success counts only if a
     * mob within 5 blocks carries the new tag; otherwise the tag is dropped and spawned is
     * unchanged.
     */
    static boolean spawn(Object level,Object source,Raid r)throws Exception{int[]p=spawnPoint(level,r);if(p==null)return false;int wave=r.spawnWave();String mob=r.plan>=5?(r.nextWarden()?"warden":(r.plan>=6?LITE_MOB[random.nextInt(Math.min(LITE_MOB.length,3+wave))]:MOB[random.nextInt(Math.min(MOB.length,3+wave*2))])):r.plan>=3?(wave==9&&r.spawned%r.counts()[0]<3?"warden":(r.plan>=6?LITE_MOB[random.nextInt(Math.min(LITE_MOB.length,3+wave))]:MOB[random.nextInt(Math.min(MOB.length,3+wave*2))])):r.finale()&&r.spawned<3?"warden":(r.plan>=6?LITE_MOB[random.nextInt(Math.min(LITE_MOB.length,3+wave))]:MOB[random.nextInt(Math.min(MOB.length,3+wave*2))]);String tag=r.tag()+"_"+(++r.serial);r.pending=true;r.alive.add(tag);if(r.plan<4)save(r);cmd(source,"summon minecraft:"+mob+" "+(p[0]+.5)+" "+p[1]+" "+(p[2]+.5)+" {Tags:[\""+r.tag()+"\",\""+tag+"\"],PersistenceRequired:1b,CanPickUpLoot:0b,equipment:{},drop_chances:{mainhand:0f,offhand:0f,head:0f,chest:0f,legs:0f,feet:0f},DeathLootTable:\"minecraft:empty\""+(r.preview?(r.plan>=4?",NoAI:0b,Invulnerable:1b":",NoAI:1b,Invulnerable:1b"):",NoAI:0b")+"}");boolean found=false;for(Object e:entities(level,p[0],p[1],p[2],5))if(((Set<?>)call(e,"entityTags")).contains(tag)){found=true;DepthGuard047.disarm(e);DepthBoundary.track(r,e);if(r.plan>=4)try{call(e,"setNoAi",false);}catch(Exception ignored){}if(r.preview){if(r.plan<4)call(e,"setNoAi",true);call(e,"setInvulnerable",true);}if(mob.equals("warden")){r.wardens.add(tag);emerge(e);scaleWarden(source,r,e,tag);cmd(source,"particle minecraft:sculk_soul "+pos(p[0],p[1],p[2])+" 1.5 1.8 1.5 0.08 100 force @a[distance=..80]");cmd(source,"playsound minecraft:entity.warden.emerge hostile @a[distance=..80] "+pos(p[0],p[1],p[2])+" 3 0.85 0.15");}break;}if(found){r.spawned++;try{cmd(source,"effect give @e[tag="+tag+"] minecraft:fire_resistance 1200 0 true");}catch(Exception ignored){}}else r.alive.remove(tag);if(r.plan<4){r.pending=false;save(r);}return found;}
    /**
     * Effects and sounds at the raid centre when a live raid starts.
     */
    static void birthFx(Object source,Raid r)throws Exception{String xyz=pos(r.x,r.y+1,r.z);cmd(source,"particle minecraft:sonic_boom "+xyz+" 0 0 0 0 1 force @a[distance=..96]");cmd(source,"particle minecraft:sculk_soul "+xyz+" 2 3 2 0.09 160 force @a[distance=..96]");cmd(source,"particle minecraft:sculk_charge_pop "+xyz+" 3 1 3 0.15 100 force @a[distance=..96]");cmd(source,"execute as @a at @s run playsound minecraft:entity.warden.roar hostile @s ~ ~ ~ 1 0.75 0");cmd(source,"execute as @a at @s run playsound minecraft:entity.warden.heartbeat hostile @s ~ ~ ~ 1 0.65 0");}
    /**
     * A small burst above one newly infected block.
     */
    static void infectionFx(Object level,Raid r,int[]c)throws Exception{Object source=commandSource(level,r);String pos=(c[0]+.5)+" "+(c[1]+1.05)+" "+(c[2]+.5);cmd(source,"particle minecraft:sculk_charge_pop "+pos+" 0.32 0.12 0.32 0.06 8 force @a[distance=..80]");cmd(source,"particle minecraft:sculk_soul "+pos+" 0.28 0.65 0.28 0.035 4 force @a[distance=..80]");}
    /**
     * Writes one CSV row per victor with transaction id "depth:<raid>:<uuid>" and 5000 shards. A
     * nick that does not match the 1–16 character name pattern is left blank. Like save, it writes
     * a temporary file and renames it.
     */
    static void exportRewards(Raid r)throws IOException{Path out=dir.resolve(r.id+"-echo-rewards.csv"),tmp=out.resolveSibling(out.getFileName()+".tmp");StringBuilder b=new StringBuilder("transaction_id,uuid,nick,echo_shards\n");for(UUID id:r.victors){String nick=r.names.getOrDefault(id,"");if(!nick.matches("[A-Za-z0-9_]{1,16}"))nick="";b.append("depth:").append(r.id).append(':').append(id).append(',').append(id).append(',').append(nick).append(",5000\n");}Files.writeString(tmp,b);try{Files.move(tmp,out,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(tmp,out,StandardCopyOption.REPLACE_EXISTING);}}
    /**
     * Twelve particle columns on the current radius, rotating 0.035 of a turn per second, so one
     * full turn takes about 29 seconds.
     */
    static void fx(Object source,Raid r)throws Exception{for(int i=0;i<12;i++){double a=(i/12.0+r.seconds*.035)*Math.PI*2;int x=r.x+(int)Math.round(Math.cos(a)*r.radius()),z=r.z+(int)Math.round(Math.sin(a)*r.radius());cmd(source,"particle minecraft:sculk_soul "+pos(x,r.y+1,z)+" 0.7 1.2 0.7 0.02 5 force @a[distance=..80]");}cmd(source,"particle minecraft:sculk_charge_pop "+pos(r.x,r.y+1,r.z)+" 2 1 2 0.03 20 force @a[distance=..80]");}
    static void waveSound(Object source,Raid r)throws Exception{cmd(source,"playsound minecraft:entity.warden.roar hostile @a[distance=..80] "+pos(r.x,r.y,r.z)+" 4 0.75 0.15");}
    /**
     * Each raid mob picks the nearest target by squared 3D distance. During a preview, owners in
     * the level are added as targets. Outside a preview, non-wardens get setTarget, and wardens
     * are skipped because keepBattle angers them instead. A pathing nudge fires only beyond 5
     * blocks, with idle navigation, and when the mob's hash mod 5 matches seconds/5 mod 5. Called
     * every 5 seconds, that gives each mob a chance every 25 seconds.
     */
    static void driveMobs(Object level,Raid r,List<Object>players,boolean preview)throws Exception{List<Object>targets=new ArrayList<>(players);if(preview)for(Object p:players())if(owner(p)&&call(p,"level")==level)targets.add(p);if(targets.isEmpty())return;for(Object m:entities(level,r.x,r.y,r.z,48))try{if(!((Set<?>)call(m,"entityTags")).contains(r.tag()))continue;Object chosen=null;double best=Double.MAX_VALUE,mx=coord(m,"getX"),my=coord(m,"getY"),mz=coord(m,"getZ");for(Object p:targets){double dx=coord(p,"getX")-mx,dy=coord(p,"getY")-my,dz=coord(p,"getZ")-mz,d=dx*dx+dy*dy+dz*dz;if(d<best){best=d;chosen=p;}}if(chosen==null)continue;boolean warden=m.getClass().getName().endsWith(".Warden");if(!preview&&!warden&&call(m,"getTarget")!=chosen)call(m,"setTarget",chosen);if(warden&&!preview)continue;if(best>25&&Math.floorMod(m.hashCode(),5)==Math.floorMod(r.seconds/5,5)){Object nav=call(m,"getNavigation");if(Boolean.TRUE.equals(call(nav,"isDone")))call(nav,"moveTo",coord(chosen,"getX"),coord(chosen,"getY"),coord(chosen,"getZ"),1.15);}}catch(Exception ignored){}}
    /**
     * In the final wave, each raid warden gains anger at the closest defender within 32 blocks
     * horizontally. If the three-argument overload fails, the one-argument form is tried.
     */
    static void keepBattle(Object level,Object source,Raid r,List<Object>players)throws Exception{if(r.plan>=4)driveMobs(level,r,players,false);if(players.isEmpty())return;if(!r.finale())return;for(Object m:entities(level,r.x,r.y,r.z,48))if(((Set<?>)call(m,"entityTags")).contains(r.tag())&&m.getClass().getName().endsWith(".Warden")){Object closest=null;double best=1e9;for(Object p:players){double d=Math.hypot(coord(m,"getX")-coord(p,"getX"),coord(m,"getZ")-coord(p,"getZ"));if(d<best){best=d;closest=p;}}if(closest!=null&&best<=32)try{call(m,"increaseAngerAt",closest,80,true);}catch(Exception ignored){try{call(m,"increaseAngerAt",closest);}catch(Exception ignored2){}}}}
    /**
     * A preview discards its mobs directly. A live raid kills everything carrying the raid tag
     * with a command.
     */
    static void cleanupMobs(Object source,Raid r)throws Exception{if(r.preview){Object level=world(r.dim);if(level==null)throw new IOException("Preview world missing");clearPreview(level,r);}else cmd(source,"kill @e[tag="+r.tag()+"]");}
    static void previewSay(String m)throws Exception{for(Object p:players())if(owner(p))PartyUltimate.msg(p,m);}
    /**
     * Loads every chunk within ±40 blocks of the centre first, so discard reaches mobs there. For
     * example, x=100 covers chunk columns 3 through 8. Afterwards the mob bookkeeping is cleared,
     * because every tagged mob is gone.
     */
    static void clearPreview(Object level,Raid r)throws Exception{for(int cx=(r.x-40)>>4;cx<=(r.x+40)>>4;cx++)for(int cz=(r.z-40)>>4;cz<=(r.z+40)>>4;cz++)if(!Boolean.TRUE.equals(call(level,"hasChunkAt",blockPos(cx<<4,r.y,cz<<4))))call(level,"getChunk",cx,cz);for(Object m:new ArrayList<>(entities(level,r.x,r.y,r.z,80)))if(((Set<?>)call(m,"entityTags")).contains(r.tag()))call(m,"discard");r.alive.clear();r.wardens.clear();r.pending=false;}
    /**
     * Preview for plans below 3. Once a wave is fully spawned, previewHold counts display seconds;
     * after 8 (15 in the finale) the mobs are cleared and the next wave starts, or the finale ends
     * in abort. A wave not shown within 45 seconds, or a preview past 240 seconds, aborts instead.
     */
    static void previewTick(Object level,Object source,Raid r)throws Exception{r.seconds++;spread(level,r);fx(source,r);if(r.phase.equals("prepare")){if(r.seconds>=r.prep()){r.phase="fight";r.waveSeconds=0;previewSay("§bТЕСТ — волна 1/10");waveSound(source,r);spawnBatch(level,source,r);}save(r);return;}r.waveSeconds++;spawnBatch(level,source,r);if(r.spawned==r.counts()[r.wave])r.previewHold++;for(Object p:players())if(owner(p))PartyUltimate.hint(p,"§bТЕСТ §f"+(r.wave+1)+"/10 | Мобы: "+r.spawned+"/"+r.counts()[r.wave]+" | Радиус: "+r.radius()+" | "+(r.spawned==r.counts()[r.wave]?"Показ: "+Math.max(0,(r.finale()?15:8)-r.previewHold)+" с":"Спавн"));if(r.previewHold>=(r.finale()?15:8)){clearPreview(level,r);if(r.finale()){r.phase="abort";previewSay("§aТест завершён: восстановление земли. Награды не выдаются.");}else{r.wave++;r.spawned=0;r.waveSeconds=0;r.previewHold=0;previewSay("§bТЕСТ — волна "+(r.wave+1)+"/10: "+r.counts()[r.wave]+" врагов");waveSound(source,r);spawnBatch(level,source,r);}}else if(r.waveSeconds>=45||r.seconds>=240){r.phase="abort";previewSay("§eТест остановлен: не удалось показать волну вовремя. Земля восстанавливается.");}save(r);}
    /**
     * The final-wave text subtracts the three wardens from that wave's count.
     */
    static void announceTimed(Object source,Raid r)throws Exception{String s="§3Волна "+(r.wave+1)+"/"+r.counts().length+" — "+(r.finale()?(r.counts()[r.wave]-3)+" мобов и три Вардена!":r.counts()[r.wave]+" врагов!");if(r.preview)previewSay("§bТЕСТ — "+s);else say(s);waveSound(source,r);}
    /**
     * Derives the wave from elapsed fight time, e.g. prep 10 and seconds 75 give (75-10)/30 = 2.
     * The loop announces each skipped wave while catching up.
     */
    static void advanceTimed(Object source,Raid r)throws Exception{int expected=Math.min(r.counts().length-1,Math.max(0,(r.seconds-r.prep())/INTERVAL));while(r.wave<expected){r.wave++;r.waveSeconds=0;announceTimed(source,r);}}
    /**
     * Loop for plan 3 and above. The empty counter rises each second without active defenders,
     * except while nobody has joined and the owner is nearby. The raid fails after 30 empty
     * seconds with nobody still inside their return window, or at MAX_SECONDS. Because quota is
     * cumulative, unspawned mobs carry into later waves. Victory needs the final wave, every mob
     * spawned and none alive, and it credits players with at least 15 presence seconds.
     */
    static void timedTick(Object level,Object source,Raid r)throws Exception{r.seconds++;spread(level,r);fx(source,r);if(r.phase.equals("prepare")){if(r.seconds>=r.prep()){r.phase="fight";r.waveSeconds=0;announceTimed(source,r);spawnBatch(level,source,r);}save(r);return;}List<Object>active=r.preview?List.of():participation(level,r,defenders(level,r));if(!r.preview){r.empty=active.isEmpty()?(r.presence.isEmpty()&&ownerNearby(level,r)?0:r.empty+1):0;if(r.empty>=30&&r.away.isEmpty()||r.seconds>=MAX_SECONDS){fail(source,r,r.empty>=30?"Защитники покинули поле боя":"Время истекло");return;}scaleWardens(level,source,r);if(r.seconds%5==0)keepBattle(level,source,r,active);}r.waveSeconds++;if(r.preview&&r.plan>=5){if(r.wave<r.counts().length-1&&r.seconds>=r.prep()+(r.wave+1)*INTERVAL&&r.spawned==r.quota()){clearPreview(level,r);r.wave++;r.waveSeconds=0;announceTimed(source,r);}}else advanceTimed(source,r);if(spawnBatch(level,source,r)==0&&r.spawned<r.quota()){if(++spawnMiss%10==0)System.err.println("[CALRAREL invasion] pending spawn queue: "+(r.quota()-r.spawned));}else spawnMiss=0;if(r.preview){if(r.plan>=4&&r.seconds%5==0)driveMobs(level,r,List.of(),true);for(Object p:players())if(owner(p))PartyUltimate.hint(p,"§bТЕСТ §f"+(r.wave+1)+"/"+r.counts().length+" | "+r.spawned+"/"+r.total()+" | Живых: "+r.alive.size());if(r.spawned==r.total()&&++r.previewHold>=15||r.seconds>=(r.plan>=5?1200:420)){r.phase="abort";previewSay("§aТест завершён. Восстанавливается земля, наград нет.");}}else{for(Object p:active)PartyUltimate.hint(p,"§3Вторжение §f"+(r.wave+1)+"/"+r.counts().length+" §7| §cЖивых: "+r.alive.size()+" §7| §bПризвано: "+r.spawned+"/"+r.total()+" | Очередь: "+(r.quota()-r.spawned)+(r.finale()?"":" | Следующая: "+(INTERVAL-(r.seconds-r.prep())%INTERVAL)+" с"));if(r.finale()&&r.spawned==r.total()&&r.alive.isEmpty()){for(var e:r.presence.entrySet())if(e.getValue()>=15&&!r.excluded.contains(e.getKey()))r.victors.add(e.getKey());r.phase="restore";say("§bВсе "+r.total()+" врагов повержены! Скверна отступает...");}}save(r);}
    /**
     * A preview never fails; it aborts. Otherwise the failed phase is saved before cleanup, so a
     * restart repeats the failure path. archive then turns the unrestored sculk into scars.
     */
    static void fail(Object source,Raid r,String reason)throws Exception{if(r.preview){r.phase="abort";save(r);return;}r.phase="failed";save(r);cleanupMobs(source,r);say("§4§lГЛУБИНА ПОБЕДИЛА §7— "+reason+". Зона скалка осталась навсегда: "+r.x+", "+r.z);archive(r);}
    /**
     * Restores up to 80 blocks per call and forces at most two chunk loads per call; blocks in
     * other unloaded chunks wait for a later tick. Only sculk or air is overwritten, and any other
     * block is left as found, but the entry is dropped either way. A block that does not match its
     * original after setblock throws.
     */
    static void restore(Object level,Object source,Raid r)throws Exception{if(!r.preview||r.pending||!r.alive.isEmpty())cleanupMobs(source,r);int done=0,loads=0;for(var it=r.blocks.entrySet().iterator();it.hasNext()&&done<80;){var e=it.next();int[]c=parse(e.getKey());Object pos=blockPos(c[0],c[1],c[2]);if(!Boolean.TRUE.equals(call(level,"hasChunkAt",pos))){if(loads>=2)continue;call(level,"getChunk",c[0]>>4,c[2]>>4);loads++;}done++;if(idState(state(level,pos)).equals("sculk")||Set.of("air","cave_air","void_air").contains(idState(state(level,pos)))){String command=commandState(e.getValue());if(command==null)throw new IOException("Unrecognized original block "+e.getValue());cmd(source,"setblock "+pos(c[0],c[1],c[2])+" "+command+" replace");if(!state(level,pos).equals(e.getValue()))throw new IOException("Could not restore "+e.getKey());}it.remove();}save(r);if(!r.blocks.isEmpty())return;if(!r.phase.equals("abort")&&!r.preview){r.phase="won";save(r);say("§b§lГЛУБИНА ОТСТУПИЛА §f— все волны разбиты, заражение очищено! Награды защитников: 32 алмаза и 5000 ОЭ (по журналу начислений).");archive(r);}else{r.phase="aborted";archive(r);}}
    /**
     * Runs every 100 ticks over won archives, for online victors not yet paid whose names are
     * valid. The paid mark is written to the journal before items are given, so an interruption
     * skips a reward rather than duplicating it. Version 2 gives 32 diamonds; other versions give
     * 16 echo shards and 4 diamonds.
     */
    static void pendingRewards()throws Exception{if(!Files.isDirectory(dir))return;try(var stream=Files.list(dir)){for(Path file:stream.filter(p->p.getFileName().toString().endsWith("-won.properties")).toList()){Properties d=new Properties();try(InputStream in=Files.newInputStream(file)){d.load(in);}for(Object p:players()){UUID id=PartyUltimate.id(p);if(!d.containsKey("victor."+id)||d.containsKey("paid."+id))continue;String name=PartyUltimate.name(p);if(!name.matches("[A-Za-z0-9_]{1,16}"))continue;Object level=call(p,"level"),source=call(call(server,"createCommandSourceStack"),"withLevel",level);d.setProperty("paid."+id,"1");Path tmp=file.resolveSibling(file.getFileName()+".tmp");try(OutputStream out=Files.newOutputStream(tmp)){d.store(out,"CALRAREL Depth Invasion reward journal");}try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);}if("2".equals(d.getProperty("reward.version"))){cmd(source,"give "+name+" minecraft:diamond 32");PartyUltimate.msg(p,"§bНаграда защитника: 32 алмаза! 5000 ОЭ записаны в журнал для начисления на сайт.");}else{cmd(source,"give "+name+" minecraft:echo_shard 16");cmd(source,"give "+name+" minecraft:diamond 4");PartyUltimate.msg(p,"§bНаграда защитника: 16 осколков эха и 4 алмаза!");}}}}}
    /**
     * Called every server tick. DepthBoundary runs each tick during prepare and fight; everything
     * else runs every 20th tick, dispatched by phase and then by plan. Classic plans fail after 30
     * empty seconds, after 1080 seconds (plan 1) or MAX_SECONDS, or when a wave runs 180 (plan 1)
     * or 240 seconds. A wave advances once all of its mobs have spawned and died. Any exception
     * aborts a preview, but sets broken for a live raid.
     */
    public static void tick(Object s){try{if(server!=s)load(s);if(broken)return;installProtection();tick++;if(raid!=null&&(raid.phase.equals("fight")||raid.phase.equals("prepare"))){Object level=world(raid.dim);if(level!=null)DepthBoundary.tick(level,raid,tick);}else DepthBoundary.reset(null);if(tick%20!=0)return;if(tick%100==0)pendingRewards();if(raid==null)return;Raid r=raid;Object level=world(r.dim);if(level==null)return;Object src=commandSource(level,r);installHook();if(r.phase.equals("failed")){fail(src,r,"Событие прервано");return;}if(r.phase.equals("won")||r.phase.equals("aborted")){archive(r);return;}if(r.phase.equals("restore")||r.phase.equals("abort")){restore(level,src,r);return;}if(r.plan>=3){timedTick(level,src,r);return;}if(r.preview){previewTick(level,src,r);return;}r.seconds++;List<Object>candidates=defenders(level,r);if(r.phase.equals("prepare")){spread(level,r);fx(src,r);for(Object p:candidates)PartyUltimate.hint(p,"§3Вторжение Глубин §7| §f"+Math.max(0,r.prep()-r.seconds)+" с");if(r.seconds>=r.prep()){r.phase="fight";r.waveSeconds=0;waveSound(src,r);say("§3Волна 1/"+r.counts().length+" — Глубина пробудилась!");spawnBatch(level,src,r);}save(r);return;}List<Object>active=participation(level,r,candidates);r.empty=active.isEmpty()?(r.presence.isEmpty()&&ownerNearby(level,r)?0:r.empty+1):0;r.waveSeconds++;scaleWardens(level,src,r);spread(level,r);fx(src,r);for(Object p:active)PartyUltimate.hint(p,"§3Вторжение §f"+(r.wave+1)+"/"+r.counts().length+" §7| §cМобы: "+(r.alive.size()+r.counts()[r.wave]-r.spawned)+" §7| §bРадиус: "+r.radius());if(r.empty>=30&&r.away.isEmpty()||r.seconds>=(r.plan==1?1080:MAX_SECONDS)||r.waveSeconds>=(r.plan==1?WAVE_SECONDS-60:WAVE_SECONDS)){fail(src,r,r.empty>=30&&r.away.isEmpty()?"Защитники покинули поле боя":"Время истекло");return;}if(r.seconds%5==0)keepBattle(level,src,r,active);if(spawnBatch(level,src,r)==0&&r.spawned<r.counts()[r.wave]&&r.alive.size()<r.cap())if(++spawnMiss%10==0)System.err.println("[CALRAREL invasion] no safe/confirmed spawn at "+r.x+","+r.y+","+r.z+"; defenders="+active.size()+"; wave="+(r.wave+1));else ;else spawnMiss=0;if(r.spawned==r.counts()[r.wave]&&r.alive.isEmpty()){if(r.finale()){for(var e:r.presence.entrySet())if(e.getValue()>=15&&!r.excluded.contains(e.getKey()))r.victors.add(e.getKey());r.phase="restore";save(r);say("§bТри Вардена повержены! Скверна отступает...");}else{r.wave++;r.spawned=0;r.waveSeconds=0;waveSound(src,r);say(r.finale()?"§4§lФИНАЛ: ТРИ ВАРДЕНА §7— последний рубеж!":"§3Волна "+(r.wave+1)+"/"+r.counts().length+" — "+r.counts()[r.wave]+" врагов!");spawnBatch(level,src,r);}}save(r);}catch(Exception e){if(raid!=null&&raid.preview){raid.phase="abort";try{save(raid);}catch(Exception ignored){}}else broken=true;System.err.println("[CALRAREL invasion] stopped safely: "+e);e.printStackTrace();try{if(raid!=null&&!raid.preview)say("§cВторжение приостановлено из-за ошибки. Журнал территории сохранён; обратитесь к владельцу.");}catch(Exception ignored){}}}
}
