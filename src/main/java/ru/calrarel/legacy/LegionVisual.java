/*
 * Plays short 3D effects built from item_display entities. chains, magma, acid and ice each summon
 * tagged displays by command and register a Scene. tick() then moves those displays with tp
 * commands, adds particle rings and sounds on set ticks, and kills them when the scene expires. A
 * scene is found in the world only by its unique tag, so summon, tp and kill all select on it. The
 * list of live scenes, the tag counter and the failure counter are static and shared by every
 * caster. tick() must run once per server tick, and LegionAbilities.tick calls it.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class LegionVisual
{
    /**
     * Scenes are kept in start order, so index 0 is the oldest and is evicted first. Do not add or
     * remove scenes while tick() iterates, or ArrayList's iterator throws
     * ConcurrentModificationException.
     */
    private static final List<Scene> ACTIVE = new ArrayList<>();
    /**
     * Tags of the scenes currently in ACTIVE. scene() adds a tag and remove() drops it, so the two
     * collections change together.
     */
    private static final Set<String> ACTIVE_TAGS = new HashSet<>();
    /**
     * Only ever increases, so each scene tag is unique within one run.
     */
    private static long seq = 0;
    /**
     * One counter throttles failure logging for particle (first 3), cmd (first 12) and tick (first
     * 5) together. It is never reset, so once it passes a threshold those messages stop for good.
     */
    private static int failures = 0;

    /**
     * Upper bound on live scenes. scene() evicts the oldest one before adding a new one.
     */
    private static final int LIMIT = 60;

    /**
     * One running effect. kind picks its branch in tick(), t counts ticks since creation, and the
     * scene is removed once t reaches max.
     */
    private static final class Scene
    {
        /**
         * Must be "chains", "magma", "acid" or "ice" for tick() to animate the scene; any other
         * value only ages out.
         */
        final String kind;
        /**
         * Unique tag from tag(), placed on every display the scene spawns and used by every
         * selector that moves or kills them.
         */
        final String tag;
        /**
         * Supplies the server and source for every command of the scene, and the player who gets
         * its messages.
         */
        final IvanUltimate.Cast cast;
        /**
         * The anchor point: the target for chains, the centre for magma, and the origin for acid
         * and ice.
         */
        final Object from;
        /**
         * Equal to from for chains and magma; the end point for acid and ice.
         */
        final Object to;
        /**
         * Lifetime in ticks: 65 for chains, 21 for magma, 64 for acid and 24 for ice.
         */
        final int max;
        int t = 0;

        Scene(String kind, IvanUltimate.Cast cast, Object from, Object to, int max, String tag)
        {
            this.kind = kind;
            this.cast = cast;
            this.from = from;
            this.to = to;
            this.max = max;
            this.tag = tag;
        }
    }

    private static String tag()
    {
        // Pre-increment, so the first tag is "calrarel70_1".
        return "calrarel70_" + (++seq);
    }

    private static double x(Object p) throws Exception
    {
        // x, y and z read one coordinate through IvanUltimate.n, which may throw; callers let that
        // exception reach their own catch.
        return IvanUltimate.n(p, "x");
    }

    private static double y(Object p) throws Exception
    {
        return IvanUltimate.n(p, "y");
    }

    private static double z(Object p) throws Exception
    {
        return IvanUltimate.n(p, "z");
    }

    private static Object pos(Object base, double ox, double oy, double oz) throws Exception
    {
        // Offsets base through PartyUltimate.add. Every placement relative to a target, centre or
        // origin goes through here.
        return PartyUltimate.add(base, ox, oy, oz);
    }

    private static String xyz(Object p) throws Exception
    {
        // Prints three decimals with Locale.ROOT, giving text such as "10.500 64.000 -3.250" for
        // the command parser.
        return String.format(
            Locale.ROOT,
            "%.3f %.3f %.3f",
            x(p),
            y(p),
            z(p)
        );
    }

    private static void sound(IvanUltimate.Cast cast, String key, float volume, float pitch)
    {
        // Sound failures are logged every time; they do not touch the failures counter.
        try
        {
            IvanUltimate.sound(
                cast,
                key,
                volume,
                pitch
            );
        }
        catch(Exception e)
        {
            System.err.println(
                "[CALRAREL VFX70] sound "
                    + key
                    + ": "
                    + e
            );
        }
    }

    private static void particle(
        IvanUltimate.Cast cast,
        String name,
        Object point,
        int count,
        double spread
    )
    {
        try
        {
            // The arguments are reordered for IvanUltimate.particle, which takes the same spread
            // on all three axes and the count last.
            IvanUltimate.particle(
                cast,
                name,
                point,
                spread,
                spread,
                spread,
                count
            );
        }
        catch(Exception e)
        {
            // Only the first three particle errors are logged, and earlier cmd or tick failures
            // also count towards those three.
            if(failures++ < 3)
            {
                System.err.println(
                    "[CALRAREL VFX70] particle "
                        + name
                        + ": "
                        + e
                );
            }
        }
    }

    /**
     * Runs a command through the server's command dispatcher with the caster's source. Only a
     * numeric result above zero counts as success. Zero, a non-number or an exception returns
     * false.
     */
    private static boolean cmd(IvanUltimate.Cast cast, String command)
    {
        try
        {
            // Commands go to the dispatcher with cast.source as given, so they run with that
            // source's position and level.
            Object commands =
                PartyUltimate.call(cast.server, "getCommands");

            Object result =
                PartyUltimate.call(
                    commands,
                    "performPrefixedCommand",
                    cast.source,
                    command
                );

            if(result instanceof Number number && number.intValue() > 0)
            {
                return true;
            }

            // This branch and the catch below share the throttle, so at most twelve command
            // problems are printed in the whole run, and fewer if particle or tick errors came
            // first.
            if(failures++ < 12)
            {
                System.err.println(
                    "[CALRAREL VFX70] command returned "
                        + result
                        + " :: "
                        + command
                );
            }
        }
        catch(Exception e)
        {
            if(failures++ < 12)
            {
                System.err.println(
                    "[CALRAREL VFX70] command failed "
                        + e
                        + " :: "
                        + command
                );
            }
        }

        return false;
    }

    /**
     * Each display gets three tags. The shared "calrarel_vfx70", the scene tag used by remove() and
     * tick(), and a part tag ("calrarel70_lift", "calrarel70_still" or "calrarel70_bolt") that
     * decides which entities tick() moves. The model resolves to "calrarel_legacy:uriel70_" plus
     * model.
     */
    private static boolean display(
        IvanUltimate.Cast cast,
        String sceneTag,
        String partTag,
        String model,
        Object at,
        float sx,
        float sy,
        float sz,
        float radians
    )
    {
        // Scale values are printed with four decimals and an f suffix, so 0.92 becomes 0.9200f.
        // width 4f and height 4f set the display's box, and view_range 3f scales how far away it
        // renders.
        try
        {
            // left_rotation is a quaternion for a turn of radians about the Y axis: (0, sin(r/2),
            // 0, cos(r/2)). For r = π/2 both parts are 0.70711. teleport_duration 2 lets later tp
            // moves interpolate over two ticks. Locale.ROOT keeps dots in the numbers.
            String command =
                String.format(
                    Locale.ROOT,
                    "summon minecraft:item_display %s {"
                        + "Tags:[\"archeon_vfx70\",\"%s\",\"%s\"],"
                        + "item:{id:\"minecraft:paper\",count:1,"
                        + "components:{\"minecraft:item_model\":\"calrarel_legacy:uriel70_%s\"}},"
                        + "item_display:\"none\",billboard:\"fixed\","
                        + "brightness:{sky:15,block:15},view_range:3f,width:4f,height:4f,"
                        + "shadow_radius:0f,teleport_duration:2,"
                        + "transformation:{translation:[0f,0f,0f],"
                        + "left_rotation:[0f,%.5ff,0f,%.5ff],"
                        + "scale:[%.4ff,%.4ff,%.4ff],"
                        + "right_rotation:[0f,0f,0f,1f]}}",
                    xyz(at),
                    sceneTag,
                    partTag,
                    model,
                    Math.sin(radians / 2f),
                    Math.cos(radians / 2f),
                    sx,
                    sy,
                    sz
                );

            // The summon's own result is the return value, which is how chains tells whether any
            // part appeared.
            return cmd(cast, command);
        }
        catch(Exception e)
        {
            // A formatting error, such as a failed coordinate read, also returns false, just like
            // a rejected summon.
            System.err.println("[CALRAREL VFX70] display: " + e);
            return false;
        }
    }

    /**
     * Kills the scene's entities but leaves the scene in ACTIVE. Every caller removes it from the
     * list itself.
     */
    private static void remove(Scene scene)
    {
        // The kill selects on the scene tag only, so all parts go at once whatever their part tag.
        cmd(
            scene.cast,
            "kill @e[type=minecraft:item_display,tag="
                + scene.tag
                + "]"
        );

        ACTIVE_TAGS.remove(scene.tag);
    }

    private static Scene scene(
        String kind,
        IvanUltimate.Cast cast,
        Object from,
        Object to,
        int max
    )
    {
        // Evicting before the add keeps ACTIVE at most LIMIT long. The evicted scene's entities
        // are killed at once.
        if(ACTIVE.size() >= LIMIT)
        {
            // ACTIVE.remove(0) returns the oldest scene, and remove() then kills it. With LIMIT
            // 60, the 61st live scene pushes out the first.
            remove(ACTIVE.remove(0));
        }

        String tag = tag();

        Scene scene =
            new Scene(
                kind,
                cast,
                from,
                to,
                max,
                tag
            );

        // The scene joins ACTIVE before any display is summoned. If a later step in the caller
        // throws, the scene still expires through tick() and its displays are killed then.
        ACTIVE.add(scene);
        ACTIVE_TAGS.add(tag);

        return scene;
    }

    /**
     * The scene lasts 65 ticks. tick() lifts the columns and cuff, and the amber seal stays put.
     */
    static void chains(IvanUltimate.Cast cast, Object target, String name)
    {
        try
        {
            // The target's position is used as both from and to, and it is captured once; the
            // scene does not follow the target afterwards.
            Object base =
                PartyUltimate.pos(target);

            Scene scene =
                scene(
                    "chains",
                    cast,
                    base,
                    base,
                    65
                );

            // ok is true if any of the five parts spawned. The scene is dropped only when every
            // part failed.
            boolean ok = false;

            // Three columns 120 degrees apart at radius 0.82. Each is turned to its angle and
            // starts 1.45 below the target.
            for(int i = 0; i < 3; i++)
            {
                // angle is 0, 2π/3 and 4π/3. For i = 0 the column sits at offset (0.82, -1.45, 0)
                // and is turned 0 rad.
                double angle =
                    Math.PI * 2.0 * i / 3.0;

                Object column =
                    pos(
                        base,
                        Math.cos(angle) * 0.82,
                        -1.45,
                        Math.sin(angle) * 0.82
                    );

                // |= evaluates the display call every time, so all parts are tried even after one
                // succeeds.
                ok |=
                    display(
                        cast,
                        scene.tag,
                        "calrarel70_lift",
                        "chain_column",
                        column,
                        0.92f,
                        1.60f,
                        0.92f,
                        (float) angle
                    );
            }

            // The cuff is centred under the target, 1.30 below, and is lifted together with the
            // columns.
            ok |=
                display(
                    cast,
                    scene.tag,
                    "calrarel70_lift",
                    "chain_cuff",
                    pos(base, 0, -1.30, 0),
                    1.25f,
                    0.68f,
                    1.25f,
                    0f
                );

            // The seal is tagged still, so the lift tp in tick() leaves it 0.02 above the target's
            // position.
            ok |=
                display(
                    cast,
                    scene.tag,
                    "calrarel70_still",
                    "seal_amber",
                    pos(base, 0, 0.02, 0),
                    2.35f,
                    0.18f,
                    2.35f,
                    0f
                );

            // remove() kills whatever did spawn, and ACTIVE.remove drops the scene so tick() never
            // runs it.
            if(!ok)
            {
                remove(scene);
                ACTIVE.remove(scene);

                PartyUltimate.msg(
                    cast.p,
                    "§cНе создались 3D-цепи. См. [CALRAREL VFX70] в server/latest.log"
                );

                return;
            }

            // Smoke, crit and the cast sound run only when at least one part spawned.
            particle(
                cast,
                "large_smoke",
                base,
                18,
                0.35
            );

            particle(
                cast,
                "crit",
                base,
                28,
                0.62
            );

            sound(
                cast,
                "uriel67_chains_cast",
                1.15f,
                0.70f
            );

            // Success is logged with the caller's name and the scene tag that every spawned part
            // carries.
            System.out.println(
                "[CALRAREL VFX70] 3D chains spawned for "
                    + name
                    + " with tag "
                    + scene.tag
            );
        }
        catch(Exception e)
        {
            System.err.println("[CALRAREL VFX70] chains: " + e);
        }
    }

    /**
     * The scene lasts 21 ticks. Display failures here are not checked.
     */
    static void magma(IvanUltimate.Cast cast, Object center)
    {
        try
        {
            // The centre is both from and to; the rings and lava puffs in tick() use from.
            Scene scene =
                scene(
                    "magma",
                    cast,
                    center,
                    center,
                    21
                );

            // The red seal lies 0.09 above the centre, 5.5 wide and tagged still.
            display(
                cast,
                scene.tag,
                "calrarel70_still",
                "seal_red",
                pos(center, 0, 0.09, 0),
                5.50f,
                0.12f,
                5.50f,
                0f
            );

            // Eight spires every 45 degrees at radius 2.4, starting 0.8 below the centre.
            for(int i = 0; i < 8; i++)
            {
                // angle = π·i/4 gives 0, π/4 … 7π/4, and each spire is turned to its own angle.
                double angle =
                    Math.PI * i / 4.0;

                Object spire =
                    pos(
                        center,
                        Math.cos(angle) * 2.4,
                        -0.8,
                        Math.sin(angle) * 2.4
                    );

                // Each spire is 1.0 wide and 1.55 tall. Because it is tagged lift, it rises in
                // tick() while the seal does not.
                display(
                    cast,
                    scene.tag,
                    "calrarel70_lift",
                    "spire_red",
                    spire,
                    1.00f,
                    1.55f,
                    1.00f,
                    (float) angle
                );
            }

            sound(
                cast,
                "ss92_grav_assemble",
                1.12f,
                0.72f
            );

            sound(
                cast,
                "legion61_rise_red",
                1.40f,
                0.75f
            );

            // Lava and sparks here are the opening burst; tick() adds flame rings on even ticks up
            // to 10.
            particle(
                cast,
                "lava",
                center,
                52,
                1.80
            );

            particle(
                cast,
                "electric_spark",
                center,
                65,
                2.30
            );
        }
        catch(Exception e)
        {
            System.err.println("[CALRAREL VFX70] magma: " + e);
        }
    }

    /**
     * The scene lasts 64 ticks, with from set to origin and to set to target.
     */
    static void acid(IvanUltimate.Cast cast, Object origin, Object target)
    {
        try
        {
            Scene scene =
                scene(
                    "acid",
                    cast,
                    origin,
                    target,
                    64
                );

            // The green seal sits 1.25 below origin and stays in place for the whole 64 ticks.
            display(
                cast,
                scene.tag,
                "calrarel70_still",
                "seal_green",
                pos(origin, 0, -1.25, 0),
                2.30f,
                0.14f,
                2.30f,
                0f
            );

            // Spawned at origin. tick() carries it to target over seven ticks.
            boolean projectile =
                display(
                    cast,
                    scene.tag,
                    "calrarel70_bolt",
                    "acid_bolt",
                    origin,
                    1.65f,
                    1.65f,
                    1.65f,
                    0f
                );

            // A missing bolt is only logged. The scene still runs, and its tp commands then select
            // no entity.
            if(!projectile)
            {
                System.err.println(
                    "[CALRAREL VFX70] acid projectile entity did not spawn"
                );
            }

            sound(
                cast,
                "ss92_gungnir_release",
                1.10f,
                1.20f
            );

            sound(
                cast,
                "legion61_rise_green",
                1.20f,
                0.75f
            );
        }
        catch(Exception e)
        {
            System.err.println("[CALRAREL VFX70] acid: " + e);
        }
    }

    /**
     * The scene lasts 24 ticks. The target seal is turned π/4 relative to the origin seal.
     */
    static void ice(IvanUltimate.Cast cast, Object origin, Object target)
    {
        try
        {
            // The origin seal, the target seal and the spikes are all summoned before the sounds.
            // Only the spikes are lifted by tick().
            Scene scene =
                scene(
                    "ice",
                    cast,
                    origin,
                    target,
                    24
                );

            // Both seals sit 0.10 above their points and use the same model and scale; only the
            // rotation differs.
            display(
                cast,
                scene.tag,
                "calrarel70_still",
                "seal_blue",
                pos(origin, 0, 0.10, 0),
                3.30f,
                0.15f,
                3.30f,
                0f
            );

            display(
                cast,
                scene.tag,
                "calrarel70_still",
                "seal_blue",
                pos(target, 0, 0.10, 0),
                3.30f,
                0.15f,
                3.30f,
                (float) (Math.PI / 4.0)
            );

            // dx, dy and dz span the whole path. dy only tilts the spike line and does not affect
            // the count.
            double dx =
                x(target) - x(origin);

            double dy =
                y(target) - y(origin);

            double dz =
                z(target) - z(origin);

            // The spike count uses horizontal distance only, one spike per 1.2 blocks, clamped to
            // 2..9. A 6-block gap gives 5 spikes, anything under 3.6 blocks gives 2, and 10.8 or
            // more gives 9.
            int spikes =
                Math.min(
                    9,
                    Math.max(
                        2,
                        (int) (
                            Math.hypot(dx, dz)
                                / 1.20
                        )
                    )
                );

            for(int i = 0; i < spikes; i++)
            {
                // Each spike sits at the middle of its equal segment. With 4 spikes q is 0.125,
                // 0.375, 0.625 and 0.875, so none lands on origin or target. Height follows dy,
                // starting 0.70 below the line.
                double q =
                    (i + 0.5) / spikes;

                // Example with origin (0, 64, 0) and target (6, 64, 0): there are 5 spikes, at x =
                // 0.6, 1.8, 3.0, 4.2 and 5.4, each starting at y = 63.3.
                Object spike =
                    pos(
                        origin,
                        dx * q,
                        -0.70 + dy * q,
                        dz * q
                    );

                // Rotation q·12 radians changes along the line, about 1.5 rad between neighbours
                // when there are 8 spikes.
                display(
                    cast,
                    scene.tag,
                    "calrarel70_lift",
                    "spire_blue",
                    spike,
                    1.10f,
                    1.70f,
                    1.10f,
                    (float) (q * 12.0)
                );
            }

            sound(
                cast,
                "ss92_grav_flight",
                1.25f,
                1.25f
            );

            sound(
                cast,
                "legion61_rise_blue",
                1.10f,
                0.95f
            );

            // The snow and soul fire burst is at the target, while the rings from tick() are
            // centred on from, the origin.
            particle(
                cast,
                "snowflake",
                target,
                68,
                1.20
            );

            particle(
                cast,
                "soul_fire_flame",
                target,
                58,
                1.35
            );
        }
        catch(Exception e)
        {
            System.err.println("[CALRAREL VFX70] ice: " + e);
        }
    }

    /**
     * Advances every scene by one tick and removes those that reached max. t is raised before the
     * switch, so the first tick sees t = 1.
     */
    static void tick()
    {
        Iterator<Scene> iterator =
            ACTIVE.iterator();

        while(iterator.hasNext())
        {
            Scene scene =
                iterator.next();

            // t is raised before the switch, so even a scene whose branch throws reaches max and
            // is removed.
            scene.t++;

            try
            {
                // A kind with no case falls through untouched, so such a scene only counts up to
                // max and is then removed.
                switch(scene.kind)
                {
                    case "chains":
                    {
                        // Nine steps of 0.205 lift the parts 1.845 blocks. The columns end about
                        // 0.395 above the target and the cuff about 0.545.
                        if(scene.t <= 9)
                        {
                            // tp ~ ~0.205 ~ is relative to each display's own position, so every
                            // lifted part keeps its layout around the target while rising.
                            cmd(
                                scene.cast,
                                "execute as @e[type=minecraft:item_display,tag="
                                    + scene.tag
                                    + ",tag=calrarel70_lift] at @s run tp @s ~ ~0.205 ~"
                            );
                        }

                        // Fires at t = 7, 14, … 49.
                        if(scene.t % 7 == 0 && scene.t < 55)
                        {
                            // The sparkle is 1.0 to 1.1 above from, the target's position at cast
                            // time, not where the target is now.
                            particle(
                                scene.cast,
                                "enchanted_hit",
                                pos(scene.from, 0, 1.0, 0),
                                12,
                                0.45
                            );

                            particle(
                                scene.cast,
                                "electric_spark",
                                pos(scene.from, 0, 1.1, 0),
                                5,
                                0.35
                            );
                        }

                        // The release sound plays at t = 52, thirteen ticks before the scene ends
                        // at 65.
                        if(scene.t == 52)
                        {
                            sound(
                                scene.cast,
                                "uriel67_chains_release",
                                0.80f,
                                1.10f
                            );
                        }

                        break;
                    }

                    case "magma":
                    {
                        // Eight steps of 0.145 raise the spires 1.16 blocks, ending about 0.36
                        // above the centre.
                        if(scene.t <= 8)
                        {
                            cmd(
                                scene.cast,
                                "execute as @e[type=minecraft:item_display,tag="
                                    + scene.tag
                                    + ",tag=calrarel70_lift] at @s run tp @s ~ ~0.145 ~"
                            );
                        }

                        // Rings fire at t = 2, 4, 6, 8 and 10.
                        if(scene.t <= 11 && scene.t % 2 == 0)
                        {
                            // Each ring is 28 flame points at radius 3 around from, plus a lava
                            // puff at the centre.
                            ring(
                                scene,
                                "flame",
                                3.0,
                                28
                            );

                            particle(
                                scene.cast,
                                "lava",
                                scene.from,
                                23,
                                1.0
                            );
                        }

                        // The burst sound plays once, at t = 3, while the spires are still rising.
                        if(scene.t == 3)
                        {
                            sound(
                                scene.cast,
                                "ss92_grav_burst",
                                1.25f,
                                0.75f
                            );
                        }

                        break;
                    }

                    case "acid":
                    {
                        // The bolt flies in a straight line with q = t/7, so it reaches scene.to
                        // exactly at t = 7, when the burst below fires.
                        if(scene.t <= 7)
                        {
                            // At t = 1, q is about 0.143, so the bolt covers one seventh of the
                            // path each tick.
                            double q =
                                scene.t / 7.0;

                            Object bolt =
                                pos(
                                    scene.from,
                                    (x(scene.to) - x(scene.from)) * q,
                                    (y(scene.to) - y(scene.from)) * q,
                                    (z(scene.to) - z(scene.from)) * q
                                );

                            // Unlike the lift steps, this tp is absolute and places the bolt at
                            // the computed point each tick.
                            cmd(
                                scene.cast,
                                "tp @e[type=minecraft:item_display,tag="
                                    + scene.tag
                                    + ",tag=calrarel70_bolt] "
                                    + xyz(bolt)
                            );

                            // Trail particles are drawn at each bolt position, including the last
                            // one at t = 7.
                            particle(
                                scene.cast,
                                "composter",
                                bolt,
                                18,
                                0.25
                            );

                            particle(
                                scene.cast,
                                "spore_blossom_air",
                                bolt,
                                10,
                                0.12
                            );
                        }

                        // The landing parts are tagged still, so no lift step moves them. They
                        // stay until the scene ends at t = 64.
                        if(scene.t == 7)
                        {
                            display(
                                scene.cast,
                                scene.tag,
                                "calrarel70_still",
                                "seal_green",
                                pos(scene.to, 0, 0.10, 0),
                                6.50f,
                                0.17f,
                                6.50f,
                                0f
                            );

                            // Seven small spires on a radius-2 circle around to, spaced 2π/7 apart
                            // and each turned to its angle.
                            for(int i = 0; i < 7; i++)
                            {
                                double angle =
                                    Math.PI * 2.0 * i / 7.0;

                                display(
                                    scene.cast,
                                    scene.tag,
                                    "calrarel70_still",
                                    "spire_green",
                                    pos(
                                        scene.to,
                                        Math.cos(angle) * 2.0,
                                        0,
                                        Math.sin(angle) * 2.0
                                    ),
                                    0.80f,
                                    0.80f,
                                    0.80f,
                                    (float) angle
                                );
                            }

                            // The landing sound and bursts play once, on the same tick the bolt
                            // arrives.
                            sound(
                                scene.cast,
                                "ss92_grav_burst",
                                1.10f,
                                1.40f
                            );

                            particle(
                                scene.cast,
                                "composter",
                                scene.to,
                                70,
                                1.40
                            );

                            particle(
                                scene.cast,
                                "spore_blossom_air",
                                scene.to,
                                55,
                                1.50
                            );
                        }

                        // Rings fire at t = 8, 16, … 64, centred on scene.to.
                        if(scene.t > 7 && scene.t % 8 == 0)
                        {
                            // Sixteen composter points at radius 3.8. With max 64, the last ring
                            // fires on the same tick the scene is removed.
                            ring(
                                scene,
                                "composter",
                                3.8,
                                16
                            );
                        }

                        break;
                    }

                    case "ice":
                    {
                        // Seven steps of 0.13 raise the spikes 0.91 blocks, from 0.70 below the
                        // line to 0.21 above it.
                        if(scene.t <= 7)
                        {
                            // Lift steps move the spikes but not the two seals, which are tagged
                            // still.
                            cmd(
                                scene.cast,
                                "execute as @e[type=minecraft:item_display,tag="
                                    + scene.tag
                                    + ",tag=calrarel70_lift] at @s run tp @s ~ ~0.13 ~"
                            );
                        }

                        // Snowflake rings fire on t = 2, 4 … 12 around the origin, six in all. The
                        // scene then runs on until 24 with no further effects.
                        if(scene.t < 13 && scene.t % 2 == 0)
                        {
                            ring(
                                scene,
                                "snowflake",
                                2.5,
                                20
                            );
                        }

                        if(scene.t == 3)
                        {
                            sound(
                                scene.cast,
                                "ss92_grav_burst",
                                1.10f,
                                1.40f
                            );
                        }

                        break;
                    }
                }
            }
            catch(Exception e)
            {
                // Errors are caught per scene, so one failing scene does not stop the loop. Its
                // expiry check below still runs.
                if(failures++ < 5)
                {
                    System.err.println(
                        "[CALRAREL VFX70] tick "
                            + scene.kind
                            + ": "
                            + e
                    );
                }
            }

            // Removal happens on the tick t reaches max, after that tick's effects.
            // iterator.remove keeps the iteration valid.
            if(scene.t >= scene.max)
            {
                remove(scene);
                iterator.remove();
            }
        }
    }

    /**
     * Places count single particles evenly round a circle 0.15 above the centre. The circle turns
     * by 0.045 rad per tick of scene.t. Acid rings centre on scene.to, all others on scene.from.
     */
    private static void ring(
        Scene scene,
        String particle,
        double radius,
        int count
    ) throws Exception
    {
        // Makes one particle call per point, so each 28-point magma ring makes 28 calls every time
        // it fires.
        for(int i = 0; i < count; i++)
        {
            // Angles are evenly spaced by 2π/count and shifted by t·0.045, so a ring at t = 8 is
            // rotated 0.36 rad from the t = 0 layout.
            double angle =
                Math.PI * 2.0 * i / count
                    + scene.t * 0.045;

            Object base =
                scene.kind.equals("acid")
                    ? scene.to
                    : scene.from;

            Object point =
                pos(
                    base,
                    Math.cos(angle) * radius,
                    0.15,
                    Math.sin(angle) * radius
                );

            // Each point is one particle with spread 0.04, so the ring reads as a thin line.
            particle(
                scene.cast,
                particle,
                point,
                1,
                0.04
            );
        }
    }
}
