/*
 * Plays short-lived item-display visual effects for each user by running commands on the server.
 * `begin` registers a Scene for a user. The builders (`ring`, `beam`, `orb`, `slash`, `burst`,
 * `preview`) all go through `spawn`. `spawn` summons a tagged display at its start transformation,
 * records when it expires, and queues an Update two ticks later that interpolates it to its end
 * transformation. `tick` advances the shared clock and kills expired displays, and `updates` runs
 * queued Updates that are due. `stop` clears every scene, drops pending Updates and forgets the
 * server, so nothing runs until `tick` supplies a server again.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import ru.calrarel.legacy.core.LegacyCore;

/** Item-display geometry scenes. Command source is hidden from chat. */
final class GeometryFx {
  private static final String NS = "calrarel_legacy";
  /**
   * One scene per user UUID; `begin` clears any earlier scene before storing the new one.
   */
  private static final Map<UUID, Scene> scenes = new HashMap<>();
  private static MinecraftServer server;
  /**
   * Counts calls to `tick`; every expiry and update time is measured on this clock.
   */
  private static long clock;
  /**
   * Shared counter appended to a scene's prefix, so each tag differs from earlier tags of that
   * scene.
   */
  private static int seq;

  private static final class Scene {
    final CommandSourceStack source;
    final String prefix;
    final ArrayList<Fx> live = new ArrayList<>();

    Scene(CommandSourceStack source) {
      // Suppressed output keeps command feedback from being sent back to the source.
      this.source = source.withSuppressedOutput();
      // A random UUID without dashes makes the prefix distinct per scene, so kill selectors hit
      // only that scene's displays.
      this.prefix = "alfx_" + UUID.randomUUID().toString().replace("-", "") + "_";
    }
  }

  /**
   * `end` is the clock value at which `tick` kills the display carrying `tag`.
   */
  private record Fx(String tag, long end) {}

  static void begin(UUID user, CommandSourceStack source) {
    // Killing the old scene's displays first stops a replaced scene from leaving entities that
    // nothing would remove.
    clear(user);
    scenes.put(user, new Scene(source));
  }

  static void tick(MinecraftServer currentServer) {
    server = currentServer;
    clock++;
    for (Scene scene : scenes.values()) {
      // Example: a display spawned at clock 100 with duration 36 has end 140 and is killed on the
      // tick where clock reaches 140.
      scene.live.removeIf(fx -> {
        if (clock < fx.end) return false;
        cmd(scene, "kill @e[type=minecraft:item_display,tag=" + fx.tag + "]");
        return true;
      });
    }
  }

  static void clear(UUID user) {
    Scene scene = scenes.remove(user);
    if (scene == null) return;
    for (Fx fx : scene.live) {
      cmd(scene, "kill @e[type=minecraft:item_display,tag=" + fx.tag + "]");
    }
  }

  static void stop() {
    // Iterates over a copy because `clear` removes entries from `scenes` during the loop.
    for (UUID id : new ArrayList<>(scenes.keySet())) {
      clear(id);
    }
    pending.clear();
    server = null;
  }

  private static void cmd(Scene scene, String command) {
    HeroFx.augment(scene, command);
    if (server == null) return;
    try {
      server.getCommands().performPrefixedCommand(
          (CommandSourceStack) QuietCommands.source(scene.source),
          command);
    } catch (RuntimeException | LinkageError ex) {
      System.err.println("[CALRAREL Geometry] " + ex);
    }
  }

  /**
   * `Locale.ROOT` keeps a dot as the decimal separator, e.g. 1.2 becomes "1.20000". Non-finite
   * values throw out of `spawn` to its caller.
   */
  private static String n(double value) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("Invalid coordinate");
    }
    return String.format(Locale.ROOT, "%.5f", value);
  }

  private static String f(double value) {
    return n(value) + "f";
  }

  private static String xyz(double x, double y, double z) {
    return n(x) + " " + n(y) + " " + n(z);
  }

  private static String v(double x, double y, double z) {
    return "[" + f(x) + "," + f(y) + "," + f(z) + "]";
  }

  /**
   * Angle-axis rotation, with the angle in radians, as the builders pass multiples of `Math.PI`
   * and `acos` results.
   */
  private static String rotation(double angle, double x, double y, double z) {
    return "{angle:" + f(angle) + ",axis:" + v(x, y, z) + "}";
  }

  private static String transform(
      double sx,
      double sy,
      double sz,
      double angle,
      double ax,
      double ay,
      double az) {
    // Translation stays zero and the right rotation is the identity quaternion, so only scale and
    // left rotation change.
    return "{translation:[0f,0f,0f],scale:" + v(sx, sy, sz)
        + ",left_rotation:" + rotation(angle, ax, ay, az)
        + ",right_rotation:[0f,0f,0f,1f]}";
  }

  private static String color(LegacyCore.Hero hero) {
    return hero.name().toLowerCase(Locale.ROOT);
  }

  private static void spawn(
      UUID user,
      Vec3 p,
      String model,
      double startX,
      double startY,
      double startZ,
      double endX,
      double endY,
      double endZ,
      double startAngle,
      double endAngle,
      double axisX,
      double axisY,
      double axisZ,
      int duration) {
    Scene scene = scenes.get(user);
    // Spawns are dropped silently with no scene or server, or once the scene already has 64 live
    // effects.
    if (scene == null || server == null || scene.live.size() >= 64) return;
    String tag = scene.prefix + seq++;
    String selector = "@e[type=minecraft:item_display,tag=" + tag + ",limit=1]";
    cmd(scene, "summon minecraft:item_display " + xyz(p.x(), p.y(), p.z())
        + " {Tags:[\"" + tag + "\",\"archeon_legacy_fx\"],"
        + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"" + NS + ":" + model + "\"}},"
        + "item_display:\"none\",brightness:{sky:15,block:15},view_range:2f,width:96f,height:96f,"
        + "shadow_radius:0f,transformation:" + transform(startX, startY, startZ, startAngle, axisX, axisY, axisZ) + "}");
    // Lifetime covers the two-tick delay before the Update, the interpolation itself, and a
    // margin. Example: duration 36 at clock 100 gives an update at 102 and an end at 140.
    scene.live.add(new Fx(tag, clock + duration + 4L));
    // The delay lets the entity exist with its start transformation before interpolation begins at
    // tick 0 of the merged data.
    pending.add(new Update(
        scene,
        tag,
        clock + 2L,
        "data merge entity " + selector
            + " {start_interpolation:0,interpolation_duration:" + duration
            + ",transformation:" + transform(endX, endY, endZ, endAngle, axisX, axisY, axisZ) + "}"));
  }

  private record Update(
      Scene scene,
      String tag,
      long at,
      String command) {}

  private static final ArrayList<Update> pending = new ArrayList<>();

  static void updates() {
    pending.removeIf(update -> {
      if (clock < update.at) return false;
      // `Scene` does not override `equals`, so this is an identity check. Updates for a cleared or
      // replaced scene, or for an already expired tag, are discarded without running.
      if (scenes.containsValue(update.scene)
          && update.scene.live.stream().anyMatch(fx -> fx.tag.equals(update.tag))) {
        cmd(update.scene, update.command);
      }
      return true;
    });
  }

  static void ring(UUID user, Vec3 c, LegacyCore.Hero h, double r, int t, double a) {
    // A flat seal that grows horizontally from r to 2.5r while turning 1.2 radians about Y.
    spawn(user, c, "seal_" + color(h),
        r, 0.12, r, r * 2.5, 0.12, r * 2.5,
        a, a + 1.2, 0, 1, 0, t);
  }

  static void beam(UUID user, Vec3 c, LegacyCore.Hero h, double len, double w, int t) {
    // Centring the display half a length above `c` makes the beam span upward from `c`.
    Vec3 s = c.add(0, len / 2, 0);
    spawn(user, s, "beam_" + color(h),
        w, len, w, w * .15, len, w * .15,
        0, .4, 0, 1, 0, t);
    // A second, thinner beam offset by a quarter turn layers with the first.
    spawn(user, s, "beam_" + color(h),
        w * .52, len, w * .52, w * .06, len, w * .06,
        Math.PI / 4, 1.2, 0, 1, 0, t);
  }

  static void orb(UUID user, Vec3 c, LegacyCore.Hero h, double r, int t) {
    // The orb shrinks to 6% of its size while spinning 2.3 radians.
    spawn(user, c, "core_" + color(h),
        r, r, r, r * .06, r * .06, r * .06,
        0, 2.3, 0, 1, 0, t);
  }

  static void slash(UUID user, Vec3 a, Vec3 b, LegacyCore.Hero h, int t) {
    double dx = b.x() - a.x();
    double dy = b.y() - a.y();
    double dz = b.z() - a.z();
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Very short segments are skipped, which also avoids dividing by a zero length.
    if (len < .1) return;
    // (0,1,0) x d gives (dz, 0, -dx); turning Y about it by acos(dy/len) lays the model's Y axis
    // along the segment.
    double ax = dz, az = -dx;
    double axisLen = Math.hypot(ax, az);
    // A vertical segment makes the cross product zero, so the X axis is used and the angle comes
    // out as 0 or pi.
    if (axisLen < 1e-6) {
      ax = 1;
      az = 0;
      axisLen = 1;
    }
    // Clamping guards against rounding pushing dy/len past ±1. Example: d=(3,0,4) gives len 5,
    // angle pi/2 and axis (0.8,0,-0.6).
    double angle = Math.acos(Math.max(-1, Math.min(1, dy / len)));
    // Placed at the midpoint with equal start and end angles, so the blade only thins from 1.7 to
    // 0.08 wide.
    spawn(user, a.lerp(b, .5), "blade_" + color(h),
        1.7, len, 1.7, .08, len, .08,
        angle, angle, ax / axisLen, 0, az / axisLen, t);
  }

  static void burst(UUID user, Vec3 c, LegacyCore.Hero h, double r, int t) {
    // Beam length is capped at 50, slashes last at least 8 ticks, and the eight slashes fan out 45
    // degrees apart.
    ring(user, c.add(0, .2, 0), h, r, t, 0);
    ring(user, c.add(0, .65, 0), h, r * .74, t - 2, 1.2);
    orb(user, c.add(0, 2, 0), h, r * .6, t);
    beam(user, c, h, Math.min(50, r * 3), r * .3, t);
    for (int i = 0; i < 8; i++) {
      double a = i * Math.PI / 4;
      slash(
          user,
          c.add(0, 1, 0),
          c.add(Math.cos(a) * r * 1.5, 2 + r * .25,
              Math.sin(a) * r * 1.5),
          h,
          Math.max(8, t / 2));
    }
  }

  /**
   * Acts only when `local` is 1, 40 or 80; the switch has no default, so a hero not listed gets
   * nothing at 40.
   */
  static void preview(UUID user, Vec3 c, LegacyCore.Hero h, int local) {
    if (local == 1) {
      ring(user, c, h, 4, 36, 0);
      orb(user, c.add(0, 3, 0), h, 5, 36);
    }
    if (local == 40) switch (h) {
      case NIKS -> burst(user, c, h, 10, 36);
      case VIR -> {
        beam(user, c, h, 30, 3.4, 32);
        for (int i = 0; i < 3; i++) {
          slash(
              user,
              c.add(-9 + i * 9, 10, -6),
              c.add(7 - i * 7, 1, 7),
              h,
              26);
        }
      }
      case URIEL -> {
        for (int i = 0; i < 3; i++) {
          // Three anchor points 120 degrees apart on a radius-5 circle, each with its own ring,
          // beam and orb.
          double a = i * Math.PI * 2 / 3;
          Vec3 q = c.add(
              5 * Math.cos(a),
              0,
              5 * Math.sin(a));
          ring(user, q, h, 4, 32, a);
          beam(user, q, h, 14, 2, 32);
          orb(user, q.add(0, 5, 0), h, 3, 30);
        }
      }
      case AZRAIL -> {
        beam(user, c, h, 36, 5, 35);
        for (int i = 0; i < 4; i++) {
          slash(user, c.add(0, 2, 0), c.add(3 + i * 2, 7 + i * 1.2, 0), h, 32);
          slash(
              user,
              c.add(0, 2, 0),
              c.add(-3 - i * 2, 7 + i * 1.2, 0),
              h,
              32);
        }
        ring(user, c, h, 8, 36, 0);
      }
      case BARD -> {
        ring(user, c, h, 10, 36, 0);
        for (int i = 0; i < 6; i++) {
          double a = i * Math.PI / 3;
          slash(
              user,
              c.add(Math.cos(a) * 9, .2, Math.sin(a) * 9),
              c.add(Math.cos(a) * 2, 7, Math.sin(a) * 2),
              h,
              30);
        }
      }
      case MIRA -> {
        for (int i = 0; i < 4; i++) {
          // Four rings stacked 0.5 apart, with radii 3, 5, 7 and 9.
          ring(user, c.add(0, i * .5, 0), h, 3 + i * 2, 36, i * .8);
        }
        orb(user, c.add(0, 5, 0), h, 7, 32);
      }
      case IVAN -> {
        ring(user, c, h, 8, 36, 0);
        for (int i = 0; i < 3; i++) {
          double a = i * Math.PI * 2 / 3;
          Vec3 q = c.add(5 * Math.cos(a), 0, 5 * Math.sin(a));
          orb(user, q.add(0, 3, 0), h, 4, 28);
          beam(user, q, h, 9, 1.5, 26);
        }
      }
    }
    if (local == 80) burst(user, c, h, 15, 40);
  }
}
