/*
 * Each client tick, finds a matching player within 32 blocks, asks NiksModelEvents for that
 * player's active clip, turns the clip and its elapsed time into a post effect name, and writes
 * that identifier into the game renderer's postEffectId and effectActive fields by reflection. The
 * static fields record which renderer was changed, what it held before and what was installed, so
 * restore can put the old effect back only while this class's id is still there. tick calls
 * restore on any failure. chain covers the five skill clips, and tick falls back to NiksCinema
 * stages for the "ultimate" clip.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.UUID;

/** Applies a screen post effect while a nearby Niks player plays a skill or ultimate clip. */
public final class NiksSkillScreen {
  /**
   * These are set by tick when it installs an effect and cleared by restore. A non-null owned
   * means an effect from this class was installed.
   */
  static Object renderer, previous, owned;
  static Field id, enabled;
  static boolean oldEnabled, warned;
  /**
   * Holds the last level object seen. tick compares it by identity to notice a world change.
   */
  static Object world;

  /** Maps a clip and its progress to a post effect path, or null when none applies. */
  static String chain(String clip, float age, float span, String quality) {
    // Returns null when quality is "off" or when age falls outside [0, span), so no effect shows
    // before the clip starts or after it ends.
    if ("off".equals(quality) || age < 0.0F || age >= span) return null;
    // Any other clip, including "ultimate", maps to -1 and yields null, which leaves it to tick's
    // fallback.
    int skill = switch (clip) { case "step" -> 0; case "leap" -> 1; case "land" -> 2;
      case "roar" -> 3; case "pillars" -> 4; default -> -1; };
    if (skill < 0) return null;
    float progress = age / span;
    // The stage comes from the fraction of the clip played. For example, age 1.0 of span 2.0 gives
    // progress 0.5, which is stage 1.
    int stage = progress < 0.18F ? 0 : progress < 0.64F ? 1 : progress < 0.86F ? 2 : 3;
    // "pillars" stages on absolute seconds rather than the fraction, so its span does not shift
    // the stage boundaries.
    if (skill == 4) stage = age < 0.35F ? 0 : age < 1.50F ? 1 : age < 1.95F ? 2 : 3;
    // For example, "leap" in stage 1 gives "niks044_skill_1_1".
    return "niks044_skill_" + skill + "_" + stage;
  }
  /**
   * The reflective getter result must be a Number. Any other result throws out to tick's catch.
   */
  static double coord(Object player, String method) throws Exception {
    return ((Number) WorldVfx.call(player, method)).doubleValue();
  }

  static void restore() {
    // The finally clears every ownership field even when the check or the write fails, so a second
    // restore does nothing until tick installs again.
    try {
      // Puts the old effect back only if the renderer still holds the id set here; an effect that
      // something else installed since is left alone.
      if (renderer != null && id != null && Objects.equals(id.get(renderer), owned)) {
        id.set(renderer, previous); enabled.setBoolean(renderer, oldEnabled);
      }
    } catch (Exception e) { warn(e); }
    finally { owned = previous = renderer = enabled = id = null; }
  }

  static void warn(Throwable e) {
    // Logs only the first failure, so a fault that repeats every tick does not flood stderr.
    if (!warned) { warned = true; System.err.println("[CALRAREL Niks044 screen] " + e); }
  }

  static void tick(Object client) {
    // Any Throwable, reflective errors included, makes tick restore the renderer and log once
    // through warn.
    try {
      Object mc = PartyMenu.field(client, "mc");
      if (mc == null) return;
      Object player = PartyMenu.field(mc, "player"), level = PartyMenu.field(mc, "level");
      // A world change only records the new world, so nothing is applied on that tick.
      if (level != world) { world = level; return; }
      if (player == null || level == null) return;
      String quality = QualitySettings.internal();
      // Skipped while a hero effect is running or the party menu is active, so those keep control
      // of the screen.
      if ("off".equals(quality) || !WorldVfx.hero.isEmpty() || Boolean.TRUE.equals(
          PartyMenu.field(client, "active"))) return;
      Object actor = null; NiksModelEvents.Event event = null;
      // When "players" does not return an Iterable, the loop is skipped, actor stays null, and the
      // tick ends.
      if (WorldVfx.call(level, "players") instanceof Iterable<?> players) for (Object candidate : players) {
        // 1024 is 32 squared, so only a candidate within 32 blocks of the local player counts. The
        // name check ignores case.
        if (!"ExamplePlayer".equalsIgnoreCase(String.valueOf(WorldVfx.call(
            WorldVfx.call(candidate, "getName"), "getString"))) ||
            (Math.pow(coord(candidate, "getX") - coord(player, "getX"), 2) +
             Math.pow(coord(candidate, "getY") - coord(player, "getY"), 2) +
             Math.pow(coord(candidate, "getZ") - coord(player, "getZ"), 2)) > 1024.0) continue;
        // The loop stops at the first matching candidate, even if its UUID lookup fails.
        if (WorldVfx.call(candidate, "getUUID") instanceof UUID u) {
          event = NiksModelEvents.active(u); actor = candidate; } break;
      }
      // This also ends the tick when the matching player has no active event.
      if (actor == null || event == null) return;
      // Elapsed seconds since the event started, on the same nanoTime clock as event.start().
      float age = (System.nanoTime() - event.start()) / 1_000_000_000.0F;
      String shader = chain(event.clip(), age, event.seconds(), quality);
      // An "ultimate" clip uses cinema stages only while its age is under event.seconds().
      if (shader == null && "ultimate".equals(event.clip()) && age < event.seconds()) {
        // Converts seconds to 20-per-second ticks, e.g. 1.5 s is tick 30.
        int stage = NiksCinema.stage((int) (age * 20.0F), 0, -1);
        // "low" and "ultra" keep their names, and any other quality value selects the "high"
        // chain.
        shader = "niks029_screen_" + ("low".equals(quality) ? "low" : "ultra".equals(quality) ? "ultra" : "high") + "_" + stage;
      }
      if (shader == null) return;
      renderer = PartyMenu.field(mc, "gameRenderer");
      id = WorldVfx.field(renderer, "postEffectId"); enabled = WorldVfx.field(renderer, "effectActive");
      // The renderer's current id and flag are read again on every applied tick before the new id
      // is written. restore later puts back whatever was captured here.
      previous = id.get(renderer); oldEnabled = enabled.getBoolean(renderer);
      // The effect is identified as Identifier.fromNamespaceAndPath("calrarel_legacy", shader).
      owned = PartyMenu.stat("net.minecraft.resources.Identifier", "fromNamespaceAndPath", "calrarel_legacy", shader);
      id.set(renderer, owned); enabled.setBoolean(renderer, true);
    } catch (Throwable e) { restore(); warn(e); }
  }
}
