/*
 * Parses rift snapshots from prefixed messages and lets them drive a rift post effect. receive
 * stores a volatile Snapshot, and active() accepts it only while it is fresh and belongs to the
 * current level. afterAbilities installs the rift effect into an empty renderer slot and records
 * ownership. frame packs camera matrices and the rift points into the shared WorldVfx.data buffer
 * for each frame. beforeAbilities gives the slot back and reinstates the ShaderAbilities effect.
 * The failed flag is only ever set to true here, so after one error neither afterAbilities nor
 * frame does anything again.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Installs a rift post effect in the game renderer's postEffectId slot while a server snapshot is
 * live, and keeps the previous values so they can be put back.
 */
public final class RiftShader
{
    /**
     * The 9 points each hold four numbers. phase and finale are 0 for the 36-token message form.
     */
    record Snapshot(Object level, long received, double[][] points, int phase, int finale){}

    /**
     * volatile makes a snapshot written by receive visible to readers on another thread. Readers
     * copy it to a local once, so each one works from a single snapshot.
     */
    static volatile Snapshot snapshot;
    /**
     * renderer and owned are non-null only while this class believes its effect is installed.
     * effect, enabled, prior and priorActive are set together in afterAbilities, and restore does
     * not clear them.
     */
    static Object renderer;
    static Object prior;
    static Object owned;
    static Field effect;
    static Field enabled;
    static boolean priorActive;
    static boolean failed;

    /**
     * Expects the prefix followed by "OFF", or by 36 or 38 numbers. A malformed or non-finite
     * message is ignored and the previous snapshot stays.
     */
    public static void receive(String message)
    {
        String prefix = "[CALRAREL CINEMA] RIFTS99 ";
        if (!message.startsWith(prefix))
        {
            return;
        }
        try
        {
            // The text after the prefix is split on runs of spaces. OFF is checked before the
            // count and level checks, so it clears the snapshot without needing a level.
            String[] parts = message.substring(prefix.length()).split(" +");
            Object level = PartyMenu.field(PartyMenu.mc(), "level");
            if (parts[0].equals("OFF"))
            {
                snapshot = null;
                return;
            }
            if ((parts.length != 36 && parts.length != 38) || level == null)
            {
                return;
            }
            // The parsed values go into a new array, so a parse failure partway through leaves the
            // stored snapshot untouched.
            double[][] points = new double[9][4];
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    // Point i takes tokens 4i to 4i+3. For example, point 2 uses tokens 8 to 11,
                    // and tokens 36 and 37 are phase and finale.
                    points[i][j] = Double.parseDouble(parts[i * 4 + j]);
                    if (!Double.isFinite(points[i][j]))
                    {
                        return;
                    }
                }
            }
            // The current level is stored so that a snapshot from another world is never used.
            snapshot = new Snapshot(level, System.nanoTime(), points,
                    parts.length == 38 ? Integer.parseInt(parts[36]) : 0,
                    parts.length == 38 ? Integer.parseInt(parts[37]) : 0);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * A snapshot expires 10 seconds after receipt, or as soon as the client's level object
     * changes.
     */
    static Snapshot active()
    {
        Snapshot current = snapshot;
        // The difference of two nanoTime readings is used, so the 10 s limit is not thrown off by
        // wall-clock changes.
        if (current == null || System.nanoTime() - current.received > 10_000_000_000L)
        {
            return null;
        }
        try
        {
            // The level is compared by identity, and a failure reading it counts as no snapshot.
            return PartyMenu.field(PartyMenu.mc(), "level") == current.level ? current : null;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * The prior effect is put back only if the renderer still holds this class's effect, so an
     * effect installed by someone else is left alone. Ownership is cleared either way.
     */
    static void restore()
    {
        try
        {
            // owned is checked first, so effect is only dereferenced once afterAbilities has set
            // it.
            if (renderer != null && owned != null && Objects.equals(effect.get(renderer), owned))
            {
                effect.set(renderer, prior);
                enabled.setBoolean(renderer, priorActive);
            }
        }
        catch (Exception ignored)
        {
        }
        // These are cleared even when the slot no longer held the rift effect, so ownership is
        // always given up.
        renderer = null;
        owned = null;
    }

    /**
     * Gives up the rift slot first. Then, only if ShaderAbilities' renderer is the current one, it
     * reinstates that effect when the slot is empty or already holds it.
     */
    public static void beforeAbilities()
    {
        // restore runs first, so the rift effect has left the slot before ShaderAbilities' state
        // is checked.
        restore();
        try
        {
            // These read ShaderAbilities' private static fields. If a field is missing, the
            // exception is swallowed and nothing is reinstated.
            Field shaderField = ShaderAbilities.class.getDeclaredField("owned");
            Field rendererField = ShaderAbilities.class.getDeclaredField("renderer");
            shaderField.setAccessible(true);
            rendererField.setAccessible(true);
            Object myShader = shaderField.get(null);
            Object myRenderer = rendererField.get(null);
            // Nothing is reinstated when ShaderAbilities has no effect or recorded a game renderer
            // other than the client's current one.
            if (myShader == null || myRenderer == null || PartyMenu.field(PartyMenu.mc(), "gameRenderer") != myRenderer)
            {
                return;
            }
            Field current = WorldVfx.field(myRenderer, "postEffectId");
            Field active = WorldVfx.field(myRenderer, "effectActive");
            Object value = current.get(myRenderer);
            // An empty slot gets that effect back, and a slot already holding it is just
            // re-enabled. Any other effect is left as it is.
            if (value == null)
            {
                current.set(myRenderer, myShader);
                active.setBoolean(myRenderer, true);
            }
            else if (Objects.equals(value, myShader))
            {
                active.setBoolean(myRenderer, true);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * After re-enabling ShaderAbilities' effect if it is still installed, the rift effect goes in
     * only when a snapshot is live, nothing has failed, quality is not off and the slot is empty.
     * It never replaces another effect.
     */
    public static void afterAbilities(Object entity)
    {
        try
        {
            Field shaderField = ShaderAbilities.class.getDeclaredField("owned");
            Field rendererField = ShaderAbilities.class.getDeclaredField("renderer");
            shaderField.setAccessible(true);
            rendererField.setAccessible(true);
            Object myShader = shaderField.get(null);
            Object myRenderer = rendererField.get(null);
            if (myShader != null && myRenderer != null && Objects.equals(WorldVfx.field(myRenderer, "postEffectId").get(myRenderer), myShader))
            {
                WorldVfx.field(myRenderer, "effectActive").setBoolean(myRenderer, true);
            }
        }
        catch (Exception ignored)
        {
        }
        // A stale or foreign-level snapshot, or an earlier failure, skips installation entirely.
        if (active() == null || failed)
        {
            return;
        }
        try
        {
            if ("off".equals(QualitySettings.internal()))
            {
                return;
            }
            Object gameRenderer = PartyMenu.field(PartyMenu.mc(), "gameRenderer");
            if (gameRenderer == null)
            {
                return;
            }
            Field current = WorldVfx.field(gameRenderer, "postEffectId");
            Field active = WorldVfx.field(gameRenderer, "effectActive");
            // A slot that is not empty, holding ShaderAbilities' effect or anything else, keeps
            // the rift effect out.
            if (current.get(gameRenderer) != null)
            {
                return;
            }
            // fromNamespaceAndPath is looked up on the slot's own declared type.
            Method create = current.getType().getMethod("fromNamespaceAndPath", String.class, String.class);
            // "low" selects ritual_rifts99_low, "high" selects ritual_rifts99_medium, and any
            // other quality selects plain ritual_rifts99.
            String resource = "ritual_rifts99" + ("low".equals(QualitySettings.internal()) ? "_low" : "high".equals(QualitySettings.internal()) ? "_medium" : "");
            Object id = create.invoke(null, "calrarel_legacy", resource);
            RiftShader.renderer = gameRenderer;
            RiftShader.effect = current;
            enabled = active;
            prior = current.get(gameRenderer);
            priorActive = active.getBoolean(gameRenderer);
            owned = id;
            effect.set(gameRenderer, owned);
            enabled.setBoolean(gameRenderer, true);
        }
        catch (Throwable throwable)
        {
            // Any failure, including a missing factory method, undoes ownership and sets failed,
            // which stops all later installs and frames.
            restore();
            failed = true;
            System.err.println("[CALRAREL rift shader] " + throwable);
        }
    }

    public static boolean tick(Object ignored)
    {
        return false;
    }

    /**
     * True only while the renderer still holds this class's effect and it is enabled.
     */
    static boolean ownsCurrent()
    {
        try
        {
            // This also requires the effectActive flag to still be true, so an effect that has
            // been disabled is not fed uniforms.
            return renderer != null && owned != null && Objects.equals(effect.get(renderer), owned) && enabled.getBoolean(renderer);
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Fills the shared WorldVfx.data in this order: 16 view-projection floats, 16 inverse floats,
     * two rows of 4 floats, then 9 points. That is 76 floats, 304 bytes, and the rest is
     * zero-filled. A smaller buffer overflows and sets failed. null means there is nothing to
     * draw.
     */
    public static ByteBuffer frame()
    {
        Snapshot current = active();
        if (current == null || !ownsCurrent() || failed)
        {
            return null;
        }
        try
        {
            Object camera = WorldVfx.call(renderer, "mainCamera");
            double[] cameraPosition = WorldVfx.xyz(WorldVfx.call(camera, "position"));
            Class<?> matrixType = Class.forName("org.joml.Matrix4f");
            Object matrix = matrixType.getConstructor().newInstance();
            // The camera fills the matrix in place, and invert also works in place. The
            // view-projection copy therefore has to be taken before inverting.
            WorldVfx.call(camera, "getViewRotationProjectionMatrix", matrix);
            float[] viewProjection = WorldVfx.matrix(matrix);
            WorldVfx.call(matrix, "invert");
            float[] inverse = WorldVfx.matrix(matrix);
            double[] forward = WorldVfx.xyz(WorldVfx.call(camera, "forwardVector"));
            // visible is 0 when WorldVfx.ndcZ for a point 10,000 blocks along the forward vector
            // is below -0.5, and 1 otherwise.
            float visible = WorldVfx.ndcZ(viewProjection, forward, 10_000.0D) < -0.5F ? 0.0F : 1.0F;
            ByteBuffer uniform = WorldVfx.data;
            // clear resets position and limit so writing starts at byte 0 of the shared buffer,
            // and whatever a previous writer left is overwritten.
            uniform.clear();
            for (float value : viewProjection)
            {
                uniform.putFloat(value);
            }
            for (float value : inverse)
            {
                uniform.putFloat(value);
            }
            // The finale value grows by one per 50 ms since receipt, capped at +5. For example,
            // finale 2 received 100 ms ago gives 4, and after 250 ms or more it gives 7.
            uniform.putFloat(11.0F).putFloat(current.phase)
                    .putFloat(current.finale > 0 ? current.finale + Math.min(5.0F, (System.nanoTime() - current.received) / 50_000_000.0F) : 0.0F)
                    .putFloat(0.0F);
            // The third float is 4 for "low", 8 for "high" and 16 otherwise. The last float is
            // seconds that wrap every 120 s, so it stays in 0..120.
            uniform.putFloat(1.0F).putFloat(visible)
                    .putFloat("low".equals(QualitySettings.internal()) ? 4.0F : "high".equals(QualitySettings.internal()) ? 8.0F : 16.0F)
                    .putFloat((System.nanoTime() % 120_000_000_000L) / 1_000_000_000.0F);
            for (double[] point : current.points)
            {
                // Points are written relative to the camera, so large world coordinates keep
                // precision as floats.
                uniform.putFloat((float)(point[0] - cameraPosition[0])).putFloat((float)(point[1] - cameraPosition[1]))
                        .putFloat((float)(point[2] - cameraPosition[2])).putFloat((float)point[3]);
            }
            // The padding runs up to the buffer's limit, which makes the returned data as long as
            // the whole buffer.
            while (uniform.hasRemaining())
            {
                uniform.putFloat(0.0F);
            }
            // flip sets the limit to the bytes written and rewinds to 0, so the caller reads from
            // the start.
            uniform.flip();
            return uniform;
        }
        catch (Throwable throwable)
        {
            // failed is set before restore, so a later call cannot reinstall the effect even if
            // restore itself fails.
            failed = true;
            restore();
            System.err.println("[CALRAREL rift shader frame] " + throwable);
            return null;
        }
    }
}
