/*
 * Rewrites sound commands. command finds each "playsound <id> " sequence and swaps the id for a
 * calrarel_legacy ss92_ sound when nativeSounds maps it. All other text is copied unchanged, and a
 * null input returns null.
 */
package ru.calrarel.legacy;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites playsound commands so that mapped sounds play through the calrarel_legacy ss92_ channels. */
public final class ShootingAudio {
  /**
   * Map.ofEntries fails at class init on a duplicate key. Values are the suffixes after "ss92_",
   * and two sources share grav_burst.
   */
  static final Map<String, String> nativeSounds = Map.ofEntries(
      Map.entry("minecraft:entity.warden.sonic_boom", "grav_burst"), Map.entry("minecraft:entity.warden.emerge", "grav_ascent"),
      Map.entry("minecraft:entity.warden.roar", "grav_rework"), Map.entry("minecraft:entity.warden.heartbeat", "grav_hold"),
      Map.entry("minecraft:entity.warden.dig", "grav_after"), Map.entry("minecraft:entity.ravager.roar", "gungnir_wind"),
      Map.entry("minecraft:entity.ender_dragon.growl", "star_press"), Map.entry("minecraft:entity.blaze.shoot", "stars_fire"),
      Map.entry("minecraft:block.fire.ambient", "stars_hum"), Map.entry("minecraft:block.chain.break", "gungnir_crack"),
      Map.entry("minecraft:entity.wither.spawn", "star_arm"), Map.entry("minecraft:block.bell.use", "stars_land"),
      Map.entry("minecraft:block.bell.resonate", "stars_finale"), Map.entry("calrarel_legacy:vir_discharge", "grav_burst"),
      Map.entry("calrarel_legacy:vir_charge", "grav_charge"), Map.entry("calrarel_legacy:vir_finale", "star_impact"));

  /**
   * The lookbehind skips "playsound" inside a longer word. The id must be followed by a space, and
   * uppercase ids are never matched.
   */
  static final Pattern PLAY = java.util.regex.Pattern.compile("(?<![a-zA-Z])playsound ([a-z0-9_:.]+) ");

  public static String command(String original) {
    if (original == null) return null;
    Matcher matcher = PLAY.matcher(original);
    StringBuilder builder = new StringBuilder();
    while (matcher.find()) {
      // The lookup is exact, so an id written without its namespace, such as block.bell.use, stays
      // unchanged.
      String replacement = nativeSounds.get(matcher.group(1));
      // quoteReplacement is needed because appendReplacement treats '$' and '\' specially.
      if (replacement == null) matcher.appendReplacement(builder, Matcher.quoteReplacement(matcher.group()));
      else matcher.appendReplacement(builder, Matcher.quoteReplacement("playsound calrarel_legacy:ss92_" + replacement + " "));
    }
    // With no match, the builder holds only the tail, so the input comes back unchanged.
    return matcher.appendTail(builder).toString();
  }
}
