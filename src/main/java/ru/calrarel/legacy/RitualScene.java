/*
 * Runs the heritage ceremony one tick at a time and keeps an on-disk journal that can return
 * players if the ceremony stops early. phase drives a fixed timeline. prepare records each
 * participant's return point in recovery and saves it before anyone moves. The players then sink
 * at their pads, are sent into their own lane of the void dimension, walk to an exit rift and come
 * back to their pads, and after that the finale plays for 80 ticks. cleanup and idleRecovery read
 * the same static state (current, arrived, destinations, recovery), so only one scene is tracked
 * at a time. Between ceremonies, selectAltar and bindSelected let an admin bind heroes and
 * nicknames to altar blocks, and visuals draws the idle effects.
 */
package ru.calrarel.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Heritage ritual: rift visuals, passage through the heritage void and the return journal. */
final class RitualScene {
    /**
     * Dimension id of the void that holds the lanes. isVoid compares a player's dimension against
     * it, and voidSrc and clearVoid resolve their level from it.
     */
    static final String VOID = "calrarel_legacy:heritage_void";
    /**
     * clearVoid kills every entity in the void dimension that carries this tag.
     */
    static final String TAG = "calrarel_ritual097";
    /**
     * One journal entry: the dimension and position a player is returned to, plus the no-gravity
     * flag to restore there.
     */
    record Return(String dim, double x, double y, double z, boolean gravity) {}
    /**
     * Maps an admin's UUID to the altar position picked in selectAltar until bindSelected uses it.
     * journalLoad empties it when the world changes, and stop empties it too.
     */
    static final Map<UUID,HeritageRitual.P> pending = new HashMap<>();
    /**
     * Return points that are still owed, keyed by player. Insertion order sets the order in which
     * idleRecovery tries them. Entries leave only after a restore succeeds.
     */
    static final Map<UUID,Return> recovery = new LinkedHashMap<>();
    /**
     * The journal path that journalLoad last resolved. Null means nothing is loaded, and
     * journalSave then refuses to write.
     */
    static Path loadedFile;
    /**
     * Set when journalLoad switches to a new journal path. It is cleared once idleRecovery or
     * prepare has wiped the void.
     */
    static boolean staleVoid;
    /**
     * The scene that last ran prepare. phase compares it by identity to detect a new scene, and
     * cleanup acts only for this scene.
     */
    static HeritageRitual.Scene current;
    /**
     * -1 until every slot has arrived. After that it holds the tick the finale started on.
     */
    static int finale = -1;
    /**
     * Per-slot flags indexed like HERO. arrived becomes true when a player has come back from the
     * void, or at prepare for an empty slot.
     */
    static boolean[] arrived = new boolean[8], entered = new boolean[8];
    /**
     * Return point for each occupied slot, filled by prepare. It stays null for empty slots, and
     * cleanup skips those.
     */
    static Return[] destinations = new Return[8];
    static final String[] HERO = HeritageRitual.HEROES;
    /**
     * z of the exit rift at the far end of every lane. The exit check and the void rift position
     * both use it.
     */
    static final double Z = 26.5;
    static boolean cleanedLegacy;

    // Hero colours, in HERO order.
    static {
        // Overwrites the first eight entries of HeritageRitual.COLORS when the class loads, so
        // that array must already hold at least eight slots.
        System.arraycopy(new String[]{"35ede2","9251ff","f5536c","db45f2","ff3344","5bf06b","ffc241","2dcb9b"},
                0, HeritageRitual.COLORS, 0, 8);
        cleanedLegacy = false;
    }

    /**
     * Each slot gets its own lane 256 blocks apart, centred on a block. For example, slot 3 maps
     * to x=768.5.
     */
    static double x(int i){return i*256+.5;}
    /**
     * Forwards the method name and arguments to PartyUltimate.call. All game objects in this class
     * are handled through this untyped call.
     */
    static Object call(Object target,String m,Object... a) throws Exception{return PartyUltimate.call(target,m,a);}
    /**
     * Calls a no-argument getter such as getX and widens its Number result to double.
     */
    static double coord(Object target,String m) throws Exception{return((Number)call(target,m)).doubleValue();}
    static Object lvl(Object player) throws Exception{return call(player,"level");}
    /**
     * Command selector for the player with this UUID, as built by QuietCommands.
     */
    static String sel(UUID uuid){return QuietCommands.player(uuid);}

    static void tell(Object player,String text){PartyUltimate.hint(player,text);}
    /**
     * Sends the END marker line, which the player's client cinema handler reads.
     */
    static void endCamera(Object player){SceneDirector.send(player,"[CALRAREL CINEMA] END");}
    /**
     * Builds an "execute in <dim> run tp" command so the teleport can cross dimensions. For
     * example, a pad in the overworld sends the player from the void back into that dimension.
     */
    static void tp(Object src,UUID uuid,String dim,double x,double y,double z)throws Exception{
        HeritageRitual.cmd(src,"execute in "+dim+" run tp "+sel(uuid)+" "+xyz(x,y,z));
    }
    /**
     * Sends the player to the start of their lane at (x(slot), 1, 0.5) with yaw 0 and pitch 0.
     * That faces the player toward +z, along the lane to the exit at Z. For example, slot 2 starts
     * at x=512.5.
     */
    static void toVoid(Object src,UUID uuid,int slot)throws Exception{
        HeritageRitual.cmd(src,"execute in "+VOID+" run tp "+sel(uuid)+" "+xyz(x(slot),1,.5)+" 0 0");
    }
    static boolean isVoid(Object player)throws Exception{return VOID.equals(HeritageRitual.dim(lvl(player)));}
    /**
     * The flag goes straight to setNoGravity, so true makes the player float and false restores
     * normal falling. Return.gravity stores this same no-gravity flag, read from isNoGravity in
     * dest.
     */
    static void gravity(Object player,boolean on)throws Exception{
        // Passing true stops the player from falling and false lets them fall again, as the
        // method's javadoc states.
        call(player,"setNoGravity",on);
        // Zeroing the velocity stops momentum carried over from a teleport or a previous fall.
        call(player,"setDeltaMovement",HeritageRitual.vec(0,0,0));
        // Resets the stored fall distance so the switch itself causes no fall damage. Any failure
        // is ignored, so the gravity and velocity changes still stand.
        try{call(player,"resetFallDistance");}catch(Exception ignored){}
    }

    static String name(int i){return HERO[i];}
    /**
     * Looks up the pad bound to hero i. The idle visual paths check pads.containsKey before
     * calling it.
     */
    static HeritageRitual.P pad(int i){return HeritageRitual.pads.get(name(i)).pos;}
    static String select(String tag){return HeritageRitual.selector(tag);}
    static void kill(Object src,String tag)throws Exception{HeritageRitual.cmd(src,"kill "+select(tag));}
    /**
     * Appends f so the number is read as a float inside the NBT literals that transform builds.
     */
    static String f(double v){return HeritageRitual.n(v)+"f";}
    static String xyz(double x,double y,double z){return HeritageRitual.fmt(x,y,z);}

    /**
     * Converts pitch, yaw and roll in degrees to a quaternion ordered x, y, z, w, the order
     * left_rotation expects. For example, q(90,0,0) gives about [0.7071, 0, 0, 0.7071].
     */
    static double[] q(double pitch,double yaw,double roll){
        // Uses half angles, as a rotation quaternion requires. A 90° pitch becomes a 45° half
        // angle.
        double xr=Math.toRadians(pitch)/2,yr=Math.toRadians(yaw)/2,zr=Math.toRadians(roll)/2;
        // Sines and cosines of the three half angles, combined below in x, y, z, w order.
        double sx=Math.sin(xr),cx=Math.cos(xr),sy=Math.sin(yr),cy=Math.cos(yr),sz=Math.sin(zr),cz=Math.cos(zr);
        return new double[]{sx*cy*cz-cx*sy*sz,cx*sy*cz+sx*cy*sz,cx*cy*sz-sx*sy*cz,cx*cy*cz+sx*sy*sz};
    }
    /**
     * interpolation_duration is given in ticks. Path passes 0, so the new transformation takes
     * effect at once.
     */
    static void transform(Object src,String tag,double tx,double ty,double tz,double sx,
            double sy,double sz,double[] rot,int time) throws Exception{
        // start_interpolation:0 starts the blend on this tick. right_rotation stays the identity.
        HeritageRitual.cmd(src,"data merge entity "+select(tag)+
                " {start_interpolation:0,interpolation_duration:"+time+
                ",transformation:{translation:["+f(tx)+","+f(ty)+","+f(tz)+"],left_rotation:["+
                f(rot[0])+","+f(rot[1])+","+f(rot[2])+","+f(rot[3])+"],scale:["+
                f(sx)+","+f(sy)+","+f(sz)+"],right_rotation:[0f,0f,0f,1f]}}");
    }
    /**
     * Spawns the display through HeritageRitual.display, passing "paper" and the model name along
     * with the position and scale.
     */
    static void spawn(Object src,String tag,String model,double x,double y,double z,double scale)
            throws Exception{HeritageRitual.display(src,tag,"paper",model,x,y,z,scale);}
    /**
     * Eight hero-coloured bursts around the heart, hero i at angle+45*i degrees; spawn adds the
     * opening ring at the heart's base.
     */
    static void central(Object src,double angle,boolean spawn)throws Exception{
        // Centre of the heart block, raised 1.15 above its base. The ring below is drawn at this
        // height.
        double x=HeritageRitual.heart.cx(),y=HeritageRitual.heart.y()+1.15,z=HeritageRitual.heart.cz();
        // Each burst sits 2 blocks from the centre and 1 block above the ring height, drawn in
        // hero colour i. For example, an angle of 100 puts hero 0 at 100° and hero 1 at 145°.
        for(int i=0;i<8;i++){double a=Math.toRadians(angle+i*45);HeritageRitual.dust(src,i,x+Math.cos(a)*2,y+1,z+Math.sin(a)*2,.3,12,1);}
        if(spawn)HeritageRitual.ring(src,HeritageRitual.index("vir"),x,y,z,3,36);
    }
    /**
     * Throws when the void dimension is not loaded. Inside phase this reaches the catch block and
     * cancels the ceremony.
     */
    static Object voidSrc()throws Exception{
        Object level=HeritageRitual.world(VOID);if(level==null)throw new IllegalStateException("Dimension "+VOID+" not loaded; restart with data pack enabled");
        return HeritageRitual.source(level);
    }

    /**
     * Four numbers joined by spaces, the unit that syncRifts sends for each rift.
     */
    static String point(double x,double y,double z,double s){
        return HeritageRitual.n(x)+" "+HeritageRitual.n(y)+" "+HeritageRitual.n(z)+" "+HeritageRitual.n(s);}
    static void sendRifts(Object player,String data){SceneDirector.send(player,"[CALRAREL CINEMA] RIFTS99 "+data);}
    /**
     * Message layout: the heart rift as x y z size, then 8 pad rifts of four numbers each, then
     * the phase and the ticks since the finale. "0 0 0 0" hides a rift.
     */
    static void syncRifts(int phase,int tick) throws Exception{
        if(HeritageRitual.heart==null)return;
        for(Object p:PartyUltimate.players()){
            // Each player is judged separately, so two players in the same tick can receive
            // different rift lists.
            String dim=HeritageRitual.dim(lvl(p));boolean inVoid=dim.equals(VOID);int slot=-1;
            // A player in the void sees only their own rift, and only until they arrive. Arrived
            // players in the void get slot -1 and are skipped.
            if(inVoid&&current!=null)for(int i=0;i<8;i++)if(person(current,i)==p&&!arrived[i])slot=i;
            if((!inVoid&&!dim.equals(HeritageRitual.heart.dim()))||(inVoid&&slot<0))continue;
            // Outside the void, only players within 95 blocks horizontally of the heart receive
            // the rifts.
            if(!inVoid&&Math.hypot(coord(p,"getX")-HeritageRitual.heart.cx(),coord(p,"getZ")-HeritageRitual.heart.cz())>95)continue;
            // The heart rift grows from 4.5 to 8 over the first 100 ticks. For example, tick 50
            // gives 6.25.
            StringBuilder b=new StringBuilder();double h=phase==0?4.5:4.5+3.5*Math.min(1,tick/100.0);
            // After the finale the height swells to 18 at 40 ticks and returns to 8 at 80.
            if(phase==3&&finale>=0)h=8+10*Math.sin(Math.PI*Math.min(1,(tick-finale)/80.0));
            // Players in the void never see the heart rift. Its centre sits h above the ring
            // height, so the rift grows upward as h grows.
            b.append(inVoid?"0 0 0 0":point(HeritageRitual.heart.cx(),HeritageRitual.heart.y()+1.15+h,HeritageRitual.heart.cz(),h));
            for(int i=0;i<8;i++){
                b.append(' ');
                if(inVoid){b.append(i==slot?point(x(i),2.75,Z,1.7):"0 0 0 0");continue;}
                // A pad rift shows from phase 1 onward, only for a bound pad, and only while no
                // scene is tracked, the scene is a preview, or that slot is occupied.
                if(phase>=1&&HeritageRitual.pads.containsKey(HeritageRitual.HEROES[i])&&(current==null||current.preview||person(current,i)!=null)){
                    HeritageRitual.P pad=pad(i);
                    // Phase 2 places the pad rift at floor level with a negative size, while the
                    // other phases hang it 2.65 above the pad.
                    b.append(phase==2?point(pad.cx(),pad.y()+1.05,pad.cz(),-1.1):point(pad.cx(),pad.y()+2.65,pad.cz(),1.7));
                }else b.append("0 0 0 0");
            }
            // Sends elapsed+1 so the finale tick itself reads 1, keeping 0 for "no finale yet".
            b.append(' ').append(phase).append(' ').append(finale>=0?tick-finale+1:0);
            // A new message goes to every qualifying player on each call. Callers limit the rate
            // to every 5 ticks, apart from single calls.
            sendRifts(p,b.toString());
        }
    }
    /**
     * Active altars use the hero's own colour and a radius of 0.65, while idle altars use the vir
     * colour and 0.48.
     */
    static void altarFx(Object src,int slot,int tick,boolean active)throws Exception{
        HeritageRitual.P pad=pad(slot);double r=active?.65:.48;
        for(int i=0;i<3;i++){
            // Three particles 120° apart, rotating 0.09 rad per tick.
            double a=tick*.09+i*Math.PI*2/3;
            HeritageRitual.dust(src,active?slot:HeritageRitual.index("vir"),pad.cx()+Math.cos(a)*r,pad.y()+1.10,pad.cz()+Math.sin(a)*r,.65,1,.01);
        }
    }
    static void centerFx(Object src,int tick,boolean active)throws Exception{
        double x=HeritageRitual.heart.cx(),y=HeritageRitual.heart.y(),z=HeritageRitual.heart.cz();
        // pulse rises from 0 at tick 0 to 1 at tick 100 while active, and stays at 0.45 when idle.
        int color=HeritageRitual.index("vir");double pulse=active?Math.min(1,tick/100.0):.45;
        for(int i=0;i<10;i++){
            // Ten particles 36° apart, with a radius growing from 2.2 to 5.5 as pulse goes 0 to 1.
            double a=tick*.055+i*Math.PI/5,spread=2.2+pulse*3.3;
            HeritageRitual.dust(src,color,x+Math.cos(a)*spread,y+1.15+.25*Math.sin(a*3),
                    z+Math.sin(a)*spread,.75,2,.08);
        }
        for(int i=0;i<5;i++){
            // 1.256 is about 2π/5, so five particles spread evenly around the column.
            double a=tick*.08+i*1.256;HeritageRitual.dust(src,color,x+Math.cos(a)*(1+pulse),y+2+i*2.25,z+.18*Math.sin(a),1,2,.12);
        }
        // Every 20 ticks while active, a ring of radius 4 to 6 appears and a sound whose pitch
        // rises with pulse. At tick 60 the ring radius is 5.98.
        if(active&&tick%20==0){
            HeritageRitual.ring(src,color,x,y+1.14,z,4+2*pulse,36);
            HeritageRitual.sound(src,"vir_open",x,y+3,z,.8,.65+pulse*.2);
        }
    }

    /**
     * Draws the idle display only when no scene runs and the heart block is still in place.
     * Otherwise nothing is drawn.
     */
    static void visuals()throws Exception{
        if(HeritageRitual.scene!=null||HeritageRitual.heart==null)return;
        Object level=HeritageRitual.world(HeritageRitual.heart.dim());
        if(level==null||!HeritageRitual.validBlock(HeritageRitual.heart,"heritage_heart"))return;
        Object src=HeritageRitual.source(level);
        // Old visuals are removed once per start. stop clears the flag so the removal runs
        // again.
        if(!cleanedLegacy){HeritageRitual.removeVisuals();cleanedLegacy=true;}
        // Phase 0 shows the small heart rift and no pad rifts. The running tick counter is cast to
        // int to drive the rotation.
        syncRifts(0,0);centerFx(src,(int)HeritageRitual.ticks,false);
        // Only bound pads whose block still matches get the idle altar effect.
        for(int i=0;i<8;i++)if(HeritageRitual.pads.containsKey(HeritageRitual.HEROES[i])&&
                HeritageRitual.validBlock(pad(i),"heritage_"+HeritageRitual.HEROES[i]))
            altarFx(src,i,(int)HeritageRitual.ticks,false);
    }
    static boolean valid(HeritageRitual.P p,String type)throws Exception{
        // A null position or a dimension that is not loaded is invalid.
        if(p==null)return false;Object level=HeritageRitual.world(p.dim());
        // Requires the chunk to be loaded already. Unloaded pads count as invalid rather than
        // being loaded here.
        if(level==null||!Boolean.TRUE.equals(call(level,"hasChunkAt",HeritageRitual.bp(p))))return false;
        String actual=RitualBlocks.type(level,HeritageRitual.bp(p));
        // A generic altar block matches any hero type, but the heart must match exactly.
        return actual.equals(type)||(!type.equals("heritage_heart")&&actual.equals("heritage_altar"));
    }
    /**
     * Returns true once the void dimension exists. Otherwise it messages the admin and returns
     * false.
     */
    static boolean readyDimension(Object admin)throws Exception{
        if(HeritageRitual.world(VOID)!=null)return true;
        PartyUltimate.msg(admin,"§cИзмерение Наследия не загружено. Перезапустите мир с новым модом.");
        return false;
    }

    static void registerAltarBlock()throws Exception{RitualBlocks.add("heritage_altar");}
    /**
     * Acts as a reflective handler. On modifyOutput it passes the heart and altar items, if
     * registered, to the consumer in a[0]. Every call returns null.
     */
    static Object creative(Object p,Method m,Object[] a)throws Throwable{
        if(m.getName().equals("modifyOutput"))for(String id:new String[]{"heritage_heart","heritage_altar"}){
            Object item=RitualBlocks.items.get(id);if(item!=null)call(a[0],"accept",item);
        }return null;
    }

    /**
     * Right-click handler for heritage altar blocks. The result tells the game whether the click
     * was consumed.
     */
    static Object selectAltar(Object player,Object level,Object hand,Object hit)throws Exception{
        // Only server-side main-hand use is handled. Returning null leaves the interaction to
        // normal handling.
        if(!Class.forName("net.minecraft.server.level.ServerPlayer").isInstance(player))return null;
        if(!"MAIN_HAND".equals(hand.toString()))return null;
        Object pos=call(hit,"getBlockPos");String id=RitualBlocks.type(level,pos);
        // Only heritage blocks other than the heart are handled here.
        if(!id.startsWith("heritage_")||id.equals("heritage_heart"))return null;
        // Without a server the click is passed on unhandled.
        if(HeritageRitual.srv==null)return HeritageRitual.result("PASS");
        // Non-admins, and anyone during a ceremony, get SUCCESS so the click is consumed without
        // any selection.
        if(!HeritageRitual.admin(player)||HeritageRitual.scene!=null){
            tell(player,"§cАлтарь доступен администратору вне церемонии.");return HeritageRitual.result("SUCCESS");
        }
        AltarAuto.reconcile(player,true);
        HeritageRitual.P padPos=HeritageRitual.blockOf(level,pos);UUID uuid=PartyUltimate.id(player);
        // The position waits in pending until bindSelected. A stale selection is dropped first and
        // re-set only if this position is already bound.
        pending.put(uuid,padPos);HeritageRitual.selected.remove(uuid);
        // "-" marks an unknown hero key or nickname in the message sent to the client.
        String key="-",nick="-";
        // Finds the hero already bound to this exact position, if any, and marks it as selected.
        for(Map.Entry<String,HeritageRitual.Pad> e:HeritageRitual.pads.entrySet())if(e.getValue().pos.equals(padPos)){
            key=e.getKey();nick=e.getValue().nick;if(nick==null||nick.isBlank())nick="-";
            HeritageRitual.selected.put(uuid,key);break;
        }
        // An unbound hero-specific block suggests its own hero key.
        if(key.equals("-")&&!id.equals("heritage_altar"))key=id.substring("heritage_".length());
        // A known hero without a stored nickname gets AltarAuto's preset, unless that preset is
        // blank.
        if(!key.equals("-")&&nick.equals("-")){
            String preset=AltarAuto.defaultNick(key);if(!preset.isBlank())nick=preset;
        }
        // The client is sent the hero key and nickname, for example "ALTAR99 bard -".
        SceneDirector.send(player,"[CALRAREL CINEMA] ALTAR99 "+key+" "+nick);
        return HeritageRitual.result("SUCCESS");
    }
    /**
     * Binds the hero key and nickname to the position picked in selectAltar. Without a pending
     * pick it does nothing.
     */
    static void bindSelected(Object admin,String key,String nick)throws Exception{
        UUID uuid=PartyUltimate.id(admin);HeritageRitual.P pos=pending.get(uuid);if(pos==null)return;
        // Nicknames are limited to 1–16 letters, digits or underscores.
        if(HeritageRitual.scene!=null||HeritageRitual.index(key)<0||!nick.matches("[A-Za-z0-9_]{1,16}")||!valid(pos,"heritage_"+key))
            throw new IllegalArgumentException("Недопустимый алтарь или ник");
        // Rejects a nickname already held by a different hero at a different altar. An entry at
        // this same position is skipped because it is replaced below.
        for(Map.Entry<String,HeritageRitual.Pad> e:HeritageRitual.pads.entrySet())
            if(!e.getKey().equals(key)&&!e.getValue().pos.equals(pos)&&nick.equals(e.getValue().nick))
                throw new IllegalArgumentException("Ник уже привязан к другому герою");
        if(!HeritageRitual.admin(admin))
            throw new IllegalArgumentException("Нет прав");
        // A hero may sit on only one altar, so a hero already bound elsewhere is rejected rather
        // than moved.
        if(HeritageRitual.pads.containsKey(key)&&!HeritageRitual.pads.get(key).pos.equals(pos))
            throw new IllegalArgumentException("Этот герой уже назначен другому алтарю");
        // Visuals are removed before the pads change.
        HeritageRitual.removeVisuals();
        // A position carries at most one hero, so another hero bound here is replaced.
        HeritageRitual.pads.entrySet().removeIf(e->e.getValue().pos.equals(pos)&&!e.getKey().equals(key));
        HeritageRitual.Pad pad=new HeritageRitual.Pad(pos);pad.nick=nick;
        // The UUID is filled only if the player is online now.
        for(Object p:PartyUltimate.players())if(nick.equals(PartyUltimate.name(p)))pad.uuid=PartyUltimate.id(p);
        HeritageRitual.pads.put(key,pad);
        // The pick is used up, and the bound hero stays selected for this admin.
        HeritageRitual.selected.put(uuid,key);pending.remove(uuid);
        // Any rebinding disarms the ritual and resets the countdown.
        HeritageRitual.armed=false;HeritageRitual.countdown=0;HeritageRitual.save();
    }

    /**
     * Resolves the recovery journal next to HeritageRitual.file and reads it into recovery.
     * Without that file nothing loads.
     */
    static void journalLoad()throws Exception{
        if(HeritageRitual.file==null)return;
        // The journal sits in the same directory as HeritageRitual.file.
        Path path=HeritageRitual.file.resolveSibling("calrarel_heritage_recovery98.properties");
        // Loads once per journal path. Switching to another world's path drops all in-memory
        // returns and pending selections, and marks the void as stale.
        if(path.equals(loadedFile))return;loadedFile=path;recovery.clear();pending.clear();staleVoid=true;
        // No journal on disk means no owed returns, so recovery stays empty.
        if(!Files.exists(path))return;
        Properties props=new Properties();try(InputStream in=Files.newInputStream(path))
        {props.load(in);}
        // A key that is not a UUID, or a field that is not a number, throws out of journalLoad.
        for(String key:props.stringPropertyNames()){
            String[] v=props.getProperty(key).split(" ");
            // Values are space-separated, so only lines with exactly five fields are read. A
            // dimension id cannot contain spaces.
            if(v.length==5)recovery.put(UUID.fromString(key),new Return(v[0],Double.parseDouble(v[1]),
                    Double.parseDouble(v[2]),Double.parseDouble(v[3]),Boolean.parseBoolean(v[4])));
        }
    }
    /**
     * Writes every recovery entry as "dim x y z gravity", for example "minecraft:overworld 10.5
     * 64.0 -3.5 false". An empty map writes an empty journal.
     */
    static void journalSave()throws Exception{
        // journalLoad must have resolved the path first. stop resets it.
        if(loadedFile==null)throw new IOException("Recovery path unavailable");
        Properties props=new Properties();
        for(Map.Entry<UUID,Return> e:recovery.entrySet()){
            Return r=e.getValue();props.setProperty(e.getKey().toString(),r.dim+" "+r.x+" "+r.y+" "+r.z+" "+r.gravity);
        }
        Path tmp=loadedFile.resolveSibling(loadedFile.getFileName()+".tmp");
        // Writes to a sibling temp file and then moves it over the journal. An interrupted write
        // therefore leaves the old journal intact.
        try(OutputStream out=Files.newOutputStream(tmp)){props.store(out,"CALRAREL return journal");}
        // Tries an atomic replace first and falls back to a plain replace where the file system
        // cannot move atomically.
        try{Files.move(tmp,loadedFile,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}
        catch(AtomicMoveNotSupportedException e){Files.move(tmp,loadedFile,StandardCopyOption.REPLACE_EXISTING);}
    }
    /**
     * With write=false the teleport is skipped unless the player is still in the void. A player
     * outside the void only gets the gravity flag and camera reset.
     */
    static boolean restore(UUID uuid,Return r,boolean write)throws Exception{
        // An offline player or an unloaded dimension gives false, so the entry is kept for a later
        // attempt.
        Object p=PartyUltimate.player(uuid);if(p==null)return false;Object level=HeritageRitual.world(r.dim);if(level==null)return false;
        if(write||isVoid(p)){tp(HeritageRitual.source(level),uuid,r.dim,r.x,r.y,r.z);
            // A landing farther than 1.5 blocks horizontally or 2 vertically from the target
            // counts as failed. The entry then stays in the journal for a later retry.
            if(!r.dim.equals(HeritageRitual.dim(lvl(p)))||Math.abs(coord(p,"getX")-r.x)>1.5||
               Math.abs(coord(p,"getY")-r.y)>2||Math.abs(coord(p,"getZ")-r.z)>1.5)return false;}
        // Runs only after a landing that passed the check, or when no teleport was needed.
        gravity(p,r.gravity);endCamera(p);return true;
    }
    /**
     * Called every tick. It returns players whose ceremony ended without cleanup, such as after a
     * crash.
     */
    static void idleRecovery(){
        // Runs once per 20 ticks and only while no scene is active. A stale void left from a
        // previous world is cleared here first.
        try{journalLoad();if(HeritageRitual.scene==null&&HeritageRitual.ticks%20==0&&staleVoid){clearVoid();staleVoid=false;}
            if(HeritageRitual.scene!=null||HeritageRitual.ticks%20!=0||recovery.isEmpty())return;
            // Iterates over a copy because restored entries are removed from recovery inside the
            // loop.
            boolean changed=false;for(Map.Entry<UUID,Return> e:new ArrayList<>(recovery.entrySet()))
                if(restore(e.getKey(),e.getValue(),false)){recovery.remove(e.getKey());changed=true;}
            // The journal is rewritten only when at least one entry was removed.
            if(changed)journalSave();
        }catch(Exception e){HeritageRitual.log(e);}
    }

    /**
     * A preview has only the viewer, in slot 0.
     */
    static Object person(HeritageRitual.Scene s,int i){return s.preview?i==0?s.viewer:null:s.people[i];}
    /**
     * In a preview every slot resolves to the viewer's id.
     */
    static UUID id(HeritageRitual.Scene s,int i)throws Exception{return s.preview?PartyUltimate.id(s.viewer):s.ids[i];}
    /**
     * Works out where slot i goes back to after the void.
     */
    static Return dest(HeritageRitual.Scene s,int i)throws Exception{
        // A preview returns the viewer to where they stood when it started.
        Object p=person(s,i);if(s.preview)return new Return(HeritageRitual.dim(lvl(p)),coord(p,"getX"),
                coord(p,"getY"),coord(p,"getZ"),Boolean.TRUE.equals(call(p,"isNoGravity")));
        // Outside a preview, the player returns to one block above their pad with the no-gravity
        // flag stored in the scene.
        HeritageRitual.P pad=pad(i);return new Return(pad.dim(),pad.cx(),pad.y()+1,pad.cz(),s.gravity[i]);
    }

    /**
     * Places the glowing walkway display for lane i in the void.
     */
    static void path(Object src,int i)throws Exception{
        String tag="path98_"+i;spawn(src,tag,"heritage98_path_"+name(i),x(i),1.035,13.5,1);
        // Lays the 26-block-long strip flat with a 90° turn about X. Centred at z=13.5, it spans z
        // 0.5 to 26.5 and ends at the exit rift.
        transform(src,tag,0,0,0,2.8,26,1,q(90,0,0),0);
        // A wide culling box keeps the long strip visible from anywhere along the lane.
        HeritageRitual.cmd(src,"data merge entity "+select(tag)+" {width:36f,height:6f}");
    }
    /**
     * Draws a single burst of 18 dust particles in hero colour i at the given point.
     */
    static void portal(Object src,String tag,int i,double x,double y,double z,boolean warn,double angle)throws Exception{
        HeritageRitual.dust(src,i,x,y,z,.75,18,.42);
    }

    /**
     * Wipes the void by killing the ceremony entities and dropping every forceloaded chunk there.
     * It does nothing if the dimension is not loaded.
     */
    static void clearVoid()throws Exception{
        Object level=HeritageRitual.world(VOID);if(level==null)return;Object src=HeritageRitual.source(level);
        HeritageRitual.cmd(src,"kill @e[tag="+TAG+"]");
        HeritageRitual.cmd(src,"forceload remove all");
    }
    /**
     * Resets all per-scene state and writes the journal before any teleport.
     */
    static void prepare(HeritageRitual.Scene s)throws Exception{
        // Loads the journal before writing to it, and wipes the previous void so lanes start
        // empty.
        journalLoad();Object vs=voidSrc();clearVoid();staleVoid=false;current=s;finale=-1;arrived=new boolean[8];entered=new boolean[8];destinations=new Return[8];
        // Empty slots count as arrived from the start, so the finale waits only for real
        // participants.
        for(int i=0;i<8;i++)if(person(s,i)==null)arrived[i]=true;
        else{destinations[i]=dest(s,i);recovery.put(id(s,i),destinations[i]);}
        // The journal is saved before the void is populated, so a crash after this point still
        // lets idleRecovery return everyone.
        journalSave();
        // Keeps each occupied lane loaded so players and displays there are ticked.
        for(int i=0;i<8;i++)if(person(s,i)!=null){
            // Forceload takes block coordinates. The box spans x±16 and z -16..47 around each
            // lane, which covers the walkable region z -5..31. For example, slot 2 covers x
            // 496..528.
            int x=i*256;HeritageRitual.cmd(vs,"forceload add "+(x-16)+" -16 "+(x+16)+" 47");
        }
    }
    /**
     * Repositions the source to the middle of the lane so the guide particles appear there.
     */
    static void guide(Object src,int i,int tick)throws Exception{
        double start=x(i);Object at=call(src,"withPosition",HeritageRitual.vec(start,1,13));
        // Five weaving particles at z=3, 8, 13, 18 and 23 lead to a burst at the exit point.
        for(int j=0;j<5;j++){double z=3+j*5;HeritageRitual.dust(at,i,start+.45*Math.sin(z*.8+tick*.09),1.17,z,.6,1,.015);}
        HeritageRitual.dust(at,i,start,2.4,26.5,1,5,.55);
    }
    /**
     * k counts ticks since the finale. Rings, beams and hero sounds build up until k=60.
     */
    static void awakening(HeritageRitual.Scene s,int k)throws Exception{
        double cx=HeritageRitual.heart.cx(),cy=HeritageRitual.heart.y()+1.1,cz=HeritageRitual.heart.cz();
        if(k==0||k==20||k==40||k==60){
            // Rings fire at k=0, 20, 40 and 60 with radii 6, 15, 24 and 33, plus an outer ring 3
            // wider.
            double r=6+k*.45;HeritageRitual.ring(s.src,0,cx,cy,cz,r,36);
            HeritageRitual.ring(s.src,1,cx,cy+.3,cz,r+3,36);
            HeritageRitual.sound(s.src,k==60?"fusion92_hit":"fusion92_charge2",cx,cy+5,cz,1.6,k==60?.85:1);
        }
        // Every 10 ticks up to k=70, each shown pad gets a rising beam and a burst. Every 20 ticks
        // a line also joins a point above the heart to the pad, and that point climbs 0.2 per tick
        // of k.
        if(k%10==0&&k<=70)for(int i=0;i<8;i++){
            if(!s.preview&&person(s,i)==null)continue;HeritageRitual.P pad=pad(i);
            // Beam height grows to 24.2 by k=60 and then holds.
            double h=5+Math.min(k,60)*.32;
            HeritageRitual.line(s.src,i,pad.cx(),pad.y()+1.2,pad.cz(),pad.cx(),pad.y()+h,pad.cz(),12);
            HeritageRitual.dust(s.src,i,pad.cx(),pad.y()+2.2,pad.cz(),1.8,30,1.15);
            if(k%20==0)HeritageRitual.line(s.src,i,cx,cy+10+k*.2,cz,pad.cx(),pad.y()+2,pad.cz(),12);
        }
        // At k=60 each shown pad plays its hero's sound from SkillCatalog, and each present player
        // gets the awakening banner.
        if(k==60)for(int i=0;i<8;i++){
            if(!s.preview&&person(s,i)==null)continue;HeritageRitual.P pad=pad(i);
            HeritageRitual.dust(s.src,i,pad.cx(),pad.y()+3,pad.cz(),2.4,80,1.3);
            HeritageRitual.sound(s.src,SkillCatalog.SOUNDS[SkillCatalog.hero(HeritageRitual.HEROES[i])],pad.cx(),pad.y()+2,pad.cz(),1.15,1);
            if(person(s,i)!=null)HeritageRitual.banner(person(s,i),"§b§lПРОБУЖДЕНИЕ НАСЛЕДИЯ","§fСила открывается");
        }
    }
    /**
     * One call per tick. k is taken before the increment, so the first call runs with k=0.
     * Timeline: 0–120 opening, 121 the rifts drop, 122–146 the players sink, 147 transfer to the
     * void, 148 onward the walk and the finale.
     */
    static void phase(HeritageRitual.Scene s)throws Exception{
        // t is advanced even when this tick throws, so the next call sees the following tick.
        int k=s.t++;
        try{
            // A new scene is detected by identity. prepare must run before anything else so that
            // the journal holds every return point before any teleport happens.
            if(current!=s){prepare(s);central(s.src,0,true);HeritageRitual.sound(s.src,"vir_open",HeritageRitual.heart.cx(),HeritageRitual.heart.y()+2,HeritageRitual.heart.cz(),1,.65);}
            // Checked every tick, before anything else, for each occupied slot.
            for(int i=0;i<8;i++){
                Object p=person(s,i);
                // Every tick, each participant must still be the same online player object and
                // alive. Otherwise the exception below aborts the whole ceremony.
                if(p!=null&&(PartyUltimate.player(id(s,i))!=p||!IvanUltimate.live(p)))
                    throw new IllegalStateException("Участник вышел/погиб");
            }
            // Opening, ticks 0 to 120. Each of these ticks ends at the return below.
            if(k<=120){
                // Outside a preview, each hero is put back on its pad at offset 0 every 5 ticks.
                if(!s.preview&&k%5==0)for(int i=0;i<8;i++)if(person(s,i)!=null)HeritageRitual.moveHero(s,i,0);
                if(k%5==0){syncRifts(1,k);centerFx(s.src,k,true);}
                // Altars pulse every 6 ticks. From k=30 on, a line also links each pad to the
                // heart.
                if(k%6==0)for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){
                    altarFx(s.src,i,k,true);
                    if(k>25&&k%6==0){HeritageRitual.P pad=pad(i);HeritageRitual.line(s.src,i,pad.cx(),
                        pad.y()+1.12,pad.cz(),HeritageRitual.heart.cx(),HeritageRitual.heart.y()+3,
                        HeritageRitual.heart.cz(),24);}
                }
                if(k==0)for(int i=0;i<8;i++)if(person(s,i)!=null)tell(person(s,i),
                        "§dРазлом Наследия открывается…");
                return;
            }
            // The rifts switch to phase 2 and drop to floor level. Cameras end here, so the
            // sinking that follows is seen directly.
            if(k==121){
                syncRifts(2,k);
                central(s.src,100,false);HeritageRitual.sound(s.src,"finale",HeritageRitual.heart.cx(),
                        HeritageRitual.heart.y()+2,HeritageRitual.heart.cz(),1.2,.8);
                for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){HeritageRitual.P pad=pad(i);
                    portal(s.src,"fall98_"+i,i,pad.cx(),pad.y()+1.04,pad.cz(),true,0);
                    if(person(s,i)!=null)endCamera(person(s,i));}
            }
            // At k=138 the offset is -0.08, and at k=146 it is -0.72. A preview teleports the
            // viewer step by step with gravity off.
            if(k>121&&k<147){
                if(k%5==0)syncRifts(2,k);
                // From k=138 each pad lowers its player by 0.08 per tick, reaching 0.72 at k=146.
                if(k>=138)for(int i=0;i<8;i++){Object p=person(s,i);if(p!=null){HeritageRitual.P pad=pad(i);
                    if(s.preview){gravity(p,true);tp(s.src,id(s,i),pad.dim(),pad.cx(),
                        pad.y()+1-.08*(k-137),pad.cz());}else HeritageRitual.moveHero(s,i,-.08*(k-137));}}
                if(k%4==0)for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){HeritageRitual.P p=pad(i);
                    HeritageRitual.dust(s.src,i,p.cx(),p.y()+1.2,p.cz(),1,12,.6);}
                return;
            }
            // Transfer tick. Fall portals are removed, exit portals are drawn at the pads, and
            // each present player gets a void rift, a path and a teleport.
            if(k==147){
                Object vs=voidSrc();
                for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){HeritageRitual.P pad=pad(i);kill(s.src,"fall98_"+i);
                    portal(s.src,"exit98_"+i,i,pad.cx(),pad.y()+2.65,pad.cz(),false,0);
                    Object p=person(s,i);
                    // An empty slot in a preview only has its dummy removed.
                    if(p==null){if(s.preview)HeritageRitual.cmd(s.src,"kill "+HeritageRitual.selector("dummy"+i));continue;}
                    portal(vs,"void98_"+i,i,x(i),2.75,Z,false,0);path(vs,i);
                    // Gravity is enabled in the void so the player walks the lane.
                    gravity(p,false);toVoid(s.src,id(s,i),i);
                    tell(p,"§7Следуй за светом. Пройди через разлом.");
                }
                return;
            }
            // Walking and finale. This branch runs every tick until finish or an error.
            if(k>=148){
                if(k%5==0)syncRifts(3,k);
                if(k%10==0)centerFx(s.src,k,true);
                Object vs=voidSrc();
                for(int i=0;i<8;i++){Object p=person(s,i);if(p==null)continue;
                    // A player who has returned and shows up in the void again aborts the ceremony
                    // instead of being guided a second time.
                    if(arrived[i]){if(isVoid(p))throw new IllegalStateException("Участник повторно покинул место церемонии");continue;}
                    // A player who is not yet in the void gets until k=167, 20 ticks after the
                    // transfer, before the ceremony aborts.
                    if(!isVoid(p)){if(k>=167)throw new IllegalStateException("Не удалось перенести игрока в измерение Наследия");continue;}
                    // The position is read once and used for both the bounds check and the exit
                    // check below.
                    entered[i]=true;double px=coord(p,"getX"),py=coord(p,"getY"),pz=coord(p,"getZ");
                    // The lane is bounded by x±7 around the slot, z from -5 to 31 and y from 0.5
                    // to 7. Leaving it resets the player to the lane start.
                    if(Math.abs(px-x(i))>7||pz<-5||pz>31||py<.5||py>7){toVoid(s.src,id(s,i),i);continue;}
                    if(k%10==0)guide(vs,i,k);
                    // The exit zone is within 1.5 blocks in x and 1.3 in z of the rift at Z, below
                    // y=3.5.
                    if(Math.abs(px-x(i))<1.5&&Math.abs(pz-Z)<1.3&&py<3.5){
                        // Puts the player 1 block above the pad and 0.25 toward +z from its
                        // centre.
                        HeritageRitual.P pad=pad(i);tp(s.src,id(s,i),pad.dim(),pad.cx(),pad.y()+1,pad.cz()+.25);
                        // If the teleport did not take effect this tick, the player is not marked
                        // arrived and the check repeats next tick.
                        if(isVoid(p))continue;
                        // Restores the no-gravity flag recorded at prepare.
                        gravity(p,destinations[i].gravity);arrived[i]=true;kill(vs,"void98_"+i);kill(vs,"path98_"+i);
                        HeritageRitual.dust(s.src,i,pad.cx(),pad.y()+2,pad.cz(),1.3,36,.9);
                        HeritageRitual.sound(s.src,"rift",pad.cx(),pad.y()+2,pad.cz(),1,.9);
                        tell(p,"§bТы вернулся. Дождись остальных героев.");
                    }
                }
                // Empty slots were marked arrived in prepare, so this waits only for real
                // participants.
                boolean all=true;for(boolean b:arrived)all&=b;
                // finale records the tick on which the last slot arrived. Every later effect is
                // timed from it, and the scene finishes 80 ticks after it.
                if(all&&finale<0){finale=k;for(int i=0;i<8;i++)if(person(s,i)!=null)tell(person(s,i),"§bНаследие готово пробудиться.");}
                if(finale>=0){
                    // Runs every tick once the finale has started.
                    awakening(s,k-finale);
                    // Beams from the heart fire at 0, 10, 20, 30 and 40 ticks after the finale.
                    if((k-finale)%10==0&&k-finale<45)for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){
                        HeritageRitual.P pad=pad(i);HeritageRitual.line(s.src,i,HeritageRitual.heart.cx(),
                            HeritageRitual.heart.y()+4,HeritageRitual.heart.cz(),pad.cx(),pad.y()+2,pad.cz(),9);
                    }
                    // At 20 ticks after the finale the final voice plays and each shown pad
                    // bursts.
                    if(k-finale==20){
                        HeritageRitual.sound(s.src,"ritual097_finalvoice",HeritageRitual.heart.cx(),
                            HeritageRitual.heart.y()+2,HeritageRitual.heart.cz(),1.2,1);
                        for(int i=0;i<8;i++)if(s.preview||person(s,i)!=null){HeritageRitual.P pad=pad(i);
                            HeritageRitual.dust(s.src,i,pad.cx(),pad.y()+2,pad.cz(),1.5,42,1);}
                    }
                    // finish ends the scene, and this call returns at once.
                    if(k-finale>=80){HeritageRitual.finish(s);return;}
                }
                // Hard limit of 6000 ticks per ceremony.
                if(k>6000)throw new IllegalStateException("Истекло время церемонии");
            }
        }catch(Exception e){
            // Any error in the tick lands here. Participants are told why the ceremony was
            // cancelled.
            System.err.println("[CALRAREL 0.9.8] "+e);
            for(int i=0;i<8;i++)if(person(s,i)!=null)tell(person(s,i),"§cЦеремония отменена: "+e.getMessage());
            // Disarming and saving are best-effort, so abort always runs.
            HeritageRitual.armed=false;try{RitualSeats.mode(false);HeritageRitual.save();}catch(Exception ignored){}
            // abort is called last, after the participants have been told.
            HeritageRitual.abort();
        }
    }
    /**
     * Returns every tracked participant. Entries that fail stay in recovery, and the journal is
     * saved so idleRecovery can retry them.
     */
    static void cleanup(HeritageRitual.Scene s){
        // Only the scene that prepared the void restores players.
        try{if(current!=s)return;
        // Restores with write=true, so each player is teleported wherever they are standing.
        for(int i=0;i<8;i++){Return r=destinations[i];if(r==null)continue;UUID uuid=id(s,i);
            // A failed return stays in the journal for idleRecovery to retry.
            try{if(restore(uuid,r,true))recovery.remove(uuid);}catch(Exception e){System.err.println("[CALRAREL 0.9.8] return deferred: "+e);}
        }
        // The journal is saved before the void is cleared.
        journalSave();clearVoid();}
        catch(Exception e){System.err.println("[CALRAREL 0.9.8] cleanup: "+e);}
        finally{
            // Rifts are always switched off and the scene released, even if the cleanup failed.
            try{for(Object p:PartyUltimate.players())sendRifts(p,"OFF");}catch(Exception ignored){}
            // Releases the scene so that the next phase call runs prepare again.
            current=null;finale=-1;
        }
    }
    /**
     * Forces the journal to reload and old visuals to be cleaned up on the next start.
     */
    static void stop(){loadedFile=null;cleanedLegacy=false;pending.clear();recovery.clear();current=null;}
}
