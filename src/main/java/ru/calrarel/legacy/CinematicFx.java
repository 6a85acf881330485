/*
 * Registers the mod's sound events and plays them at world positions. init() must run before
 * sound(), which looks events up in the map init() fills.
 */
package ru.calrarel.legacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Registers and plays CALRAREL sound events. */
final class CinematicFx {
  private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
  /**
   * Set at the first playback failure, so only one error and stack trace are printed and later
   * failures stay silent.
   */
  private static boolean audioWarned;

  static void init() {
    for (String id : RhythmAudio.extend(List.of("launch", "charge", "dive", "impact", "suspend",
        "slash", "finale", "celestial", "rift", "niks_launch_easteregg076"))) {
      Identifier location = Identifier.fromNamespaceAndPath("calrarel_legacy", id);
      SoundEvent s = SoundEvent.createVariableRangeEvent(location);
      // The instance the registry returns is the one stored in SOUNDS.
      s = Registry.register(BuiltInRegistries.SOUND_EVENT, location, s);
      SOUNDS.put(id, s);
    }
  }

  static void sound(ServerLevel level, Vec3 p, String id, float volume, float pitch) {
    RhythmAudio.boost(level, p, id);
    // Every volume is raised by half before playing: 2.2 becomes 3.3.
    volume *= 1.5f;
    try {
      level.playSound((Entity) null, BlockPos.containing(p), SOUNDS.get(id), SoundSource.PLAYERS, volume, pitch);
    } catch (RuntimeException | LinkageError e) {
      if (!audioWarned) {
        audioWarned = true;
        System.err.println("[CALRAREL Legacy] Audio failed; visuals continue: " + e);
        e.printStackTrace();
      }
    }
  }

}
