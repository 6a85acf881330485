/*
 * Builds vanilla particle and playsound command strings for hero effects and runs them through the
 * server's command dispatcher, reaching every game object by reflection through SceneDirector.call
 * and SceneDirector.f. Summon commands pass through augment or augmentVir, which add a dust burst
 * at the summon position. three and cast feed a per-tick counter into frame, which plays a hero's
 * sounds and bursts on fixed beat frames, while cleanOld, portal and ernest are one-off hooks that
 * start from a player or a scene. The public entry points catch every Throwable, so a failed
 * effect never reaches the caller. frame and ernest run their RequiemVfx call before that guard.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

public final class HeroFx {
  /**
   * p needs at least three entries, read as x, y and z; three decimals keep fractional block
   * positions.
   */
  static String pos(double[] p) {
    // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, because the
    // command parser reads coordinates with '.'.
    return String.format(Locale.ROOT, "%.3f %.3f %.3f", p[0], p[1], p[2]);
  }

  /**
   * Dust colour as RGB channels in 0..1; heroes not listed, MIRA included, share the default.
   */
  static String color(String hero) {
    // The result is spliced verbatim into the dust color field, so each case must stay a bracketed
    // list of three numbers.
    return switch (hero) {
      case "NIKS" -> "[1.0,0.017,0.035]";
      case "AZRAIL" -> "[1.0,0.12,0.22]";
      case "ERNEST" -> "[1.0,0.71,0.18]";
      case "IVAN" -> "[0.30,0.92,0.15]";
      case "VIR", "URIEL", "BARD" -> "[0.66,0.14,0.92]";
      default -> "[0.12,0.85,0.50]";
    };
  }

  /**
   * Spread is s on x and z but s*0.48 on y, so s=1.05 gives "1.050 0.504 1.050"; force mode shows
   * it to every player within 64 blocks.
   */
  static String dust(String hero, String at, double s, int n) {
    // at is inserted as given, and every caller here passes "~ ~ ~" under an execute positioned
    // prefix; 0.025 fills the speed slot of the particle command and n the count.
    return String.format(
        Locale.ROOT,
        "particle minecraft:dust{color:%s,scale:1.1} %s %.3f %.3f %.3f 0.025 %d force @a[distance=..64]",
        color(hero),
        at,
        s,
        s * 0.48,
        s,
        n);
  }

  /**
   * The command is sent through getCommands().performPrefixedCommand, with the source first passed
   * through QuietCommands.source. The dispatcher's result is dropped, so a rejected command looks
   * the same as one that ran.
   */
  static void exec(Object server, Object source, String command) throws Exception {
    Object commands = SceneDirector.call(server, "getCommands");
    SceneDirector.call(
        commands, "performPrefixedCommand", QuietCommands.source(source), command);
  }

  static void sound(
      Object server,
      Object source,
      String pos,
      String id,
      double volume,
      double pitch)
      throws Exception {
    // execute positioned moves the origin to pos, so ~ ~ ~ in playsound means that point. master
    // is the sound category, and the trailing 0.0 is the minimum volume for listeners outside the
    // sound's range. For example, volume 0.85 and pitch 0.8 print as "0.85 0.80".
    exec(
        server,
        source,
        String.format(
            Locale.ROOT,
            "execute positioned %s run playsound minecraft:%s master "
                + "@a[distance=..64] ~ ~ ~ %.2f %.2f 0.0",
            pos,
            id,
            volume,
            pitch));
  }

  static void particle(
      Object server,
      Object source,
      String pos,
      String hero,
      double size,
      int count)
      throws Exception {
    // Uses the same positioning as sound, so the dust is centred on pos and is seen within 64
    // blocks of it.
    exec(
        server,
        source,
        "execute positioned " + pos + " run " + dust(hero, "~ ~ ~", size, count));
  }

  /**
   * The first token found in the name wins, so the array order settles names that hold two tokens;
   * names with no token fall back to VIR.
   */
  static String modelHero(String model) {
    // For example, "vir80_core" yields VIR and "ivan67_heal" yields IVAN, while a "stellar69_"
    // model falls through to VIR unless a token appears later in its name.
    for (String token : new String[] {
      "niks", "vir", "ernest", "uriel", "azrail", "ivan", "bard", "mira"
    }) {
      if (model.contains(token)) return token.toUpperCase(Locale.ROOT);
    }
    return "VIR";
  }

  public static boolean isCore(String model) {
    // Either prefix, or one of four exact names, counts as a core. "ivan67_core" is a core, but
    // "ivan67_heal" is not and is caught by augment's separate floor check.
    return model.startsWith("core_")
        || model.startsWith("stellar69_")
        || Set.of(
                "ivan67_core", "ivan67_spark", "niks78_crown", "vir80_core")
            .contains(model);
  }

  /**
   * Only the two ivan67 floor models get the _floor90 variant, and only when first is true.
   */
  public static String mark(String model, boolean first) {
    return model.equals("ivan67_infected") || model.equals("ivan67_heal")
            ? first ? model + "_floor90" : model
            : model;
  }

  /**
   * Adds a hero-coloured dust burst where a core or ivan67 floor model display is summoned; every
   * failure is swallowed so the summon itself goes on.
   */
  public static void augment(Object fx, String command) {
    try {
      // The trailing space in the prefix rejects any entity id that merely begins with
      // item_display.
      if (!command.startsWith("summon minecraft:item_display ")) return;
      int start = command.indexOf("calrarel_legacy:");
      if (start < 0) return;
      // 16 is the length of "calrarel_legacy:", so start points at the model name, which ends at the
      // next double quote.
      start += 16;
      int end = command.indexOf('"', start);
      if (end < 0) return;
      String model = command.substring(start, end);
      if (!isCore(model)
          && !Set.of("ivan67_infected", "ivan67_heal").contains(model))
        return;
      // Limit 6 keeps the NBT whole in the last slot: summon, type, x, y, z, rest; fewer parts
      // means there is no NBT, so nothing is added.
      String[] parts = command.split(" +", 6);
      if (parts.length < 6) return;
      // Coordinates are copied as written, so a relative summon such as "~ ~1 ~" stays relative to
      // the executing source.
      String pos = parts[2] + " " + parts[3] + " " + parts[4];
      String hero = modelHero(model);
      // The two ivan67 floor models get a small burst (spread 0.45, 12 particles) and cores get a
      // large one (1.05, 24). Both go through dust's vertical scaling of 0.48.
      String cmd =
          "execute positioned " + pos + " run "
              + dust(
                  hero,
                  "~ ~ ~",
                  model.startsWith("ivan67_") ? 0.45 : 1.05,
                  model.startsWith("ivan67_") ? 12 : 24);
      // fx is a nested-class instance, so the text before '$' names its outer class, whose static
      // cmd(fx, String) runs the particle. For a GeometryFx scene that cmd calls back into this
      // method, but the command starts with "execute", so the first check returns and there is no
      // loop.
      Method cmdMethod = Class.forName(fx.getClass().getName().split("\\$")[0])
          .getDeclaredMethod("cmd", fx.getClass(), String.class);
      // setAccessible lets a non-public cmd be called. null is passed as the receiver because cmd
      // is static.
      cmdMethod.setAccessible(true);
      cmdMethod.invoke(null, fx, cmd);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Runs the shared ultimate effect, then adds sound and dust on this hero's beat frames; local is
   * 1-based, and frame 1 plays the opening sound.
   */
  public static void frame(Object fx, String hero, int local) {
    RequiemVfx.ultimate(fx, hero, local);
    try {
      Object center = SceneDirector.f(fx, "center");
      Object server = SceneDirector.f(fx, "server");
      Object source = SceneDirector.f(fx, "source");
      String pos = IvanUltimate.pos(center);
      // Beats must be distinct; the last entry is the final beat, with the bigger burst (7.0, 100
      // particles) and a louder sound. Heroes without an entry get only the opening sound.
      int[] beats =
          switch (hero) {
            case "IVAN" -> new int[] {40, 80, 120, 160, 200, 220};
            case "BARD" -> new int[] {48, 68, 88, 104};
            case "URIEL" -> new int[] {180, 198, 216, 224};
            case "AZRAIL" -> new int[] {54, 74, 94, 119};
            case "MIRA" -> new int[] {40, 60, 80, 100, 104};
            default -> new int[] {};
          };
      // The opening sound plays for every hero, including those with no beats, at volume 0.85 and
      // pitch 0.8.
      if (local == 1) {
        String first = switch (hero) {
          case "IVAN" -> "block.brewing_stand.brew";
          case "BARD" -> "block.amethyst_block.chime";
          case "URIEL" -> "entity.warden.heartbeat";
          case "AZRAIL" -> "entity.blaze.shoot";
          case "MIRA" -> "block.enchantment_table.use";
          default -> "entity.warden.heartbeat";
        };
        sound(server, source, pos, first, 0.85, 0.8);
      }
      // Example: IVAN at local 220 hits its last beat and gets spread 7.0, 100 particles and
      // warden.sonic_boom at 1.5 and 0.75. At local 40 it gets 3.0, 45 particles and
      // respawn_anchor.charge at 0.8 and 1.1.
      for (int b : beats) {
        if (local != b) continue;
        boolean finalBeat = b == beats[beats.length - 1];
        particle(server, source, pos, hero, finalBeat ? 7.0 : 3.0, finalBeat ? 100 : 45);
        // URIEL has no case here, so its beats use the default sounds.
        String soundId = switch (hero) {
          case "IVAN" -> finalBeat
              ? "entity.warden.sonic_boom"
              : "block.respawn_anchor.charge";
          case "BARD" -> finalBeat
              ? "block.amethyst_block.resonate"
              : "block.amethyst_block.chime";
          case "AZRAIL" -> finalBeat
              ? "entity.generic.explode"
              : "entity.player.attack.sweep";
          case "MIRA" -> finalBeat
              ? "entity.evoker.prepare_summon"
              : "block.amethyst_block.hit";
          default -> finalBeat
              ? "entity.blaze.shoot"
              : "entity.warden.roar";
        };
        sound(
            server,
            source,
            pos,
            soundId,
            finalBeat ? 1.5 : 0.8,
            finalBeat ? 0.75 : 1.1);
        // A frame can match at most one beat.
        return;
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Reads fx, hero and t from the director by field name. A missing field or a wrong type is
   * swallowed, and the frame is skipped.
   */
  public static void three(Object director) {
    try {
      Object fx = SceneDirector.f(director, "fx");
      // Upper-cased because frame's switches compare upper-case names; cast passes hero through
      // unchanged.
      String hero = ((String) SceneDirector.f(director, "hero")).toUpperCase(Locale.ROOT);
      // t plus one, so t=0 is frame 1.
      frame(fx, hero, ((Integer) SceneDirector.f(director, "t")) + 1);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Unlike three, this reads the frame counter from the scene object itself rather than from a
   * director.
   */
  public static void cast(Object sceneFx, String hero) {
    try {
      frame(
          sceneFx,
          hero,
          ((Integer) SceneDirector.f(sceneFx, "t")) + 1);
    } catch (Throwable ignored) {
    }
  }

  public static void cleanOld(Object player, String hero) {
    // Only these two heroes leave aura displays to remove.
    if (!hero.equals("VIR") && !hero.equals("ERNEST")) return;
    try {
      Object server;
      try {
        // Falls back to the level's server when calling getServer on the player fails.
        server = SceneDirector.call(player, "getServer");
      } catch (Exception e) {
        server = SceneDirector.call(SceneDirector.call(player, "level"), "getServer");
      }
      // A fresh server source placed in the player's level, so the kill selector searches the
      // dimension the player is in.
      Object source = SceneDirector.call(SceneDirector.call(server, "createCommandSourceStack"),
          "withLevel", SceneDirector.call(player, "level"));
      // The aura tag uses the UUID without dashes, e.g. "alvir_" followed by 32 hex digits.
      String id = SceneDirector.call(player, "getUUID").toString().replace("-", "");
      String aura = (hero.equals("VIR") ? "alvir_" : "al_ernest_") + id;
      // One kill runs per block state: displays with the aura tag are removed only if they show a
      // sea lantern or a light block.
      for (String block : new String[] {"sea_lantern", "light"}) {
        exec(server, source, "kill @e[type=minecraft:block_display,tag=" + aura
            + ",nbt={block_state:{Name:\"minecraft:" + block + "\"}}]");
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Uses the same server and source lookup as cleanOld. It then draws a VIR-coloured burst of 35
   * particles with spread 1.8 (0.864 vertically) and plays a respawn anchor charge sound at p.
   */
  public static void portal(Object player, double[] p) {
    try {
      Object server;
      try {
        server = SceneDirector.call(player, "getServer");
      } catch (Exception e) {
        server = SceneDirector.call(SceneDirector.call(player, "level"), "getServer");
      }
      Object source = SceneDirector.call(SceneDirector.call(server, "createCommandSourceStack"),
          "withLevel", SceneDirector.call(player, "level"));
      String pos = pos(p);
      particle(server, source, pos, "VIR", 1.8, 35);
      sound(server, source, pos, "block.respawn_anchor.charge", 0.65, 0.75);
    } catch (Throwable ignored) {
    }
  }

  public static void ernest(Object owner, Object fx) {
    // cinematic runs outside the try, so only the sound lookup below is guarded.
    RequiemVfx.cinematic(fx, "ernest");
    try {
    // Uses t as it is, not t+1 as frame does.
    int local = (Integer) SceneDirector.f(fx, "t");
    // Only frames 60, 100 and 220 have a sound; every other frame returns at the null check.
    String sound = switch (local) {
      case 100 -> "entity.generic.explode";
      case 220 -> "entity.lightning_bolt.impact";
      case 60 -> "block.amethyst_block.chime";
      default -> null;
    };
    if (sound == null) return;
    // getDeclaredMethod matches parameter types exactly. So fx's runtime class must be the
    // declared parameter type, and the method must be declared on owner's own class, not
    // inherited.
    Method m = owner.getClass().getDeclaredMethod("sound", fx.getClass(), String.class,
        double.class, double.class);
    m.setAccessible(true);
    // Volume is 1.0 at 220 and 0.8 otherwise; pitch is 0.7 at 100 and 1.05 otherwise.
    m.invoke(owner, fx, sound, local == 220 ? 1.0 : 0.8,
        local == 100 ? 0.7 : 1.05);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Larger VIR dust (2.5, 60 particles) for vir80_core summons, run through the owner's own
   * run(source, String).
   */
  public static void augmentVir(Object owner, Object source, String command) {
    try {
      if (!command.startsWith("summon minecraft:item_display ")
          || !command.contains("calrarel_legacy:vir80_core")) {
        return;
      }
      // Uses the same six-part split as augment, with parts 2 to 4 taken as the position.
      String[] parts = command.split(" +", 6);
      if (parts.length < 6) return;
      String pos = parts[2] + " " + parts[3] + " " + parts[4];
      // The lookup uses source's runtime class, so run must declare exactly that type as its first
      // parameter.
      Method run = owner.getClass().getDeclaredMethod("run", source.getClass(),
          String.class);
      run.setAccessible(true);
      run.invoke(
          owner,
          source,
          "execute positioned " + pos + " run " + dust("VIR", "~ ~ ~", 2.5, 60));
    } catch (Throwable ignored) {
    }
  }
}
