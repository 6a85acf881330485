/*
 * Keeps a ring of hero altar pads around a heart block in sync with the world and fills in each
 * pad's player nick, using state shared through HeritageRitual's statics (heart, pads, armed,
 * countdown). Every 40 ticks, tick picks an admin near the heart and runs reconcile. reconcile
 * first finds or keeps the heart, then drops pads that are out of the ring or whose loaded block
 * no longer matches, fills missing nicks, and scans up to 28 blocks out for new altars. Specific
 * hero altars are taken before generic ones, and new pads get back the nick and uuid a hero had
 * before. Any change disarms the ritual, zeroes the countdown and saves. bind lets an admin set a
 * nick by hand, rolls back if saving fails, and ack reports each result both as chat and as a
 * cinema status line.
 */
package ru.calrarel.legacy;

import static ru.calrarel.legacy.HeritageRitual.HEROES;
import static ru.calrarel.legacy.HeritageRitual.NAMES;
import static ru.calrarel.legacy.HeritageRitual.admin;
import static ru.calrarel.legacy.HeritageRitual.armed;
import static ru.calrarel.legacy.HeritageRitual.bp;
import static ru.calrarel.legacy.HeritageRitual.countdown;
import static ru.calrarel.legacy.HeritageRitual.dim;
import static ru.calrarel.legacy.HeritageRitual.file;
import static ru.calrarel.legacy.HeritageRitual.heart;
import static ru.calrarel.legacy.HeritageRitual.index;
import static ru.calrarel.legacy.HeritageRitual.log;
import static ru.calrarel.legacy.HeritageRitual.pads;
import static ru.calrarel.legacy.HeritageRitual.save;
import static ru.calrarel.legacy.HeritageRitual.scene;
import static ru.calrarel.legacy.HeritageRitual.srv;
import static ru.calrarel.legacy.HeritageRitual.ticks;
import static ru.calrarel.legacy.HeritageRitual.validBlock;
import static ru.calrarel.legacy.HeritageRitual.world;
import static ru.calrarel.legacy.PartyUltimate.msg;
import static ru.calrarel.legacy.PartyUltimate.players;
import static ru.calrarel.legacy.RitualScene.coord;
import static ru.calrarel.legacy.RitualScene.lvl;
import static ru.calrarel.legacy.RitualBlocks.blocks;
import static ru.calrarel.legacy.RitualSeats.resetWait;
import static ru.calrarel.legacy.SceneDirector.send;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import ru.calrarel.legacy.HeritageRitual.P;
import ru.calrarel.legacy.HeritageRitual.Pad;

final class AltarAuto {
    /**
     * Fixed nicks take priority over any role lookup in defaultNick.
     */
    static final Map<String,String> DEFAULTS = Map.of(
        "niks","Sample_Nick1","vir","Sample_Nick2","uriel","Sample_Nick3",
        "azrail","Sample_Nick4","ivan","Sample_Nick5","bard","Sample_Nick6",
        "mira","Sample_Nick7");
    /**
     * Both the status line and the ack line sent through send start with this tag, followed by a
     * keyword.
     */
    static final String PREFIX = "[CALRAREL CINEMA] ";
    /**
     * Looks in three places in order: the fixed map, then online players holding the role, then
     * the server's profile cache for offline role holders.
     */
    static String defaultNick(String role) throws Exception {
        // Every role listed in DEFAULTS returns here, so the player and profile lookups run only
        // for other roles.
        String nick = DEFAULTS.get(role); if (nick != null) return nick;
        // The first online player whose UUID is mapped to this role in PartyUltimate.roles wins.
        for (Object player : players()) if (role.equals(PartyUltimate.roles.get(PartyUltimate.id(player)))) return PartyUltimate.name(player);
        // Offline holders are tried in map iteration order; any failure on one entry just moves on
        // to the next.
        for (Map.Entry<UUID,String> e : PartyUltimate.roles.entrySet()) if (role.equals(e.getValue())) try {
            // Calls getProfileCache on the server, then get with the role holder's UUID.
            Object prof = PartyUltimate.call(PartyUltimate.call(HeritageRitual.srv,"getProfileCache"),"get",e.getKey());
            // Only a present Optional is used; any other result skips the entry.
            if (prof instanceof Optional<?> opt && opt.isPresent()) {
                Object gp = opt.get();
                // Profile objects may expose either name() or getName(); the first is tried, then
                // the second.
                Object name = null; try { name = PartyUltimate.call(gp,"name"); } catch (Exception ignored) { name = PartyUltimate.call(gp,"getName"); }
                // A cached name that fails the nick pattern is ignored and the next role holder is
                // tried.
                if (name instanceof String s && s.matches("[A-Za-z0-9_]{1,16}")) return s;
            }
        } catch (Exception ignored) {}
        // An empty result fails nickOK, so fill leaves the pad unchanged.
        return "";
    }
    /**
     * Letters, digits and underscore only, 1 to 16 characters; null and the empty string fail.
     */
    static boolean nickOK(String s) { return s != null && s.matches("[A-Za-z0-9_]{1,16}"); }
    /**
     * True only when the pad's world exists and hasChunkAt returns TRUE for its block position; a
     * missing world counts as unloaded.
     */
    static boolean loaded(P p) throws Exception { Object level = world(p.dim()); return level != null && Boolean.TRUE.equals(PartyUltimate.call(level,"hasChunkAt",bp(p))); }
    // A pad counts only inside the ring of 3..28 blocks around the heart, within 4 blocks of its height.
    static boolean inRange(P p) { if (heart != null && p.dim().equals(heart.dim())) { double dist = Math.hypot(p.x()-heart.x(),p.z()-heart.z()); return dist>=3&&dist<=28&&Math.abs(p.y()-heart.y())<=4; } return false; }
    /**
     * Linear search over pads that returns the hero id whose pad sits at p, or null when the
     * position is free.
     */
    static String owner(P p) { for (var e : pads.entrySet()) if (e.getValue().pos.equals(p)) return e.getKey(); return null; }
    /**
     * Returns true only when it wrote a nick, which reconcile counts as a change.
     */
    static boolean fill(String id, Pad pad) throws Exception {
        // A pad that already has a valid nick is never overwritten here.
        if (nickOK(pad.nick)) return false; String nick = defaultNick(id); if (!nickOK(nick)) return false;
        // Nicks are unique across pads regardless of case; a clash leaves the pad empty.
        for (var e : pads.entrySet()) if (!e.getKey().equals(id) && nick.equalsIgnoreCase(e.getValue().nick)) return false;
        // The uuid is set only when a matching player is online, and the match is case-sensitive.
        pad.nick = nick; pad.uuid = null; for (Object player : players()) if (nick.equals(PartyUltimate.name(player))) pad.uuid = PartyUltimate.id(player); return true;
    }
    /**
     * A block position that matched an altar or heart id, with that id, for example
     * "heritage_altar".
     */
    record Found(P pos,String type) {}
    /**
     * Reads up to (2·radius+1)²·(2·yr+1) block states, fewer because of the circle. For radius 20
     * and yr 5 the bound is 41·41·11 = 18,491 reads. The getBlock method is looked up once and
     * reused while block states share its declaring class.
     */
    static List<Found> scan(Object level,int cx,int y,int cz,int radius,int yr,boolean heart) throws Exception {
        // The block-to-id map is keyed by identity, so blocks must be the same instances held in
        // the blocks map.
        Class<?> bpc = Class.forName("net.minecraft.core.BlockPos"); Constructor<?> bp = bpc.getConstructor(int.class,int.class,int.class); Method bs = level.getClass().getMethod("getBlockState",bpc); Method chunk = level.getClass().getMethod("hasChunkAt",bpc); Method bm = null; String dim = dim(level); List<Found> out = new ArrayList<>(); IdentityHashMap<Object,String> map = new IdentityHashMap<>(); for (var e : blocks.entrySet()) if (e.getValue()!=null) map.put(e.getValue(),e.getKey());
        // Only columns inside the circle whose chunk is loaded at the base height are read. With
        // heart set, only heart blocks are kept; otherwise heart blocks are excluded.
        for(int x=-radius;x<=radius;x++)for(int z=-radius;z<=radius;z++)if(x*x+z*z<=radius*radius&&Boolean.TRUE.equals(chunk.invoke(level,bp.newInstance(cx+x,y,cz+z)))) for(int yo=-yr;yo<=yr;yo++){Object st=bs.invoke(level,bp.newInstance(cx+x,y+yo,cz+z)); if(st==null)continue; if(bm==null||!bm.getDeclaringClass().isInstance(st)) bm=st.getClass().getMethod("getBlock"); String id=map.get(bm.invoke(st)); if(id!=null&&heart==id.equals("heritage_heart")) out.add(new Found(new P(dim,cx+x,y+yo,cz+z),id));}
        // The list comes back in scan order; callers sort it themselves.
        return out;
    }
    /**
     * Zero points toward negative z and the angle grows toward positive x, in [0, 2π). For
     * example, dx=1, dz=0 gives π/2.
     */
    static double angle(P p){double a=Math.atan2(p.x()-heart.x(),-(p.z()-heart.z())); return a<0?a+Math.PI*2:a;}
    /**
     * An existing heart is kept while its chunk is unloaded or its block is still valid. Otherwise
     * the heart nearest the actor is taken, by horizontal distance plus height difference.
     */
    static boolean discoverHeart(Object actor) throws Exception { if(heart!=null&&(!loaded(heart)||validBlock(heart,"heritage_heart"))) return false; if(actor==null) return false; Object level=lvl(actor); int cx=(int)Math.floor(coord(actor,"getX")),y=(int)Math.floor(coord(actor,"getY")),cz=(int)Math.floor(coord(actor,"getZ")); List<Found> found=scan(level,cx,y,cz,20,5,true); if(found.isEmpty()) return false; found.sort(Comparator.comparingDouble(f->Math.hypot(f.pos.x()-cx,f.pos.z()-cz)+Math.abs(f.pos.y()-y))); heart=found.get(0).pos; return true; }
    /**
     * Pads in unloaded chunks are kept; only loaded, mismatched or out-of-ring pads are dropped.
     * old keeps their nick and uuid in case the same hero gets a new pad.
     */
    static void reconcile(Object actor,boolean full) throws Exception { if(scene!=null||srv==null||file==null) return; boolean changed=discoverHeart(actor); if(heart==null||!loaded(heart)||!validBlock(heart,"heritage_heart")) return; Map<String,Pad> old=new HashMap<>(pads); for(var e:new ArrayList<>(pads.entrySet())){P p=e.getValue().pos; if(!inRange(p)||(loaded(p)&&!validBlock(p,"heritage_"+e.getKey()))){pads.remove(e.getKey());changed=true;} else if(fill(e.getKey(),e.getValue())) changed=true;} if(pads.size()<8){List<Found> found=scan(world(heart.dim()),heart.x(),heart.y(),heart.z(),28,4,false); found.removeIf(f->!inRange(f.pos)); found.sort(Comparator.comparingDouble((Found f)->angle(f.pos)).thenComparingDouble(f->Math.hypot(f.pos.x()-heart.x(),f.pos.z()-heart.z())).thenComparingInt(f->f.pos.y()));
        // Hero-specific altars first; the id is the block id without the "heritage_" prefix.
        for(Found f:found)if(!f.type.equals("heritage_altar")&&owner(f.pos)==null){String id=f.type.substring(9); if(index(id)>=0&&!pads.containsKey(id)){Pad p=new Pad(f.pos);Pad o=old.get(id);if(o!=null){p.nick=o.nick;p.uuid=o.uuid;}fill(id,p);pads.put(id,p);changed=true;}}
        // A generic altar goes to the first hero in HEROES order without a pad, one hero per
        // altar.
        for(Found f:found)if(f.type.equals("heritage_altar")&&owner(f.pos)==null)for(String id:HEROES)if(!pads.containsKey(id)){Pad p=new Pad(f.pos);Pad o=old.get(id);if(o!=null){p.nick=o.nick;p.uuid=o.uuid;}fill(id,p);pads.put(id,p);changed=true;break;}}
        // Any layout change disarms the ritual and resets the countdown before saving.
        if(changed){armed=false;countdown=0;save();} }
    /**
     * Runs every 40 ticks for the first admin within 40 blocks of the heart, or for any admin
     * while no heart is known.
     */
    static void tick() { if(scene!=null||ticks%40!=0) return; try{Object actor=null;for(Object player:players())if(admin(player)&&(heart==null||(heart.dim().equals(dim(lvl(player)))&&Math.hypot(coord(player,"getX")-heart.cx(),coord(player,"getZ")-heart.cz())<40))){actor=player;break;}if(actor!=null)reconcile(actor,false);}catch(Exception e){log(e);} }
    /**
     * Only admins trigger a reconcile here; other actors leave the layout as it is.
     */
    static void before(Object actor) throws Exception { if(admin(actor)) reconcile(actor,true); }
    /**
     * Counts pads, then pads with a valid nick. For example, 8 pads with 5 nicks gives "8/8 |
     * Участников: 5 | Авто".
     */
    static String counts(){int padCount=0,nickCount=0;for(String id:HEROES){Pad p=pads.get(id);if(p!=null){padCount++;if(nickOK(p.nick))nickCount++;}}return padCount+"/8 | Участников: "+nickCount+" | "+(RitualSeats.enabled?"Авто":"Пауза");}
    /**
     * Sends the counts line, for example "RITUALSTATUS101 8/8 | Участников: 5 | Авто", after the
     * prefix.
     */
    static void statusMessage(Object actor){send(actor,PREFIX+"RITUALSTATUS101 "+counts());}
    /**
     * Writes the text to chat in green or red, sends the same text tagged OK or ERR, and then
     * always follows with a fresh status line.
     */
    static void ack(Object actor,boolean ok,String text){msg(actor,(ok?"§a":"§c")+text);send(actor,PREFIX+"ALTARACK101 "+(ok?"OK ":"ERR ")+text);statusMessage(actor);}
    /**
     * If saving fails, the previous nick and uuid are restored before the error is reported.
     * Returns 1 on success and 0 on any failure.
     */
    static int bind(Object actor,String id,String nick){try{if(!admin(actor))throw new IllegalArgumentException("Нет прав администратора");if(scene!=null)throw new IllegalArgumentException("Церемония уже запущена");if(index(id)<0||!nickOK(nick))throw new IllegalArgumentException("Неверный герой или ник Minecraft");Pad pad=pads.get(id);if(pad==null)throw new IllegalArgumentException("Сначала установите восемь алтарей вокруг Сердца");for(var e:pads.entrySet())if(!e.getKey().equals(id)&&nick.equalsIgnoreCase(e.getValue().nick))throw new IllegalArgumentException("Ник уже назначен другому герою");String oldNick=pad.nick;UUID oldUuid=pad.uuid;pad.nick=nick;pad.uuid=nick.equals(oldNick)?oldUuid:null;for(Object player:players())if(nick.equals(PartyUltimate.name(player)))pad.uuid=PartyUltimate.id(player);try{save();}catch(Exception e){pad.nick=oldNick;pad.uuid=oldUuid;throw e;}resetWait();ack(actor,true,NAMES[index(id)]+": "+nick+" — сохранено в список героев");return 1;}catch(Exception e){String m=e.getMessage();ack(actor,false,m==null?"Не удалось сохранить. См. latest.log":m);log(e);return 0;}}
}
