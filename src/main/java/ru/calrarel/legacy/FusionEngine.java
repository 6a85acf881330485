/*
 * Runs cooperative fusion ultimates. Brigadier commands create or confirm a multi-player request,
 * and an accepted request becomes a Scene that tick() animates frame by frame. A mask of up to
 * eight hero bits selects the members: invite() picks the nearest ready player for each required
 * role, every member's UUID points at the one shared Request in pending, and confirm collects
 * acceptances until all members have confirmed. Active scenes live in a static list that tick()
 * advances each server tick, ending a scene when a member leaves, dies, changes level, strays too
 * far, or its duration runs out. Effects are summoned item displays whose tags are recorded so
 * frame() can grow and kill them, and end() removes everything carrying the scene's tag.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Fusion orchestration. */
public final class FusionEngine {
    /**
     * Keyed by every participant's UUID, with all keys pointing at the same Request object, so any
     * member can look up, confirm or cancel it. Removal must therefore go by identity through
     * remove(), not by a single key.
     */
    static final Map<UUID, Request> pending = new HashMap<>();

    /**
     * Scenes currently playing, in start order. tick() advances and prunes them, and busy() scans
     * them to keep a player out of two fusions at once.
     */
    static final List<Scene> active = new ArrayList<>();

    /**
     * Pending invitation: the chosen players, the hero mask they must still cover, an expiry on
     * the PartyUltimate tick counter and the set of UUIDs that have confirmed.
     */
    static class Request {
        final Object leader;

        final List<Object> players;

        final int mask;

        final long expires;

        final Set<UUID> accepted = new HashSet<>();

        Request(Object leader, List<Object> players, int mask) throws Exception {
            this.leader = leader;
            // Copied so later changes to the caller's list cannot alter the member order used for
            // messages and validation.
            this.players = List.copyOf(players);
            this.mask = mask;
            // Expires 300 ticks after creation; tick() and validate() treat the request as dead
            // once the counter is strictly greater than this.
            expires = PartyUltimate.tick + 300L;
            // The leader counts as confirmed from the start, so a two-player request completes on
            // the partner's single confirm.
            accepted.add(PartyUltimate.id(leader));
        }
    }

    /**
     * One playing fusion: timing values derived once from the mask, the effect context fx that
     * owns spawned displays, and the per-scene tick counter t.
     */
    static class Scene {
        final IvanUltimate.Cast fx;

        final List<Object> players;

        final int mask;

        final boolean preview;

        /**
         * Hero indices present in the mask, used as slots on the eight-point circle of node().
         */
        final int[] heroes;

        /**
         * Pair codes that frame() decodes with FusionPlan.pair into two hero slots for sweep().
         */
        final int[] pairs;

        /**
         * Tick at which the main blast and damage happen; most of the timeline is scheduled
         * relative to it.
         */
        final int hit;

        /**
         * Tick at which tick() ends the scene.
         */
        final int end;

        /**
         * Damage radius around the centre. It also sizes the rings, and radius + 24 is the leash
         * distance checked in tick().
         */
        final double radius;

        /**
         * Incremented once per frame() and starting at 0, so the first frame runs with t == 1.
         */
        int t;

        final List<String> tags = new ArrayList<>();

        Scene(Object leader, List<Object> players, int mask, boolean preview) throws Exception {
            this.players = List.copyOf(players);
            this.mask = mask;
            this.preview = preview;
            heroes = FusionPlan.members(mask);
            pairs = FusionPlan.pairs(mask);
            hit = FusionPlan.hit(mask);
            end = FusionPlan.duration(mask);
            radius = FusionPlan.radius(mask);
            fx = new IvanUltimate.Cast(leader, PartyUltimate.source(leader), PartyUltimate.server);
            // A random hex suffix gives each scene a unique tag, so end() can kill exactly this
            // scene's displays.
            fx.tag = "fusion92_" + UUID.randomUUID().toString().replace("-", "");
            // Entity search box for damage(): the leader's bounding box grown by radius + 8
            // blocks.
            fx.box = PartyUltimate.call(PartyUltimate.call(leader, "getBoundingBox"), "inflate", radius + 8.0);
            // Previews keep the cast's default centre; real fusions move it to the average
            // position of all members. Example: members at x = 0 and x = 10 with the cast centred
            // at x = 4 give an offset of 5 - 4 = 1, putting the centre at x = 5.
            if (!preview) {
                Object c = fx.center;
                double x = 0, y = 0, z = 0;
                for (Object q : players) {
                    Object ppos = PartyUltimate.pos(q);
                    x += IvanUltimate.n(ppos, "x");
                    y += IvanUltimate.n(ppos, "y");
                    z += IvanUltimate.n(ppos, "z");
                }
                // Real scenes come from a Request whose player list always starts with the leader,
                // so n is at least one.
                int n = players.size();
                fx.center = PartyUltimate.add(c, x / n - IvanUltimate.n(c, "x"), y / n - IvanUltimate.n(c, "y"),
                        z / n - IvanUltimate.n(c, "z"));
            }
        }
    }

    /**
     * Resolves the executing player from a brigadier context; getPlayerOrException throws when the
     * source is not a player, which fails the command.
     */
    static Object player(Object ctx) throws Exception {
        return PartyUltimate.call(PartyUltimate.call(ctx, "getSource"), "getPlayerOrException");
    }

    /**
     * Reads the "mask" argument declared by arg(), so only handlers built on arg() may call it.
     */
    static int mask(Object c) throws Exception {
        return (Integer) PartyUltimate.staticCall("com.mojang.brigadier.arguments.IntegerArgumentType", "getInteger", c,
                "mask");
    }

    /**
     * Integer argument limited to 1..255, which is any non-empty combination of eight hero bits;
     * FusionPlan.valid applies the finer rule.
     */
    static Object arg() throws Exception {
        return PartyUltimate.staticCall("com.mojang.brigadier.builder.RequiredArgumentBuilder", "argument", "mask",
                PartyUltimate.staticCall("com.mojang.brigadier.arguments.IntegerArgumentType", "integer", 1, 255));
    }

    /**
     * Permission test borrowed from the vanilla gamemode node: the source passes only if that node
     * exists and accepts it, and any reflective failure denies access.
     */
    static boolean admin(Object dispatcher, Object source) {
        try {
            Object root = PartyUltimate.call(dispatcher, "getRoot");
            Object gamemode = PartyUltimate.call(root, "getChild", "gamemode");
            return gamemode != null && Boolean.TRUE.equals(PartyUltimate.call(gamemode, "canUse", source));
        } catch (Exception ex) {
            return false;
        }
    }

    static void child(Object parent, Object next) throws Exception {
        PartyUltimate.call(parent, "then", next);
    }

    public static void register(Object dispatcher) {
        try {
            Object root = PartyUltimate.literal("archeonfusion");
            Object preview = PartyUltimate.literal("preview");
            PartyUltimate.call(preview, "requires",
                    (Predicate<Object>) s -> admin(dispatcher, s));
            child(preview, PartyUltimate.handler(arg(), c -> preview(player(c), mask(c))));
            child(root, preview);
            Object invite = PartyUltimate.literal("invite");
            child(invite, PartyUltimate.handler(arg(), c -> invite(player(c), mask(c))));
            child(root, invite);
            // confirm passes the raw context because request() resolves the player itself and is
            // also a public entry point.
            child(root, PartyUltimate.handler(PartyUltimate.literal("confirm"), c -> request(c)));
            child(root, PartyUltimate.handler(PartyUltimate.literal("cancel"), c -> cancel(player(c))));
            PartyUltimate.call(dispatcher, "register", root);
        } catch (Exception ex) {
            throw new IllegalStateException("Fusion commands", ex);
        }
    }

    /**
     * True when the player is a member of any active scene, previews included; lookup errors count
     * as not busy.
     */
    public static boolean busy(Object player) {
        try {
            UUID id = PartyUltimate.id(player);
            for (Scene s : active)
                for (Object q : s.players)
                    if (PartyUltimate.id(q).equals(id))
                        return true;
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Compares level objects by identity, so two players match only when they stand in the very
     * same loaded level.
     */
    static boolean sameLevel(Object a, Object b) throws Exception {
        return PartyUltimate.call(a, "level") == PartyUltimate.call(b, "level");
    }

    static boolean nearby(Object a, Object b) throws Exception {
        // The 16-block range is written as its square, 256, matching the squared form used for
        // every distance threshold in this class.
        return sameLevel(a, b) && PartyUltimate.dist(PartyUltimate.pos(a), PartyUltimate.pos(b)) <= 16.0 * 16;
    }

    /**
     * A player qualifies only when PartyUltimate considers them ready and they are not already in
     * a playing scene.
     */
    static boolean ready(Object player) throws Exception {
        return PartyUltimate.ready(player) && !busy(player);
    }

    static void say(Object player, String message) {
        PartyUltimate.msg(player, message);
    }

    /**
     * Starts a solo preview scene for the caller. Preview scenes skip damage and healing and can
     * be stopped with cancel. Returns 1 on success and 0 on refusal, as brigadier command results.
     */
    static int preview(Object owner, int mask) throws Exception {
        if (!FusionPlan.valid(mask)) { say(owner, "§cВыбери от 2 до 8 героев."); return 0; }
        if (!ready(owner)) { say(owner, "§cСначала дождись завершения ульты."); return 0; }
        start(owner, List.of(owner), mask, true);
        return 1;
    }

    /**
     * Identity match removes every member's entry for this request in one pass and leaves other
     * requests untouched.
     */
    static void remove(Request r) {
        pending.values().removeIf(v -> v == r);
    }

    /**
     * A pending request takes priority, and any member, not only the leader, can cancel it for
     * all. Without one, the first preview scene containing the player is ended; real fusions
     * cannot be cancelled here.
     */
    static int cancel(Object player) throws Exception {
        Request r = pending.get(PartyUltimate.id(player));
        if (r != null) {
            remove(r);
            for (Object q : r.players)
                say(q, "§7Объединение отменено.");
            return 1;
        }
        // Iterates over a copy because the matching scene is removed from active inside the loop.
        for (Scene s : new ArrayList<>(active))
            if (s.preview && s.players.contains(player)) {
                // end() does not remove the scene from active, so the removal must follow it.
                end(s);
                active.remove(s);
                return 1;
            }
        return 0;
    }

    /**
     * Builds a request for the leader's mask. The leader must hold one of the mask's heroes, and
     * for every other hero the nearest eligible player with that role is chosen. If any hero has
     * no candidate, it fails with a message and changes no state.
     */
    static int invite(Object leader, int mask) throws Exception {
        PartyExtras.syncNiks();
        if (!FusionPlan.valid(mask) || !ready(leader)) { say(leader, "§cНевозможно начать объединение."); return 0; }
        int leaderSlot = FusionPlan.bit(PartyUltimate.roles.get(PartyUltimate.id(leader)));
        // Rejects leaders whose own role bit is absent from the requested mask.
        if ((mask & leaderSlot) == 0) { say(leader, "§cВключи своего назначенного героя в состав."); return 0; }
        if (pending.containsKey(PartyUltimate.id(leader))) { say(leader, "§cСначала отмени текущий запрос."); return 0; }
        List<Object> players = new ArrayList<>();
        players.add(leader);
        for (int h : FusionPlan.members(mask)) {
            // Skips the hero whose bit equals the leader's slot, because the leader already fills
            // it.
            if ((1 << h) == leaderSlot) continue;
            Object best = null;
            // Starting just above 256 means only candidates within the squared 16-block range can
            // win; on a tie the first player found is kept.
            double distance = 16.0 * 16 + 1;
            for (Object p : PartyUltimate.players()) {
                // Candidates must hold exactly this hero's role, stand near the leader, be ready
                // and not already belong to another pending request.
                if (p == leader || !FusionPlan.IDS[h].equals(PartyUltimate.roles.get(PartyUltimate.id(p))) || !nearby(leader, p) || !ready(p) || pending.containsKey(PartyUltimate.id(p))) continue;
                double current = PartyUltimate.dist(PartyUltimate.pos(leader), PartyUltimate.pos(p));
                if (current < distance) { distance = current; best = p; }
            }
            if (best == null) { say(leader, "§cНет готового игрока: " + FusionPlan.NAMES[h] + " (радиус 16 блоков)."); return 0; }
            players.add(best);
        }
        Request request = new Request(leader, players, mask);
        // Members are registered only after every hero found a player, so a failed search leaves
        // pending unchanged.
        for (Object p : players) pending.put(PartyUltimate.id(p), request);
        for (Object p : players) say(p, "§d" + FusionPlan.title(mask) + " §7— " + (p == leader ? "ожидание подтверждений" : "F9 подтвердить участие") + " (15 сек.)");
        return 1;}

    /**
     * Handles confirm. With a pending request it validates the request and records the caller's
     * acceptance, starting the real scene once every member has confirmed. Because accepted is a
     * set, repeated confirms by one player do not advance the count. Without a request it looks
     * for a partner and calls invite() with a two-hero mask.
     */
    public static int request(Object ctx) throws Exception {
        PartyExtras.syncNiks();
        Object player = player(ctx);
        UUID id = PartyUltimate.id(player);
        Request request = pending.get(id);
        if (request != null) {
            // A stale or broken request is dropped for all members rather than only refusing this
            // confirm.
            if (!validate(request)) { remove(request); for (Object p : request.players) say(p, "§cЗапрос истёк или состав недоступен."); return 0; }
            request.accepted.add(id);
            // The request leaves pending before start(), so its members are no longer tied to it
            // while the scene runs.
            if (request.accepted.size() == request.players.size()) { remove(request); start(request.leader, request.players, request.mask, false); }
            else for (Object p : request.players) say(p, "§bПодтверждено " + request.accepted.size() + "/" + request.players.size());
            return 1;
        }
        // Auto-pairing path: the caller becomes leader, and the nearest ready ally with a
        // different hero role becomes the partner.
        int slot = FusionPlan.bit(PartyUltimate.roles.get(id));
        if (slot == 0 || !ready(player)) { say(player, "§7Назначь героя и дождись готовности."); return 0; }
        Object best = null;
        double distance = 16.0 * 16 + 1;
        for (Object p : PartyUltimate.players()) {
            int bit = FusionPlan.bit(PartyUltimate.roles.get(PartyUltimate.id(p)));
            if (p == player || bit == 0 || bit == slot || !nearby(player, p) || !ready(p) || pending.containsKey(PartyUltimate.id(p))) continue;
            double current = PartyUltimate.dist(PartyUltimate.pos(player), PartyUltimate.pos(p));
            if (current < distance) { distance = current; best = p; }
        }
        if (best == null) { say(player, "§7Нет готового союзника рядом (16 блоков)."); return 0; }
        // Example: a caller with slot 0b0001 and a partner whose role bit is 0b0100 produce
        // invite(player, 5), a two-hero request in which the partner still has to confirm.
        return invite(player, slot | FusionPlan.bit(PartyUltimate.roles.get(PartyUltimate.id(best))));
    }

    /**
     * Rechecks a request before accepting a confirm. It must not be expired, and each member must
     * still be the same online player object, ready and near the leader. The members' current
     * roles must also OR together to exactly the requested mask, so a role change by any member
     * invalidates it.
     */
    static boolean validate(Request r) throws Exception {
        PartyExtras.syncNiks();
        if (PartyUltimate.tick > r.expires) return false;
        int mask = 0;
        for (Object p : r.players) {
            UUID id = PartyUltimate.id(p);
            if (PartyUltimate.player(id) != p || !ready(p) || !nearby(r.leader, p)) return false;
            mask |= FusionPlan.bit(PartyUltimate.roles.get(id));
        }
        return mask == r.mask;
    }

    /**
     * Creates and registers the scene, flags each member in wasBusy and through SceneDirector, and
     * announces the title. The scene first animates on the next tick().
     */
    static void start(Object leader, List<Object> players, int mask, boolean preview) throws Exception {
        Scene scene = new Scene(leader, players, mask, preview);
        active.add(scene);
        for (Object p : players) {
            PartyUltimate.wasBusy.add(PartyUltimate.id(p));
            SceneDirector.markAt(p, "COMBO", scene.fx.center);
            SceneDirector.send(p, "[CALRAREL CINEMA] FUSION " + mask);
            say(p, "§d§l" + FusionPlan.title(mask) + (preview ? " §7(просмотр)" : ""));
        }
    }

    static Object at(Scene s, double x, double y, double z) throws Exception {
        return PartyUltimate.add(s.fx.center, x, y, z);
    }

    /**
     * Places slot on a circle of eight points 45 degrees apart around the centre; slot 2 sits at
     * angle PI/2, giving offset (0, y, radius).
     */
    static Object node(Scene s, int slot, double radius, double y) throws Exception {
        double a = slot * Math.PI / 4.0;
        return at(s, Math.cos(a) * radius, y, Math.sin(a) * radius);
    }

    static void sound(Scene s, String id, double pitch) throws Exception {
        soundAt(s, id, s.fx.center, pitch);
    }

    /**
     * A custom sound is handed to OrbitalAudio first. Only when it reports not playing is it sent
     * as a playsound command to players within 96 blocks.
     */
    static void soundAt(Scene s, String id, Object p, double pitch) throws Exception {
        if (OrbitalAudio.play(s, id, p, pitch)) return;
        IvanUltimate.cmd(s.fx, "playsound calrarel_legacy:" + id + " master @a[distance=..96] " + IvanUltimate.pos(p) + " " + pitch + " 1 0");
    }

    /**
     * Plays a vanilla sound with an explicit volume to players within 96 blocks of the given
     * position.
     */
    static void vanilla(Scene s, String id, Object p, double volume, double pitch) throws Exception {
        IvanUltimate.cmd(s.fx, "playsound minecraft:" + id + " master @a[distance=..96] " + IvanUltimate.pos(p) + " " + volume + " " + pitch + " 0");
    }

    static void particle(Scene s, String id, Object p, double dx, double dy, double dz, int count) throws Exception {
        IvanUltimate.particle(s.fx, id, p, dx, dy, dz, count);
    }

    /**
     * A display that keeps its spawn size for its whole life.
     */
    static void model(Scene s, String model, Object p, double sx, double sy, double sz, boolean fixed, int life) throws Exception {
        expand(s, model, p, sx, sy, sz, sx, sy, sz, fixed, life);
    }

    /**
     * Summons an item display carrying both the scene tag and a unique per-effect tag at scale
     * (fx, fy, fz). It records the display so frame() can later grow it to (tx, ty, tz) and kill
     * it after life ticks. Interpolation length is life - 2 clamped to 1..24, so life 34 gives 24
     * and life 10 gives 8.
     */
    static void expand(Scene s, String model, Object p, double fx, double fy, double fz, double tx, double ty, double tz, boolean fixed, int life) throws Exception {
        String tag = s.fx.tag + "_" + s.fx.seq++;
        String spawnTransform = IvanUltimate.tr(fx, fy, fz, fixed);
        // No target transform is stored when the sizes match, so frame() sends no interpolation
        // for static models.
        String grown = fx == tx && fy == ty && fz == tz ? null : IvanUltimate.tr(tx, ty, tz, fixed);
        // Targets larger than 48 on any axis get a wider culling box and a longer view range, so
        // huge models stay visible from afar.
        int range = Math.max(Math.max(tx, ty), tz) > 48 ? 1 : 0;
        // Only a non-fixed vir_rift55 turns with the viewer about the vertical axis; every other
        // display is fixed.
        String billboard = model.equals("vir_rift55") && !fixed ? "vertical" : "fixed";
        String size = range != 0 ? "width:260f,height:260f,view_range:6f" : "width:64f,height:64f,view_range:3f";
        IvanUltimate.cmd(s.fx, OrbitalAudio.visibility("summon minecraft:item_display " + IvanUltimate.pos(p) + " {Tags:[\"" + s.fx.tag + "\",\"" + tag + "\"],item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_legacy:" + model + "\"}},item_display:\"none\",billboard:\"" + billboard + "\",brightness:{sky:15,block:15}," + size + ",shadow_radius:0f,transformation:" + spawnTransform + "}", s));
        s.fx.fx.add(new IvanUltimate.Fx(tag, s.t + life, s.t, grown, Math.min(24, Math.max(1, life - 2))));
    }

    /**
     * Places a column model stretched to height h, with its centre at y + h/2 over the offset (x,
     * z).
     */
    static void beam(Scene s, String model, double x, double z, double y, double h, double scale, int life) throws Exception {
        model(s, model, at(s, x, y + h * 0.5, z), scale, h, scale, false, life);
    }

    /**
     * Flat effect at the centre that grows horizontally from start to end while its vertical scale
     * stays 1.
     */
    static void ring(Scene s, String model, double y, double start, double end, int life) throws Exception {
        expand(s, model, at(s, 0, y, 0), start, 1.0, start, end, 1.0, end, false, life);
    }

    /**
     * Animates one hero pair: particles along the straight chord between the two heroes' circle
     * slots, a shock ring, and extra set pieces for particular pairs. phase is the pair code,
     * which varies the step count, arc height, ring sizes and sound pitch.
     */
    static void sweep(Scene s, int a, int b, int phase) throws Exception {
        double aa = a * Math.PI / 4.0;
        double ba = b * Math.PI / 4.0;
        double radius = 8 + s.heroes.length;
        Object from = node(s, a, radius, 1.6);
        Object to = node(s, b, radius, 1.6);
        // Between 5 and 8 segments, giving steps + 1 particle points including both ends.
        int steps = 5 + phase % 4;
        for (int i = 0; i <= steps; i++) {
            double p = (double) i / steps;
            double x = (1 - p) * Math.cos(aa) * radius + p * Math.cos(ba) * radius;
            double z = (1 - p) * Math.sin(aa) * radius + p * Math.sin(ba) * radius;
            // Particle types alternate between the two heroes. The path bulges upward by sin(p *
            // PI) times 2 to 6 blocks, peaking at the chord midpoint.
            particle(s, FusionPlan.PARTICLES[i % 2 == 0 ? a : b], at(s, x, 1.5 + Math.sin(p * Math.PI) * (2 + phase % 5), z), 0.25, 0.2, 0.25, 6);
        }
        ring(s, "shock69_" + FusionPlan.IDS[(phase % 2 == 0 ? a : b)], 0.18, 3 + phase % 4, 10 + phase % 9, 16);
        // Pitch climbs with the pair code; code 8 gives 0.7 + 0.2 = 0.9.
        if (phase % 4 == 0) vanilla(s, "block.amethyst_block.chime", to, 0.8, 0.7 + phase * 0.025);
        if (a == 0 && b == 1) {
            model(s, "vir_rift55", at(s, 0, 7, 0), 7, 9, 7, false, 34);
            beam(s, "beam_niks", 0, 0, 0, 22, 3, 25);
        }
        if (a == 1 && b == 4) {
            for (int i = 0; i < 3; i++) { Object p = at(s, (i - 1) * 5, 10, 0); model(s, "vir_rift55", p, 4, 5, 4, false, 25); model(s, "azrail70_sword", PartyUltimate.add(p, 0, 4, 0), 3, 3, 3, false, 20); }
        }
        if (a == 2 && b == 5) {
            beam(s, "beam_ernest", -4, 0, 0, 28, 3, 28);
            beam(s, "beam_uriel", 4, 0, 0, 28, 3, 28);
            vanilla(s, "entity.warden.roar", s.fx.center, 1.0, 0.65);
        }
        if (b == 7) {
            ring(s, "shock69_mira", 0.3, 3, 16, 24);
            particle(s, "happy_villager", s.fx.center, 5, 2, 5, 24);
        }
        if (a == 3 || b == 3) particle(s, "witch", s.fx.center, 4, 2, 4, 24);
        if (a == 6 || b == 6) ring(s, "shock69_bard", 4, 4, 15, 22);
    }

    /**
     * Emits hero h's effects at its circle slot. Phase 0 lays the seal used from the first frame,
     * and any other phase fires the hero's active burst. FusionExtra.module runs first on every
     * call.
     */
    static void module(Scene s, int h, int phase) throws Exception {
        FusionExtra.module(s, h, phase);
        double radius = 8 + s.heroes.length;
        Object p = node(s, h, radius, 0.15);
        String id = FusionPlan.IDS[h];
        if (phase == 0) {
            // Lifetime hit + 15 - t keeps the seal alive until 15 ticks after the blast, whatever
            // tick it is laid on.
            model(s, "seal_" + id, p, 5, 1, 5, false, s.hit + 15 - s.t);
            particle(s, FusionPlan.PARTICLES[h], PartyUltimate.add(p, 0, 2, 0), 1.7, 2, 1.7, 35);
            return;
        }
        if (h == 0) {
            for (int i = 0; i < 3; i++) model(s, "blade_niks", node(s, h, radius - i * 2, 2 + i * 2), 8, 1.4, 8, false, 24);
            soundAt(s, "niks78_slash", p, 0.8);
        }
        if (h == 1) {
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI / 3.0;
                // Six rifts sit on a hexagon at alternating heights 5 and 7; the seventh lies flat
                // and fixed at the centre and is larger.
                Object where = i == 6 ? at(s, 0, 0.15, 0) : at(s, Math.cos(a) * radius, 5 + i % 2 * 2, Math.sin(a) * radius);
                // Lives at least 30 ticks and otherwise until the blast.
                model(s, "vir_rift55", where, i == 6 ? 9 : 6, i == 6 ? 9 : 8, i == 6 ? 9 : 6, i == 6, Math.max(30, s.hit - s.t));
                // Each rift position is also sent to every member through SceneDirector, tagged
                // with its index.
                for (Object q : s.players) SceneDirector.send(q, "[CALRAREL CINEMA] VFXP" + i + " " + IvanUltimate.pos(where));
            }
            soundAt(s, "fusion92_space", p, 1.1);
        }
        if (h == 2) {
            beam(s, "beam_ernest", -6, 0, 0, 24, 4, 35);
            beam(s, "beam_ernest", 6, 0, 0, 24, 4, 35);
            ring(s, "shock69_ernest", 0.2, 6, 18, 24);
            vanilla(s, "block.bell.resonate", p, 0.9, 0.75);
        }
        if (h == 3) {
            for (int i = 0; i < 4; i++) particle(s, "happy_villager", node(s, (h + i * 2) % 8, radius, 2), 2.4, 1.6, 2.4, 42);
            ring(s, "shock69_ivan", 0.2, 6, 21, 26);
            soundAt(s, "ivan66_quarantine", p, 0.75);
        }
        if (h == 4) {
            for (int i = 0; i < 3; i++) model(s, "azrail70_sword", node(s, (h + i) % 8, radius, 12 + i * 2), 3, 3, 3, false, 24);
            // 2.094 radians is about 120 degrees, so the three beams stand evenly around the
            // circle.
            for (int i = 0; i < 3; i++) beam(s, "beam_azrail", Math.cos(i * 2.094) * radius, Math.sin(i * 2.094) * radius, 0, 16, 1.7, 22);
            vanilla(s, "entity.player.attack.sweep", p, 1.0, 0.65);
        }
        if (h == 5) {
            for (int i = 0; i < 3; i++) beam(s, "beam_uriel", Math.cos(i * 2.094) * 6, Math.sin(i * 2.094) * 6, 0, 18, 3.2, 42);
            vanilla(s, "entity.warden.roar", p, 1.2, 0.7);
        }
        if (h == 6) {
            for (int i = 0; i < 3; i++) ring(s, "shock69_bard", 0.2 + i * 2, 5 + i * 2, 19 + i * 2, 30);
            vanilla(s, "block.amethyst_block.resonate", p, 1.0, 0.7);
        }
        if (h == 7) {
            for (int i = 0; i < 6; i++) { double a = i * Math.PI / 3.0; beam(s, "beam_mira", Math.cos(a) * radius, Math.sin(a) * radius, 0, 8, 1.6, 32); }
            ring(s, "shock69_mira", 0.18, 3, 19, 24);
            vanilla(s, "block.beacon.power_select", p, 0.85, 0.8);
        }
    }

    /**
     * Does nothing in previews. Otherwise it hits at most 32 live monsters within radius of the
     * centre among the entities the cast finds. It then heals every member when hero 3 or 7 is
     * present (mask bits 0x88): 40 for the full mask 255, otherwise 8.
     */
    static void damage(Scene s, float dmg) throws Exception {
        if (s.preview) return;
        int count = 0;
        for (Object o : IvanUltimate.entities(s.fx, "net.minecraft.world.entity.monster.Monster")) {
            // The cap counts only monsters actually hit; the loop still visits the rest but skips
            // them.
            if (count >= 32 || !IvanUltimate.live(o) || PartyUltimate.dist(PartyUltimate.pos(o), s.fx.center) > s.radius * s.radius) continue;
            IvanUltimate.damage(s.fx, o, dmg);
            count++;
        }
        if ((s.mask & 0x88) != 0) for (Object p : s.players) IvanUltimate.heal(s.fx, p, s.mask == 255 ? 40f : 8f);
    }

    /**
     * Advances the scene one tick and runs everything scheduled for that tick. Spawned displays
     * are first expired or given their growth, then fixed timeline events fire by comparing t with
     * constants and with hit. The full mask 255 switches to a longer timeline with sky set pieces.
     */
    static void frame(Scene s) throws Exception {
        // Copies the new counter into the cast as well, keeping both clocks equal.
        s.fx.t = ++s.t;
        int t = s.t;
        boolean apocalypse = s.mask == 255;
        int hit = s.hit;
        double radius = s.radius;
        for (Iterator<IvanUltimate.Fx> it = s.fx.fx.iterator(); it.hasNext(); ) {
            IvanUltimate.Fx e = it.next();
            // Removing expired entries through the iterator keeps the effect list short and avoids
            // a concurrent modification.
            if (t >= e.until()) { IvanUltimate.cmd(s.fx, "kill @e[tag=" + e.tag() + "]"); it.remove(); continue; }
            // Growth is sent one tick after spawning, so the display already exists with its spawn
            // transformation when interpolation toward the target starts.
            if (t == e.born() + 1 && e.transform() != null) IvanUltimate.cmd(s.fx, "data merge entity @e[tag=" + e.tag() + ",limit=1] {start_interpolation:0,interpolation_duration:" + e.duration() + ",transformation:" + e.transform() + "}");
        }
        if (t == 1) {
            sound(s, "fusion92_charge", 0.95);
            for (int h : s.heroes) module(s, h, 0);
            // The opening ring takes the whole run-up, growing from 3 to 0.7 * radius over hit
            // ticks.
            ring(s, "fusion92_ring", 0.13, 3, radius * 0.7, hit);
        }
        // Fires at t = 12, 17, ..., 37, cycling through heroes by t / 5 so successive bursts come
        // from different slots.
        if (t >= 12 && t < 40 && t % 5 == 2) { int h = s.heroes[(t / 5) % s.heroes.length]; particle(s, FusionPlan.PARTICLES[h], node(s, h, 8 + s.heroes.length, 3), 1, 2, 1, 24); }
        // Each hero's active module fires in turn, eight ticks apart.
        for (int i = 0; i < s.heroes.length; i++) if (t == 30 + i * 8) module(s, s.heroes[i], 1);
        int first = apocalypse ? 112 : 80;
        // Sweeps start at 80 (112 for the full mask) and are spread over the rest of the run-up.
        // Example: hit 160 with three pairs gives gap max(2, 60 / 3) = 20, so sweeps land at 80,
        // 100 and 120. The full mask uses a fixed gap of 7.
        int gap = apocalypse ? 7 : Math.max(2, (hit - 100) / Math.max(1, s.pairs.length));
        for (int i = 0; i < s.pairs.length; i++) if (t == first + i * gap) { int[] pair = FusionPlan.pair(s.pairs[i]); sweep(s, pair[0], pair[1], s.pairs[i]); }
        // Ambient pulses every 10 ticks from 40 until 30 ticks before the blast, with a hero beam
        // on every multiple of 20 (65 tall for the full mask).
        if (t >= 40 && t < hit - 30 && t % 10 == 0) { int h = s.heroes[(t / 10) % s.heroes.length]; particle(s, FusionPlan.PARTICLES[h], node(s, h, 8 + s.heroes.length, 5), 1.3, 2, 1.3, 24); if (t % 20 == 0) beam(s, "beam_" + FusionPlan.IDS[h], Math.cos(h * Math.PI / 4.0) * 8, Math.sin(h * Math.PI / 4.0) * 8, 0, apocalypse ? 65 : 18, 2, 22); }
        if (apocalypse) {
            if (t == 110) { sound(s, "fusion92_space", 1.0); model(s, "fusion92_sky", at(s, 0, 160, 0), 78, 78, 78, false, 280); }
            if (t == 200) { sound(s, "fusion92_charge2", 1.0); for (int h : s.heroes) beam(s, "beam_" + FusionPlan.IDS[h], Math.cos(h * Math.PI / 4.0) * 12, Math.sin(h * Math.PI / 4.0) * 12, 0, 140, 3, 135); }
            // Between 224 and 354 this fires on multiples of 24 (240, 264, ..., 336). The sky
            // model widens 0.25 per tick since 224, so it is 48 wide at 240.
            if (t >= 224 && t < 355 && t % 24 == 0) { ring(s, "fusion92_ring", 130 + t % 3 * 10, 45, 76, 30); model(s, "fusion92_sky", at(s, 0, 165, 0), 44 + (t - 224) * 0.25, 44, 44, false, 26); }
            if (t == 330) beam(s, "fusion92_beam", 0, 0, 0, 200, 1.4, 60);
        }
        // Members are released from the cinematic through SceneDirector 36 ticks before the blast.
        if (t == hit - 36) { sound(s, apocalypse ? "fusion92_collapse" : "fusion92_release", apocalypse ? 1.3 : 1); for (Object p : s.players) SceneDirector.release(p); }
        if (t == hit) {
            if (!apocalypse) sound(s, "fusion92_hit", 1.1);
            // Beam length is 200 for the full mask, otherwise 26 plus 5 per hero, so 41 for three
            // heroes.
            double len = apocalypse ? 200 : 26 + s.heroes.length * 5;
            beam(s, "fusion92_beam", 0, 0, 0, len, apocalypse ? 19 : 8 + s.heroes.length, apocalypse ? 92 : 50);
            beam(s, "fusion92_inner", 0, 0, 0, len, apocalypse ? 8 : 3, apocalypse ? 80 : 46);
            for (int h : s.heroes) { double a = h * Math.PI / 4.0; beam(s, "beam_" + FusionPlan.IDS[h], Math.cos(a) * (apocalypse ? 7 : 3), Math.sin(a) * (apocalypse ? 7 : 3), 0, len * 0.88, apocalypse ? 3 : 1.6, apocalypse ? 85 : 45); }
            ring(s, "fusion92_ring", 0.2, 4, radius * 1.6, apocalypse ? 40 : 25);
            particle(s, "flash", at(s, 0, 2, 0), 0, 0, 0, 1);
            particle(s, "end_rod", at(s, 0, 5, 0), 8, 5, 8, 100);
            damage(s, FusionPlan.damage(s.mask));
        }
        // Aftershock rings use radius factors 1.3 + offset * 0.024, giving 1.492, 1.828 and 2.212
        // times radius at hit + 8, + 22 and + 38.
        if (t == hit + 8 || t == hit + 22 || t == hit + 38) { ring(s, "fusion92_ring", 0.22, 6, radius * (1.3 + (t - hit) * 0.024), 35); if (apocalypse && t == hit + 8) { expand(s, "fusion92_cloud", at(s, 0, 116, 0), 30, 14, 30, 112, 48, 112, false, 95); expand(s, "fusion92_cloud", at(s, 0, 155, 0), 18, 9, 18, 84, 36, 84, false, 85); } if (apocalypse && t == hit + 22) sound(s, "fusion92_after", 0.85); }
        if (t >= hit && t < hit + (apocalypse ? 100 : 42) && t % 8 == 0) { int h = s.heroes[(t / 8) % s.heroes.length]; particle(s, FusionPlan.PARTICLES[h], at(s, 0, 5, 0), apocalypse ? 12 : 6, apocalypse ? 12 : 5, apocalypse ? 12 : 6, 55); }
        // The closing bell sounds only when hero 2 (bit 4) is in the mask.
        if (t == hit + (apocalypse ? 90 : 45) && (s.mask & 4) != 0) vanilla(s, "block.bell.resonate", s.fx.center, 1.0, 0.65);
    }

    /**
     * Kills every display carrying the scene tag, which covers all effects because each summon
     * adds it. Then it clears each member's COMBO mark and hands them back to PartyUltimate. Each
     * step swallows its own errors, so one failure does not leave other members stuck. The caller
     * must remove the scene from active.
     */
    static void end(Scene s) {
        try {
            IvanUltimate.cmd(s.fx, "kill @e[tag=" + s.fx.tag + "]");
        } catch (Exception ignored) {
        }
        for (Object p : s.players)
            try {
                SceneDirector.mark(p, "COMBO", true);
                PartyUltimate.done(PartyUltimate.id(p));
            } catch (Exception ignored) {
            }
    }

    /**
     * Runs once per server tick: first expires pending requests, then advances or ends each active
     * scene.
     */
    public static void tick() {
        // A HashSet of the values visits each shared request once, however many members point at
        // it, and lets remove() modify pending during the loop.
        for (Request r : new HashSet<>(pending.values()))
            if (PartyUltimate.tick > r.expires) {
                remove(r);
                for (Object p : r.players)
                    say(p, "§7Запрос объединения истёк.");
            }
        for (Iterator<Scene> it = active.iterator(); it.hasNext(); ) {
            Scene s = it.next();
            try {
                boolean alive = true;
                // A member aborts the scene by going offline or being replaced by a new player
                // object, dying, leaving the cast's level, or moving farther than radius + 24
                // blocks from the centre.
                for (Object p : s.players)
                    if (PartyUltimate.player(PartyUltimate.id(p)) != p || !IvanUltimate.live(p)
                            || PartyUltimate.call(p, "level") != s.fx.level
                            || PartyUltimate.dist(PartyUltimate.pos(p), s.fx.center) > Math.pow(s.radius + 24, 2)) {
                        alive = false;
                        break;
                    }
                // frame() runs only while t is below end, so the last frame has t == end and the
                // scene is removed on the following tick.
                if (!alive || s.t >= s.end) {
                    end(s);
                    it.remove();
                } else
                    frame(s);
            } catch (Exception ex) {
                // On any error during the checks or a frame, the scene is logged, cleaned up and
                // dropped, so the remaining scenes keep running.
                System.err.println("[CALRAREL fusion] " + ex);
                end(s);
                it.remove();
            }
        }
    }

    /**
     * Ends every scene and discards all pending requests without messaging members.
     */
    public static void stop() {
        for (Scene s : active)
            end(s);
        active.clear();
        pending.clear();
    }
}
