/*
 * Runs a timed area ultimate for each player. start() checks the command's player and registers a
 * Cast. tick() advances a shared tick counter and steps each surviving cast through frame(), and
 * end() tears a cast down and rearms its cooldown. frame() follows a fixed script on the cast's
 * own tick count: three volleys of falling swords that hit mobs marked at warning time, then one
 * larger finale sword that hits every nearby mob, until END. Visuals are item displays summoned by
 * command and tracked in the cast's fx list, with falling swords also in falls, until frame() or
 * end() kills them.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AzrailUltimate {
  /**
   * Keyed by player UUID. cooldown holds the absolute tick at which the cooldown ends, compared against
   * time.
   */
  static final Map<UUID, IvanUltimate.Cast> casts = new HashMap<>();
  static final Map<UUID, Long> cooldown = new HashMap<>();
  /**
   * Global tick counter, advanced once per tick() call; cooldown deadlines are measured against
   * it.
   */
  static long time;

  /**
   * anchor is the sword's rest position and height the raised offset it falls from; start is the
   * tick the drop begins and impact the tick of the hit.
   */
  record Fall(String tag, Object anchor, double length, int start, int impact, double height) {}
  /**
   * Identity-keyed, so entries follow the exact Cast instance; end() drops a cast's list.
   */
  static final Map<IvanUltimate.Cast, List<Fall>> falls = new IdentityHashMap<>();

  /**
   * END is the cast tick at which tick() ends a cast, and MAX_TARGETS caps each targets() result.
   */
  static final int END = 165, MAX_TARGETS = 12;
  static final double RADIUS = 22.0;
  static final double DUSK_LENGTH = 1.0;
  static final double DUSK_TIP = 0.5;

  public static int start(Object module, Object ctx) {
    Object p = null;
    try {
      Object src = IvanUltimate.call(ctx, "getSource");
      p = IvanUltimate.call(src, "getPlayerOrException");
      UUID id = (UUID) IvanUltimate.call(p, "getUUID");
      if (!IvanUltimate.live(p) || Boolean.TRUE.equals(IvanUltimate.call(p, "isSpectator")))
        return 0;
      // A cast is refused while the player has any other ability entry, here or in module's active
      // and previews maps.
      if (casts.containsKey(id) || IvanUltimate.active.containsKey(id)
          || ((Map<?, ?>) IvanUltimate.field(module, "active")).containsKey(id)
          || ((Map<?, ?>) IvanUltimate.field(module, "previews")).containsKey(id)) {
        IvanUltimate.msg(p, "§cСначала завершите активную способность.");
        return 0;
      }
      // A player with no entry gets a default of 0, so rem is never positive and the cast goes
      // ahead.
      long rem = cooldown.getOrDefault(id, 0L) - time;
      if (rem > 0) {
        // Rounds the remaining ticks up to whole seconds at 20 ticks each: rem 21 gives (21 + 19)
        // / 20 = 2.
        IvanUltimate.msg(p, "§cНизвержение небес: " + ((rem + 19) / 20) + " с до восстановления.");
        return 0;
      }
      // At most two casts run server-wide; a third is refused with no message.
      if (casts.size() >= 2) return 0;
      IvanUltimate.Cast c = new IvanUltimate.Cast(p, src, IvanUltimate.call(src, "getServer"));
      // Dashes are stripped so the tag stays one token inside entity selectors; every display from
      // duskDisplay carries it, which lets end() kill them together.
      c.tag = "azrail70_" + id.toString().replace("-", "");
      casts.put(id, c);
      // The 60-tick cooldown is set here and set again in end(), so the wait that counts runs from
      // when the cast finishes.
      cooldown.put(id, time + 60);
      SceneDirector.markAt(p, "AZRAIL", c.center);
      IvanUltimate.msg(p, "§4§lАЗРАИЛ §8• §cНизвержение небес");
      return 1;
    } catch (Exception e) {
      System.err.println("[Azrail70 start] " + e);
      return 0;
    }
  }

  public static void tick(Object server) {
    time++;
    Iterator<IvanUltimate.Cast> it = casts.values().iterator();
    while (it.hasNext()) {
      IvanUltimate.Cast c = it.next();
      try {
        // A cast survives only while its player is alive, in the level the cast began in, and
        // still the same object the server's player list returns for its UUID.
        Object again = IvanUltimate.live(c.p)
            && IvanUltimate.call(c.p, "level") == c.level
            && IvanUltimate.call(IvanUltimate.call(server, "getPlayerList"), "getPlayer", c.id) == c.p
            ? c.p : null;
        // Removal goes through the iterator so the map is not changed mid-iteration; an exception
        // also ends and removes the cast, so one failing cast does not stall the others.
        if (again == null || c.t >= END) { end(c); it.remove(); }
        else frame(c);
      } catch (Exception | LinkageError e) { System.err.println("[Azrail70 tick] " + e); end(c); it.remove(); }
    }
  }

  public static void cancel(Object ctx) {
    try {
      Object p = IvanUltimate.call(IvanUltimate.call(ctx, "getSource"), "getPlayerOrException");
      // Only the calling player's own cast is cancelled; a source without a player throws and the
      // exception is ignored.
      IvanUltimate.Cast c = casts.remove((UUID) IvanUltimate.call(p, "getUUID"));
      if (c != null) end(c);
    } catch (Exception ignored) {}
  }

  /**
   * The end() calls write cooldowns, which cooldown.clear() then wipes along with the tick counter.
   */
  public static void stop() { for (IvanUltimate.Cast c : casts.values()) end(c); casts.clear(); cooldown.clear(); time = 0; }

  static void end(IvanUltimate.Cast c) {
    // Rearming here makes the cooldown count from the end of any cast, whether it finished
    // normally or was aborted.
    cooldown.put(c.id, time + 60);
    falls.remove(c);
    // The execute-if guard skips the kill when nothing carries the tag; a failure is only logged,
    // so the scene marker below is still cleared.
    try { IvanUltimate.cmd(c, "execute if entity @e[type=minecraft:item_display,tag=" + c.tag + "] run kill @e[type=minecraft:item_display,tag=" + c.tag + "]"); }
    catch (Exception e) { System.err.println("[Azrail70 cleanup] " + e); }
    SceneDirector.mark(c.p, "AZRAIL", true);
  }

  static void fx(IvanUltimate.Cast c, String model, Object pos, double scale, double endScale,
      boolean floor, int ttl) throws Exception {
    IvanUltimate.display(c, model, pos, scale, scale, scale, endScale, endScale, endScale, floor, ttl);
  }

  static void ring(IvanUltimate.Cast c, Object pos, double scale, double endScale, int ttl) throws Exception {
    // Only x and y scale while z stays 1, so the wave grows as a flat disc from scale to endScale.
    IvanUltimate.display(c, "azrail70_wave", pos, scale, scale, 1.0, endScale, endScale, 1.0, true, ttl);
  }

  static void beam(IvanUltimate.Cast c, Object pos, double diameter, double height, int ttl) throws Exception {
    // Height stays fixed while the diameter widens by 30 percent over ttl.
    IvanUltimate.display(c, "beam_azrail", pos, diameter, height, 1.0, diameter * 1.3, height, 1.0, false, ttl);
  }

  static List<Object> targets(IvanUltimate.Cast c) throws Exception {
    List<Object> out = new ArrayList<>();
    for (Object m : IvanUltimate.entities(c, "net.minecraft.world.entity.Mob")) {
      if (!IvanUltimate.live(m) || !HostileTargets.eligible(m, c.p)) continue;
      Object at = IvanUltimate.call(m, "position");
      double dx = IvanUltimate.n(at, "x") - IvanUltimate.n(c.center, "x");
      double dy = IvanUltimate.n(at, "y") - IvanUltimate.n(c.center, "y");
      double dz = IvanUltimate.n(at, "z") - IvanUltimate.n(c.center, "z");
      // The range test is a full 3D sphere compared squared, so a mob 22 blocks straight up still
      // counts.
      if (dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS) out.add(m);
    }
    // Sorting uses horizontal distance only, so the cap keeps the mobs nearest on the ground
    // plane; a mob whose position read fails gets 9999 and sorts last.
    out.sort(Comparator.comparingDouble(m -> {
      try {
        Object at = IvanUltimate.call(m, "position");
        return Math.hypot(IvanUltimate.n(at, "x") - IvanUltimate.n(c.center, "x"),
            IvanUltimate.n(at, "z") - IvanUltimate.n(c.center, "z"));
      } catch (Exception e) { return 9999.0; }
    }));
    // Returns a view of the sorted list holding at most 12 mobs.
    return out.subList(0, Math.min(MAX_TARGETS, out.size()));
  }

  static void audio(IvanUltimate.Cast c, String id, float volume, float pitch) throws Exception {
    IvanUltimate.sound(c, id, volume, pitch);
  }

  static String swordTransform(double length, double yOffset) {
    // scale is the target length in model lengths; the quaternion [0,0,1,0] turns the model a half
    // turn about the Z axis.
    double scale = length / DUSK_LENGTH;
    return IvanUltimate.fmt(
        "{translation:[0f,%.5ff,0f],left_rotation:[0f,0f,1f,0f],scale:[%.5ff,%.5ff,%.5ff],right_rotation:[0f,0f,0f,1f]}",
        yOffset, scale, scale, scale);
  }

  static String duskDisplay(IvanUltimate.Cast c, Object position, double length, int ttl) throws Exception {
    return duskDisplay(c, position, length, ttl, 0.0);
  }

  static String duskDisplay(IvanUltimate.Cast c, Object position, double length, int ttl,
      double yOffset) throws Exception {
    // seq gives each display its own tag beside the cast tag, so frame() and fallFrame() can
    // address one display.
    String tag = c.tag + "_" + c.seq++;
    String tf = swordTransform(length, yOffset);
    IvanUltimate.cmd(c, IvanUltimate.fmt(
        "summon minecraft:item_display %s {Tags:[\"%s\",\"%s\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:azrail70_sword\"}},item_display:\"none\",billboard:\"fixed\",Rotation:[0f,0f],brightness:{sky:15,block:15},view_range:4f,width:64f,height:64f,shadow_radius:0f,interpolation_duration:1,transformation:%s}",
        IvanUltimate.pos(position), c.tag, tag, tf));
    // The null transform means frame() only kills this display at c.t + ttl and never re-merges
    // it.
    c.fx.add(new IvanUltimate.Fx(tag, c.t + ttl, c.t, null, 0));
    return tag;
  }

  static void sword(IvanUltimate.Cast c, Object pos, double length, int warning) throws Exception {
    double restY = length * 0.5 + 0.02;
    // Swords longer than 10 drop from higher and take longer: the finale's 20-long sword falls 24
    // over 9 ticks, a 6.5-long volley sword 18 over 7.
    double dropY = length > 10.0 ? 24.0 : 18.0;
    int fallTime = length > 10.0 ? 9 : 7;
    Object rest = IvanUltimate.call(pos, "add", 0.0, restY, 0.0);
    // The display lives 9 ticks past impact, so the landed sword stays visible briefly after the
    // strike.
    String tag = duskDisplay(c, rest, length, warning + 9, dropY);
    // With warning 12 at tick 42: start = 42 + 12 - 7 = 47 and impact = 54, matching the launch
    // sound at 47 and the strike at 54 in frame().
    falls.computeIfAbsent(c, x -> new ArrayList<>()).add(new Fall(
        tag, rest, length, c.t + warning - fallTime, c.t + warning, dropY));
  }

  static void fallFrame(IvanUltimate.Cast c, int t) throws Exception {
    List<Fall> swords = falls.get(c);
    if (swords == null) return;
    Iterator<Fall> it = swords.iterator();
    while (it.hasNext()) {
      Fall f = it.next();
      if (t < f.start()) continue;
      // Sword drops from its raised offset with an accelerating curve until impact.
      double span = f.impact() - f.start();
      // The +1 moves the sword on its first falling tick: with span 7, t = start gives 1/7, and
      // progress reaches 1 at start + 6, one tick before impact.
      double progress = Math.min(1.0, (t - f.start() + 1.0) / span);
      // 1 - p² starts slow and speeds up: an 18-block drop sits at 13.5 when p = 0.5 and at 0 when
      // p = 1.
      double y = f.height() * (1.0 - progress * progress);
      String selector = "@e[type=minecraft:item_display,tag=" + f.tag() + ",limit=1]";
      IvanUltimate.cmd(c, "data merge entity " + selector
          + " {start_interpolation:0,interpolation_duration:1,transformation:"
          + swordTransform(f.length(), y) + "}");
      // Sparks appear on odd ticks once the sword has passed 22 percent of its drop, placed
      // partway up its length.
      if (t % 2 == 1 && progress > 0.22) {
        Object spark = IvanUltimate.call(f.anchor(), "add", 0.0, y + f.length() * 0.45, 0.0);
        IvanUltimate.particle(c, "electric_spark", spark, 0.22, 0.55, 0.22, 5);
        IvanUltimate.particle(c, "flame", spark, 0.22, 0.45, 0.22, 4);
      }
      // A landed sword leaves the list; its display stays until its fx entry expires.
      if (progress >= 1.0) it.remove();
    }
  }

  static void warning(IvanUltimate.Cast c, boolean finale) throws Exception {
    if (finale) {
      ring(c, IvanUltimate.at(c, 0, 0.18, 0), 12.0, 52.0, 19);
      fx(c, "azrail70_mark", IvanUltimate.at(c, 0, 0.23, 0), 10.0, 25.0, true, 19);
      sword(c, IvanUltimate.at(c, 0, 0, 0), 20.0, 14);
      return;
    }
    // Only mobs marked here are hit by the next volley strike, and only if targets() still returns
    // them then.
    c.stacks.clear();
    for (Object m : targets(c)) {
      c.stacks.put((UUID) IvanUltimate.call(m, "getUUID"), 1);
      Object at = IvanUltimate.call(m, "position");
      fx(c, "azrail70_mark", IvanUltimate.call(at, "add", 0.0, 0.13, 0.0), 2.0, 4.0, true, 15);
      sword(c, at, 6.5, 12);
    }
  }

  static void strike(IvanUltimate.Cast c, boolean finale) throws Exception {
    SceneDirector.release(c.p);
    audio(c, finale ? "finale" : "impact", finale ? 3.5f : 2.2f, finale ? 0.80f : 1.15f);
    for (Object m : targets(c)) {
      // The finale hits every current target; a volley strike skips mobs not marked at the last
      // warning.
      if (!finale && !c.stacks.containsKey((UUID) IvanUltimate.call(m, "getUUID"))) continue;
      Object at = IvanUltimate.call(m, "position");
      IvanUltimate.damage(c, m, finale ? 46f : 12f);
      fx(c, "stellar69_azrail", IvanUltimate.call(at, "add", 0.0, 1.0, 0.0), 2.1, finale ? 6.0 : 3.5, false, 15);
      if (!finale) IvanUltimate.effect(c, m, "slowness", 2, 1);
    }
    ring(c, IvanUltimate.at(c, 0, 0.25, 0), finale ? 8.0 : 4.0,
        finale ? 58.0 : 30.0, 22);
    fx(c, "stellar69_azrail", IvanUltimate.at(c, 0, finale ? 4.0 : 2.0, 0), finale ? 6.0 : 2.0,
        finale ? 24.0 : 8.0, false, 22);
    if (finale) {
      beam(c, IvanUltimate.at(c, 0, 15.0, 0), 5.0, 30.0, 28);
      for (int i = 0; i < 8; i++) {
        double a = i * Math.PI / 4.0;
        fx(c, "stellar69_azrail", IvanUltimate.at(c, Math.cos(a) * 13.0, 2.0, Math.sin(a) * 13.0),
            1.0, 5.0, false, 18);
      }
      IvanUltimate.particle(c, "flash", IvanUltimate.at(c, 0, 3, 0), 0, 0, 0, 1);
    }
  }

  static void frame(IvanUltimate.Cast c) throws Exception {
    HeroFx.cast(c, "AZRAIL");
    // The count is bumped first, so the script below sees 1 on the first frame; existing falls
    // move before this frame adds any new sword.
    int t = ++c.t;
    fallFrame(c, t);

    Iterator<IvanUltimate.Fx> effectIterator = c.fx.iterator();
    while (effectIterator.hasNext()) {
      IvanUltimate.Fx effect = effectIterator.next();
      String selector = "@e[type=minecraft:item_display,tag=" + effect.tag() + ",limit=1]";
      // Expired displays are killed and dropped; otherwise, one tick after summoning, a display
      // with a target transform is merged so it interpolates over duration ticks.
      if (t >= effect.until()) {
        IvanUltimate.cmd(c, "execute if entity " + selector + " run kill " + selector);
        effectIterator.remove();
      } else if (t == effect.born() + 1 && effect.transform() != null) {
        IvanUltimate.cmd(c, "data merge entity " + selector
            + " {start_interpolation:0,interpolation_duration:" + effect.duration()
            + ",transformation:" + effect.transform() + "}");
      }
    }

    if (t == 1) {
      audio(c, "charge", 2.6f, 0.70f);
      IvanUltimate.banner(c, "НИЗВЕРЖЕНИЕ НЕБЕС • Пробуждение");
      fx(c, "azrail70_mark", IvanUltimate.at(c, 0, 0.12, 0), 4.0, 18.0, true, 40);
      fx(c, "azrail70_wings", IvanUltimate.at(c, 0, 3.5, 0), 2.5, 12.0, false, 45);
    }
    if (t == 22) {
      audio(c, "launch", 2.4f, 0.75f);
      fx(c, "stellar69_azrail", IvanUltimate.at(c, 0, 5.0, 0), 3.0, 10.0, false, 20);
      beam(c, IvanUltimate.at(c, 0, 9.0, 0), 2.0, 18.0, 24);
    }
    if (t == 32) {
      IvanUltimate.banner(c, "НЕБЕСНЫЕ КЛИНКИ • Три удара");
      for (int i = 0; i < 6; i++) {
        double a = i * Math.PI / 3.0;
        duskDisplay(c, IvanUltimate.at(c, Math.cos(a) * 8.0, 15.0, Math.sin(a) * 8.0), 5.0, 48);
      }
    }

    // Each warning drops swords that land for the strike 12 ticks later (54, 74, 94), and the
    // launch sounds at 47, 67 and 87 mark each drop start.
    if (t == 42 || t == 62 || t == 82) { warning(c, false); audio(c, "slash", 1.7f, 0.90f); }
    if (t == 47 || t == 67 || t == 87 || t == 110) audio(c, "launch", 2.1f, 1.35f);
    if (t == 54 || t == 74 || t == 94) strike(c, false);

    // The finale sword, warned 14 ticks ahead, starts its drop at 110 with the launch sound there
    // and lands for the finale strike at 119.
    if (t == 105) {
      IvanUltimate.banner(c, "ПАДЕНИЕ НЕБЕС • Последний клинок");
      audio(c, "charge", 3.0f, 0.60f);
      warning(c, true);
      fx(c, "stellar69_azrail", IvanUltimate.at(c, 0, 14.0, 0), 4.0, 11.0, false, 18);
    }
    if (t == 119) {
      strike(c, true);
      IvanUltimate.banner(c, "НЕБЕСА НИЗВЕРГНУТЫ");
    }
    // Two aftershock rings after the finale grow from 6 to 49 and to 38.
    if (t == 126 || t == 138)
      ring(c, IvanUltimate.at(c, 0, 0.29, 0), 6.0, t == 126 ? 49.0 : 38.0, 20);
  }
}
