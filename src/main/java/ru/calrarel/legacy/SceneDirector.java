/*
 * Drives timed cinematic effects for a player through reflection, reaching its collaborators only
 * by class and member names resolved at run time. Small helpers read fields, invoke methods by
 * name and argument count, and forward effect calls to the static methods of GeometryFx. Text
 * markers go both to WorldVfxRelay and to the player's chat. The niks and preview methods are
 * tick-driven timelines: each call reads the current tick or age and emits only the effects
 * scheduled for that exact value, so they must be called once per tick in increasing order.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SceneDirector {
  /**
   * Looks only at fields declared on the runtime class itself, not inherited ones, so a field
   * defined in a superclass throws NoSuchFieldException.
   */
  static Object f(Object owner, String name) throws Exception { Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
  // Tries public methods first, then declared ones; a candidate whose parameters reject the arguments is skipped.
  static Object call(Object owner, String name, Object... args) throws Exception {
    // getMethods covers inherited public methods; boxed arguments such as Double are unboxed by
    // invoke, so primitive parameters still match.
    for (Method candidate : owner.getClass().getMethods()) {
      if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
        // Only argument-type mismatches move on to the next candidate; an exception thrown inside
        // the invoked method propagates as InvocationTargetException.
        try { candidate.setAccessible(true); return candidate.invoke(owner, args); } catch (IllegalArgumentException ignored) {}
      }
    }
    // The second pass reaches private and protected methods, but only those declared on the
    // runtime class itself.
    for (Method candidate : owner.getClass().getDeclaredMethods()) {
      if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
        try { candidate.setAccessible(true); return candidate.invoke(owner, args); } catch (IllegalArgumentException ignored) {}
      }
    }
    throw new NoSuchMethodException(name);
  }
  /**
   * The marker carries END when end is true, otherwise the hero name.
   */
  public static void mark(Object player, String hero, boolean end) { send(player, "[CALRAREL CINEMA] " + (end ? "END" : hero)); }
  public static void markAt(Object player, String hero, Object center) {
    // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; if center
    // lacks x, y or z fields, only the plain hero marker is sent.
    try { send(player, String.format(Locale.ROOT, "[CALRAREL CINEMA] %s %.4f %.4f %.4f", hero, ((Number)f(center,"x")).doubleValue(),((Number)f(center,"y")).doubleValue(),((Number)f(center,"z")).doubleValue())); }
    catch (Exception exception) { mark(player, hero, false); }
  }
  public static void sendVictim(Object player, Object victim) {
    // Here the position comes from accessor methods rather than fields; any failure drops the
    // marker entirely.
    try { Object p=call(victim,"position"); send(player,String.format(Locale.ROOT,"[CALRAREL CINEMA] VICTIM %.4f %.4f %.4f",((Number)call(p,"x")).doubleValue(),((Number)call(p,"y")).doubleValue(),((Number)call(p,"z")).doubleValue())); }
    catch (Exception ignored) {}
  }
  public static void release(Object player) { send(player,"[CALRAREL CINEMA] RELEASE"); }
  static void send(Object player, String text) {
    // The relay runs first, so it still gets the text when building or sending the chat component
    // fails.
    WorldVfxRelay.relay(player, text);
    try { Object component = Class.forName("net.minecraft.network.chat.Component").getMethod("literal", String.class).invoke(null, text); call(player, "sendSystemMessage", component); }
    catch (Exception exception) { System.err.println("[CALRAREL 0.5.7 cinema] " + exception); }
  }
  static void geo(String name, Object... args) throws Exception {
    // The first static method with a matching name and argument count is used; if none matches,
    // the call does nothing and no error is raised.
    for (Method candidate : Class.forName("ru.calrarel.legacy.GeometryFx").getDeclaredMethods()) {
      if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
        candidate.setAccessible(true); candidate.invoke(null, args); return;
      }
    }
  }
  /**
   * Returns whatever add(x, y, z) returns; callers use that result as the shifted position.
   */
  static Object offset(Object v, double x, double y, double z) throws Exception { return call(v, "add", x, y, z); }
  /**
   * Reads a public static field of the nested Hero type by name.
   */
  static Object hero(String name) throws Exception { return Class.forName("ru.calrarel.legacy.core.LegacyCore$Hero").getField(name).get(null); }
  public static boolean preparing(Object server, Object cue) {
    try {
      // The cast requires tick to be an Integer; once it is positive, preparation is over and
      // false is returned.
      if (((Integer)f(cue,"tick")) > 0) return false;
      // While tick is zero or below, the cue is moved to its origin through the server's move
      // method.
      call(server,"move",cue,f(cue,"origin")); return true;
    } catch (Exception exception) { throw new IllegalStateException("Niks preparation", exception); }
  }
  static void sound(Object level, Object position, String event, float volume) {
    try {
      for (Method candidate : Class.forName("ru.calrarel.legacy.CinematicFx").getDeclaredMethods()) {
        // Pitch is fixed at 1.0F; LinkageError is caught as well, so a missing or broken
        // CinematicFx class is ignored.
        if (candidate.getName().equals("sound") && candidate.getParameterCount() == 5) { candidate.setAccessible(true); candidate.invoke(null, level, position, event, volume, 1.0F); return; }
      }
    } catch (Exception ignored) { }
    catch (LinkageError ignored) { }
  }
  /**
   * A uniform scale and speed triple plus the same fixed trailing values as layer, on an effect
   * name built from the element.
   */
  static void stellar(Object user, Object center, String element, double scale, double speed, int lifetime) throws Exception { geo("spawn", user, center, "stellar69_"+element, scale, scale, scale, speed, speed, speed, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, lifetime); }
  /**
   * Flat ring: the vertical scale and speed stay at 0.04 while the horizontal ones follow radius
   * and speed.
   */
  static void stellarRing(Object user, Object center, String element, double radius, double speed, int lifetime) throws Exception { geo("spawn", user, center, "shock69_"+element, radius, 0.04D, radius, speed, 0.04D, speed, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, lifetime); }
  /**
   * General spawn with separate a and b triples, the same fixed trailing values and a lifetime in
   * ticks.
   */
  static void layer(Object user, Object pos, String effect, double ax,double ay,double az,double bx,double by,double bz, int lifetime) throws Exception { geo("spawn", user, pos, effect, ax,ay,az,bx,by,bz, 0.0D,0.0D,1.0D,0.0D,0.0D, lifetime); }
  public static void niks(Object cast) {
    try {
      // Geometry calls are keyed by the player's UUID.
      int tick = (Integer)f(cast,"tick"); Object player=f(cast,"player"); Object center=f(cast,"origin"); Object user=call(player,"getUUID"); Object pos=call(player,"position"); Object hero=hero("NIKS");
      // The geometry scene is begun only when GeometryFx.scenes has no entry for this UUID, so
      // repeat calls at tick -23 and tick 1 do not begin it twice; a failure is logged and the
      // effects still run.
      if (tick == -23 || tick == 1) {
        if (tick == -23) markAt(player,"NIKS",center);
        try { Field scenes = Class.forName("ru.calrarel.legacy.GeometryFx").getDeclaredField("scenes"); scenes.setAccessible(true); if (!((Map<?,?>)scenes.get(null)).containsKey(user)) geo("begin", user, call(player,"createCommandSourceStack")); }
        catch (Exception exception) { System.err.println("[Niks77 geometry] " + exception); }
      }
      // Ticks at or below zero are the wind-up: pulses at -23, -15 and -7, eight ticks apart, then
      // an early return so no later phase runs.
      if (tick <= 0) {
        if (tick == -23 || tick == -15 || tick == -7) {
          layer(user, offset(center,0,0.19D,0), "niks78_sigil", 4.0,0.045D,4.0, 11.0,0.045D,11.0, 12);
          layer(user, offset(center,0,1.3D,0), "niks78_crown", 2.8,2.8,2.8, 5.0,5.0,5.0, 12);
        }
        if (tick == -23 || tick == -15 || tick == -7) geo("ring", user, center, hero, 5.0, 12, 0.15D);
        if (tick == -23 || tick == -15 || tick == -7) stellar(user, offset(center,0,1.0D,0), "niks", 2.0, 4.0, 12);
        // Six points 60 degrees apart at radius 5, turned by tick*0.04; at tick -23 the turn is
        // -0.92 radians.
        if (tick == -23 || tick == -15 || tick == -7) for (int i=0; i<6;i++) { double a=(Math.PI*i)/3.0 + tick*0.04D; geo("slash", user, offset(center,Math.cos(a)*5,0.3D,Math.sin(a)*5), offset(center,0,2.5D,0), hero, 11); }
        return;
      }
      // Beam height is height+5 capped at 42: a height of 20 gives 25, a height of 50 gives 42.
      if (tick == 1) { layer(user, offset(center,0,2.4D,0), "niks78_crown", 3.0,5.0,3.0, 7.0,14.0,7.0, 16); layer(user, offset(center,0,0.18D,0), "niks78_sigil", 7.0,0.045D,7.0, 22.0,0.045D,22.0, 18); stellar(user, offset(center,0,2.0D,0), "niks", 3.0, 11.0, 16); geo("beam", user, center, hero, Math.min(42.0D, ((Number)f(cast,"height")).doubleValue()+5.0D), 1.8D, 21); NiksRework.releaseOnce(player); }
      // Tick 1 also falls through into this beat phase; ticks up to 64 return here.
      if (tick <= 64) {
        // On each music beat, three slashes 120 degrees apart circle the player's current position
        // at radius 4.
        if (NiksMusic.beat(tick)) { layer(user, offset(pos,0,1.6D,0), "niks78_crown", 3.0,3.0,3.0, 6.8,6.8,6.8, 9); stellar(user, offset(pos,0,1.5D,0), "niks", 2.4, 6.5, 10); geo("ring", user, offset(pos,0,0.2D,0), hero, 4.5, 12, tick*0.05D); for (int i=0; i<3;i++) { double a=tick*0.09D + i*2*Math.PI/3.0; Object at=offset(pos,Math.cos(a)*4.0,1.4D,Math.sin(a)*4.0); geo("slash", user, at, offset(pos,0,4.0D,0), hero, 10); } }
        if (tick == 38 || tick == 56) { geo("beam", user, offset(pos,0,2.0D,0), hero, 14, 2.0D, 14); geo("orb", user, offset(pos,0,2.0D,0), hero, 5.0D, 13); }
        return;
      }
      if (tick == 65) { layer(user, offset(pos,0,1.6D,0), "niks78_rift", 2.0,4.0,2.0, 6.0,15.0,6.0, 12); geo("beam", user, center, hero, Math.min(42.0D, ((Number)f(cast,"height")).doubleValue()+5.0D), 2.3D, 12); stellar(user, offset(pos,0,1.0D,0), "niks", 4.0, 8.0, 10); }
      // Fires on ticks 65, 67, 69, 71 and 73, giving five vertical slashes.
      if (tick >= 65 && tick <= 73 && tick % 2 == 1) geo("slash", user, offset(pos,0,1.0D,0), offset(pos,0,7.0D,0), hero, 9);
      // Ticks 74 and 282 share one release burst; fin picks the larger sizes, such as a sigil span
      // of 48 instead of 35.
      if (tick == 74 || tick == 282) { boolean fin = tick == 282; NiksRework.releaseOnce(player); layer(user, offset(center,0,0.2D,0), "niks78_sigil", 8.0,0.05D,8.0, fin?48.0D:35.0D,0.05D,fin?48.0D:35.0D, 22); layer(user, offset(center,0,3.8D,0), "niks78_crown", 4.0,4.0,4.0, fin?25.0D:17.0D,fin?25.0D:17.0D,fin?25.0D:17.0D, 18); for (int i=0; i<6;i++) { double a=Math.PI*i/3.0; layer(user, offset(center,Math.cos(a)*(fin?11:8),2.4D,Math.sin(a)*(fin?11:8)), "niks78_rift", 1.5,3.0,1.5, fin?4.0:3.0,fin?14.0:9.0,fin?4.0:3.0, 17); } stellar(user, offset(center,0,3.0D,0), "niks", fin?9.0:6.0, fin?32.0:23.0, 22); stellarRing(user, offset(center,0,0.26D,0), "niks", 6.0, fin?54.0:42.0, 22); geo("spawn", user, offset(center,0,3.0D,0), "blast67_niks", 5.0,5.0,5.0, fin?27.0D:19.0D,fin?27.0D:19.0D,fin?27.0D:19.0D, 0.0D,0.0D,1.0D,0.0D,0.0D, 22); geo("beam", user, center, hero, fin?32:24, fin?4.0D:3.0D, 22); for (int i=0; i<8;i++) { double a=Math.PI*i/4.0; geo("slash", user, offset(center,Math.cos(a)*3,0.5D,Math.sin(a)*3), offset(center,Math.cos(a)*(fin?18:12),5.0D,Math.sin(a)*(fin?18:12)), hero, 18); } return; }
      if (tick >= 75 && tick <= 278 && NiksMusic.beat(tick)) {
        // strikeIndex maps the beat to a target slot; the strike point starts at the cast origin.
        int phase=NiksMusic.strikeIndex(tick); Object at=center; List<?> targets=(List<?>)f(cast,"targets");
        // A valid slot strikes at that target's mob position; if the lookup fails, the point stays
        // at the origin.
        if (phase >= 0 && phase < targets.size()) { try { Object mob=f(targets.get(phase),"mob"); at=call(mob,"position"); } catch (Exception ignored) {} }
        else if (tick >= 146) { double t=(tick-146)*0.2D; at=offset(center,Math.cos(t)*6,0.5D,Math.sin(t)*6); }
        // From tick 146 each beat draws crossed slashes, and the player is released again at ticks
        // 146, 182, 219 and 255; earlier beats draw a ring and three beams rotating around the
        // origin instead.
        if (tick >= 146) { layer(user, offset(at,0,1.6D,0), "niks78_cut", 2.0,2.0,2.0, 7.0,7.0,7.0, 9); layer(user, offset(at,0,0.14D,0), "niks78_sigil", 2.0,0.04D,2.0, 8.0,0.04D,8.0, 10); stellar(user, offset(at,0,1.5D,0), "niks", 2.5, 7.5, 13); geo("slash", user, offset(at,-4,1.0D,-2), offset(at,4,5.0D,2), hero, 12); geo("slash", user, offset(at,4,1.0D,-2), offset(at,-4,5.0D,2), hero, 12); if (tick == 146 || tick == 182 || tick == 219 || tick == 255) NiksRework.releaseOnce(player); }
        else { geo("ring", user, center, hero, 7.5, 14, tick*0.04D); stellarRing(user, offset(center,0,0.22D,0), "niks", 4.0, 20.0, 14); double base=tick*0.12D; for (int i=0; i<3;i++) { double a=base+i*2*Math.PI/3.0; Object p=offset(center,Math.cos(a)*6,0.2D,Math.sin(a)*6); geo("beam", user, p, hero, 8, 1.1D, 13); } }
      }
      // Closing rift, wide ring and burst around the origin.
      if (tick == 286) { layer(user, offset(center,0,5.0D,0), "niks78_rift", 4.0,7.0,4.0, 12.0,27.0,12.0, 16); stellarRing(user, offset(center,0,0.35D,0), "niks", 12.0, 50.0, 19); geo("burst", user, center, hero, 10, 16); }
    } catch (Exception e) { System.err.println("[CALRAREL Niks77] " + e); }
  }
  /**
   * Sends the END marker; failures are ignored.
   */
  public static void niksEnd(Object cast) { try { mark(f(cast,"player"),"NIKS",true); } catch (Exception ignored) {} }

  // Plays a timed preview around the playback center and ends it once the player dies or changes level.
  public static void preview(Object mod, Object playback) {
    try {
      // Age is the mod clock minus the playback start; both values must be Long.
      long age = ((Long)f(mod, "clock")) - ((Long)call(playback, "start")); Object player = call(playback,"player"); String hero = call(playback,"hero").toString();
      if (age == 1) markAt(player,hero,call(playback,"center"));
      // The release marker at age 80 is sent before the liveness check.
      if (age == 80) release(player);
      // From age 140 on, every call sends END and stops.
      if (age >= 140) { mark(player,hero,true); return; }
      if (age < 1) return;
      // Level is compared by reference, so any other level object ends the preview.
      if (!(Boolean)call(player,"isAlive") || call(player,"level") != call(playback,"level")) { mark(player,hero,true); return; }
      Object c=call(playback,"center"); Object user=call(player,"getUUID"); Object heroObject=call(playback,"hero");
      // Four ring and orb pairs 90 degrees apart, with the radius growing by wave: 4.5 at age 12,
      // 6.0 at 48, 7.5 at 90.
      if (age==12 || age==48 || age==90) { double r=age==12?4.5D:age==48?6.0D:7.5D; for (int i=0; i<4;i++) { double a=Math.PI*i/2.0+age*0.035D; Object p=offset(c,Math.cos(a)*r,0.12D,Math.sin(a)*r); geo("ring",user,p,heroObject,1.8D,24,a); geo("orb",user,offset(p,0,2.0D,0),heroObject,1.7D,21); } }
      // Three slashes start at radius 6 and sweep inward and upward, offset 0.6 radians, to radius
      // 2 at height 5.
      if (age==26 || age==58 || age==96) { for (int i=0; i<3;i++) { double a=i*2*Math.PI/3.0+age*0.045D; Object from=offset(c,Math.cos(a)*6.0D,1.2D,Math.sin(a)*6.0D); Object to=offset(c,Math.cos(a+0.6D)*2.0D,5.0D,Math.sin(a+0.6D)*2.0D); geo("slash",user,from,to,heroObject,19); } }
      // A central beam, then three points at radius 5, each getting an orb above it and a slash
      // toward a point 6 above the center.
      if (age==32 || age==72 || age==100) { geo("beam",user,c,heroObject,11.0D,1.4D,18); for (int i=0; i<3;i++) { double a=i*2*Math.PI/3.0+age*0.06D; Object p=offset(c,Math.cos(a)*5.0D,1.0D,Math.sin(a)*5.0D); geo("orb",user,offset(p,0,3.5D,0),heroObject,2.8D,19); geo("slash",user,p,offset(c,0,6.0D,0),heroObject,17); } }
      // The element name is the hero's text lowercased, so NIKS becomes niks.
      if (age==80 || age==94) { stellar(user,offset(c,0,3.0D,0),hero.toLowerCase(Locale.ROOT),4.0D,15.0D,19); stellarRing(user,offset(c,0,0.3D,0),hero.toLowerCase(Locale.ROOT),5.0D,28.0D,20); geo("beam",user,c,heroObject,18.0D,2.8D,22); geo("burst",user,c,heroObject,9.5D,25); for (int i=0; i<6;i++) { double a=Math.PI*i/3.0; Object p=offset(c,Math.cos(a)*3.0D,1.0D,Math.sin(a)*3.0D); geo("slash",user,p,offset(c,Math.cos(a)*12.0D,4.0D,Math.sin(a)*12.0D),heroObject,20); } }
      // Ages 76 and 86 add a burst and a wide ring at the center.
      if (age==76 || age==86) { geo("burst",user,c,heroObject,6.5D,22); geo("ring",user,c,heroObject,9.5D,27,0.2D); }
    } catch (Exception exception) { System.err.println("[CALRAREL 0.5.8 preview] " + exception); }
  }
}
