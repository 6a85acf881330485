/*
 * Overrides the cinematic camera for a ritual sequence and passes other messages on to
 * CameraDirector. receive() parses prefixed messages, creates a per-screen State on RITUAL_START
 * and then fills in pad positions and retargets the shot. shot() and focus() ease from the
 * previous framing to the target over 12 ticks of the screen's age. shader() writes the ritual
 * centre and pad points, relative to the camera, into a fixed-size effect buffer. States live in a
 * WeakHashMap keyed by screen, so a screen that is no longer referenced drops its state.
 */
package ru.calrarel.legacy.client;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class RitualCamera
{
    static final Map<Object, State> states = new WeakHashMap<>();

    static class State
    {
        /**
         * The ritual centre, which shader() uses. target and previous are the ends of the current
         * focus blend.
         */
        double[] center;
        double[] target;
        double[] previous;
        /**
         * Eight pad slots filled by RITUAL_PAD; a slot stays null until its message arrives.
         */
        double[][] pads = new double[8][];
        float distance = 22.0F;
        float oldDistance = 22.0F;
        float yaw = 25.0F;
        float oldYaw = 25.0F;
        float pitch = 34.0F;
        float oldPitch = 34.0F;
        /**
         * The screen age at the last retarget, from which blend() measures progress.
         */
        int change = 0;

        State(double[] center)
        {
            this.center = center;
            this.target = center.clone();
            this.previous = center.clone();
        }
    }

    static double[] xyz(String[] parts, int index)
    {
        return new double[]{
                Double.parseDouble(parts[index]),
                Double.parseDouble(parts[index + 1]),
                Double.parseDouble(parts[index + 2])
        };
    }

    static int age(Object screen)
    {
        try
        {
            // A missing or unreadable "age" value counts as 0 rather than breaking the blend.
            return ((Number)CameraDirector.get(screen, "age")).intValue();
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    static float ease(float value)
    {
        value = Math.max(0.0F, Math.min(1.0F, value));
        // Smoothstep on the clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625, with flat
        // ends at 0 and 1.
        return value * value * (3.0F - 2.0F * value);
    }

    static float blend(State state, Object screen, float partialTick)
    {
        // Full blend after 12 ticks of age. For example, with change=100, age=106 and
        // partialTick=0 the input is 0.5, which also gives 0.5.
        return ease((age(screen) + partialTick - state.change) / 12.0F);
    }

    static double[] focusAt(State state, Object screen, float partialTick)
    {
        float blend = blend(state, screen, partialTick);
        return new double[]{
                state.previous[0] + (state.target[0] - state.previous[0]) * blend,
                state.previous[1] + (state.target[1] - state.previous[1]) * blend,
                state.previous[2] + (state.target[2] - state.previous[2]) * blend
        };
    }

    static float[] shotAt(State state, Object screen, float partialTick)
    {
        float blend = blend(state, screen, partialTick);
        // Shortest signed yaw turn for differences above -540. For example, oldYaw=350 and yaw=10
        // give (200 % 360) - 180 = 20, so the camera turns 20 degrees and not -340.
        float yawDelta = (state.yaw - state.oldYaw + 540.0F) % 360.0F - 180.0F;
        return new float[]{
                state.oldYaw + yawDelta * blend,
                state.oldPitch + (state.pitch - state.oldPitch) * blend,
                state.oldDistance + (state.distance - state.oldDistance) * blend
        };
    }

    public static void receive(Object screen, String message)
    {
        try
        {
            if (!message.startsWith("[CALRAREL CINEMA]"))
            {
                CameraDirector.receive(screen, message);
                return;
            }
            // Removes the 17-character prefix and splits the rest on runs of spaces.
            String[] parts = message.substring(17).trim().split(" +");
            if (parts[0].equals("RITUAL_START") && parts.length == 4)
            {
                // The start is handed to the director as a COMBO at the same coordinates, and
                // ritual state is kept only if the director actually became active.
                CameraDirector.receive(screen, "[CALRAREL CINEMA] COMBO " + parts[1] + " " + parts[2] + " " + parts[3]);
                if (Boolean.TRUE.equals(CameraDirector.get(screen, "active")))
                {
                    states.put(screen, new State(xyz(parts, 1)));
                }
                return;
            }

            State state = states.get(screen);
            // Pad messages take an index 0 to 7 plus x y z; indexes outside that range are
            // silently dropped.
            if (state != null && parts[0].equals("RITUAL_PAD") && parts.length == 5)
            {
                int index = Integer.parseInt(parts[1]);
                if (index >= 0 && index < 8)
                {
                    state.pads[index] = xyz(parts, 2);
                }
                return;
            }
            if (state != null && parts[0].equals("RITUAL_TARGET") && parts.length == 7)
            {
                // The framing at the current moment (partialTick 0) becomes the new start, so
                // retargeting in the middle of a blend continues from where the camera is instead
                // of jumping.
                float[] old = shotAt(state, screen, 0.0F);
                state.previous = focusAt(state, screen, 0.0F);
                state.target = xyz(parts, 1);
                state.oldYaw = old[0];
                state.oldPitch = old[1];
                state.oldDistance = old[2];
                // Fields 4 to 6 are distance, yaw and pitch, after the x y z in fields 1 to 3.
                state.distance = Float.parseFloat(parts[4]);
                state.yaw = Float.parseFloat(parts[5]);
                state.pitch = Float.parseFloat(parts[6]);
                state.change = age(screen);
                return;
            }
            // END goes to the director while the ritual state stays in place.
            if (parts[0].equals("END"))
            {
                CameraDirector.receive(screen, message);
                return;
            }
            // These sequence messages drop any ritual state before they are forwarded, so the
            // director's own camera takes over again.
            if (Set.of("NIKS", "VIR", "ERNEST", "URIEL", "AZRAIL", "IVAN", "BARD", "MIRA", "COMBO").contains(parts[0]))
            {
                states.remove(screen);
            }
            CameraDirector.receive(screen, message);
        }
        catch (Exception exception)
        {
            System.err.println("[CALRAREL ritual camera] " + exception);
        }
    }

    public static float[] shot(Object screen, float yaw, float pitch, float distance, float partialTick)
    {
        State state = states.get(screen);
        return state == null ? CameraDirector.shot(screen, yaw, pitch, distance, partialTick) : shotAt(state, screen, partialTick);
    }

    public static double[] focus(Object screen, double x, double y, double z, float partialTick)
    {
        State state = states.get(screen);
        return state == null ? CameraDirector.focus(screen, x, y, z, partialTick) : focusAt(state, screen, partialTick);
    }

    public static int timeout(Object screen)
    {
        // A ritual uses a fixed timeout of 860 and ignores the director's value.
        return states.containsKey(screen) ? 860 : CameraDirector.timeout(screen);
    }

    public static void clear(Object screen)
    {
        states.remove(screen);
        CameraDirector.clear(screen);
    }

    static void point(ByteBuffer data, int offset, double[] world, double[] camera, float strength)
    {
        for (int i = 0; i < 3; i++)
        {
            // Stores the offset from the camera as floats rather than absolute world coordinates.
            data.putFloat(offset + i * 4, (float)(world[i] - camera[i]));
        }
        data.putFloat(offset + 12, strength);
    }

    public static ByteBuffer shader(ByteBuffer data)
    {
        try
        {
            Object screen = WorldVfx.camera;
            State state = states.get(screen);
            // The buffer passes through unchanged unless a ritual is running for the tracked
            // camera screen and the buffer has exactly the expected size.
            if (state == null || data.limit() != WorldVfx.BYTES)
            {
                return data;
            }
            Object renderer = WorldVfx.get(WorldVfx.mc, "gameRenderer");
            double[] camera = WorldVfx.xyz(WorldVfx.call(WorldVfx.call(renderer, "mainCamera"), "position"));
            // The float at 156 is scaled by 20 to get the timeline value that the pad schedule
            // below is written against.
            float time = data.getFloat(156) * 20.0F;
            data.putFloat(128, 10.0F);
            data.putFloat(132, time);
            data.putFloat(136, 0.0F);
            data.putFloat(140, 0.0F);
            point(data, 160, state.center, camera, 1.0F);
            for (int i = 0; i < 8; i++)
            {
                // Pad 7 goes at 176 and pads 0 to 6 at 192 + i*16, so pad 6 ends at 288 + 16.
                int offset = i == 7 ? 176 : 192 + i * 16;
                double[] pad = state.pads[i];
                if (pad == null)
                {
                    // A missing pad only has its strength slot zeroed; its position floats keep
                    // whatever the buffer already held.
                    data.putFloat(offset + 12, 0.0F);
                    continue;
                }
                float shift = 0.0F;
                int mode = 0;
                if (time >= 80.0F && time < 640.0F)
                {
                    // Between 80 and 640 each pad gets its own 70-unit window in order. For
                    // example, time 100 gives order 0 and local 20, so pad 0 is raised the full
                    // 1.8.
                    int order = (int)(time - 80.0F) / 70;
                    float local = (time - 80.0F) % 70.0F;
                    mode = i == order ? 1 : 0;
                    if (mode != 0)
                    {
                        shift = local < 18.0F ? 1.8F * ease(local / 18.0F) : local < 48.0F ? 1.8F : 1.8F * (1.0F - ease((local - 48.0F) / 22.0F));
                    }
                }
                else if (time >= 640.0F && time < 740.0F)
                {
                    float local = time - 640.0F;
                    mode = 1;
                    // From 640 to 740 every pad is active together and rises to 2.0, holds from 25
                    // to 62, then eases back down over 38.
                    shift = local < 25.0F ? 2.0F * ease(local / 25.0F) : local < 62.0F ? 2.0F : 2.0F * (1.0F - ease((local - 62.0F) / 38.0F));
                }
                // Active pads are drawn at full strength and the others at 0.15.
                point(data, offset, new double[]{pad[0], pad[1] + shift, pad[2]}, camera, mode != 0 ? 1.0F : 0.15F);
            }
        }
        catch (Exception ignored)
        {
        }
        return data;
    }
}
