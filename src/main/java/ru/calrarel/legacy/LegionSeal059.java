/*
 * Runs a three-demon fire seal ultimate plus a separate chain-and-bleed skill, with all state kept
 * in static maps keyed by UUID and timed against one shared tick counter. The scene calls frame()
 * once per scene tick. Ticks 1–40 are a preparation phase that cancels on damage, on the caster
 * leaving, or on a missing demon. At tick 40 the seal blasts, starts the cooldown and grants a
 * timed crown buff; smaller pulses follow, and everything is cleaned up at 280. tick() advances
 * the clock, lazily registers an after-damage hook that feeds INTERRUPTED, MARKS and crown
 * bonuses, and expires crowns, bleeds and zones. chains() adds Bleed entries that tickExtra() then
 * drives.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no instance state; every collection is static and keyed by UUID, so a given player has at
 * most one seal, one crown and one chain cooldown at a time.
 */
final class LegionSeal059 {

    /**
     * Active crowns by caster UUID; an entry stays until clock reaches Buff.until, then tick()
     * removes it and applies slowness.
     */
    private static final Map<UUID, Buff> CROWNS = new HashMap<>();
    /**
     * Target UUID to the clock tick at which its mark expires; set to clock + 60 when a crowned
     * attacker hits an enemy, pruned in tick() once the value is <= clock.
     */
    private static final Map<UUID, Long> MARKS = new HashMap<>();
    /**
     * Per-seal progress keyed by the scene's caster id; created lazily by frame() and dropped at
     * scene tick 290 or in onEnd().
     */
    private static final Map<UUID, Legion> LEGIONS = new HashMap<>();
    private static final Map<UUID, Float> GAUGE = new HashMap<>();
    /**
     * Both cooldowns hold absolute clock ticks, not durations; canStart() waits for the later of
     * the two.
     */
    private static final Map<UUID, Long> ULT_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> DEMON_COOLDOWN = new HashMap<>();
    /**
     * Filled by damageEvent when a caster whose seal has not yet blasted takes damage; frame()
     * consumes it during preparation.
     */
    private static final Set<UUID> INTERRUPTED = new HashSet<>();
    /**
     * All in ticks; with the 20-ticks-per-second rounding used in the messages, 40 is the
     * two-second preparation and 240 the twelve-second crown.
     */
    private static final int CAST_TICKS = 40, ZONE_TICKS = 160, CROWN_TICKS = 240;
    private static final int ULT_COOLDOWN_TICKS = 1800, DEMON_COOLDOWN_TICKS = 1200;
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Absolute tick when the chain skill is ready again; written only after at least one mob was
     * bound.
     */
    private static final Map<UUID, Long> CHAIN_COOLDOWN = new HashMap<>();
    /**
     * Active bleeds, advanced and pruned every tick by tickExtra().
     */
    private static final List<Bleed> BLEEDS = new ArrayList<>();
    private static final List<ToxicZone> TOXIC = new ArrayList<>();
    private static final Set<UUID> ACID_HIT_GUARD = new HashSet<>();
    private static long lastCombatError;
    /**
     * True while this class deals its own bonus damage; damageEvent returns early when it is set,
     * so bonus hits never chain into more bonuses, marks or seal interruptions.
     */
    private static final ThreadLocal<Boolean> BONUS = ThreadLocal.withInitial(() -> false);
    /**
     * Incremented once per tick() call; every expiry and cooldown compares against it, so nothing
     * expires unless tick() is driven.
     */
    private static long clock;
    /**
     * Scene ticks of the minor 2-damage pulses that follow the blast at tick 40.
     */
    private static final int[] PULSES = {80, 120, 160, 200};
    private static final String[] DEMONS = {"Катенах", "Гульфагор", "Вителас"};

    /**
     * activated means all three demons were alive at tick 40; blasted ends the preparation checks
     * and damage interruption; canceled blocks the tick-40 blast after a cancel; presentAtSeal
     * uses the same 0..2 indices as the demon tags.
     */
    private static final class Legion { boolean activated, blasted, canceled;
        boolean[] presentAtSeal = new boolean[3]; }
    /**
     * The demons array maps index 0, 1, 2 to katenakh, gulfagor, vitelas. sneaking and firstSneak
     * detect a double shift press; firstSneak starts at -99, so the first press can never count as
     * the second tap.
     */
    private static final class Buff {
        final UUID id; final IvanUltimate.Cast fx; long until; boolean katenakh, gulfagor,
                vitelas, sneaking; long firstSneak = -99;
        Buff(UUID id, IvanUltimate.Cast fx, long until, boolean[] demons) {
            this.id = id; this.fx = fx; this.until = until;
            katenakh = demons[0]; gulfagor = demons[1]; vitelas = demons[2];
        }
    }
    private static final class Zone {
        final IvanUltimate.Cast fx; final Object pos; final long end;
        Zone(IvanUltimate.Cast fx, Object pos, long end) {
            this.fx = fx; this.pos = pos; this.end = end;
        }
    }
    /**
     * Damage fires at start+20, +40 and +60 (nextTick advances by 20), and the entry is removed
     * once clock > start+61, so exactly three hits land.
     */
    private static final class Bleed {
        final UUID owner; final IvanUltimate.Cast fx; final Object mob; long nextTick; final long end;
        final long start; final String chainTag; final boolean announcer;
        Bleed(UUID owner, IvanUltimate.Cast fx, Object mob, long start, String chainTag,
                boolean announcer) {
            this.owner=owner; this.fx=fx; this.mob=mob; this.start=start; nextTick=start+20;
            end=start+61; this.chainTag=chainTag; this.announcer=announcer;
        }
    }
    private static final class ToxicZone {
        final IvanUltimate.Cast fx; final Object center; final long end;
        ToxicZone(IvanUltimate.Cast fx, Object center, long end) {
            this.fx = fx; this.center = center; this.end = end;
        }
    }

    /**
     * Throws if the reflective call fails or the result isn't a UUID, which callers rely on to
     * abort via their catch blocks.
     */
    private static UUID uuid(Object entity) throws Exception {
        return (UUID) PartyUltimate.call(entity, "getUUID");
    }

    private static double n(Object vec, String axis) throws Exception {
        return IvanUltimate.n(vec, axis);
    }

    /**
     * Any exception counts as dead, so unreachable entities are treated as gone.
     */
    private static boolean alive(Object entity) {
        try { return entity != null && IvanUltimate.live(entity); } catch (Exception ex) { return false; }
    }

    /**
     * Swallows every failure, so a null result means either a genuine null or a failed call.
     */
    private static Object call(Object target, String name, Object... args) {
        try { return PartyUltimate.call(target, name, args); } catch (Exception ex) { return null; }
    }

    /**
     * Callers compare this with squared radii (radius*radius, or 81 for 9 blocks), so it is
     * treated as a squared distance.
     */
    private static double distance2(Object a, Object b) throws Exception {
        return PartyUltimate.dist(a, b);
    }

    /**
     * Uses getMsgId, then type(), then the source's own string form, lowercased and matched by
     * substring; e.g. a type name containing "lava" counts as fire.
     */
    private static boolean isFire(Object source) {
        Object type = call(source, "getMsgId"); if (type == null) type = call(source, "type");
        String typeName = String.valueOf(type == null ? source : type).toLowerCase(Locale.ROOT);
        return typeName.contains("fire") || typeName.contains("lava")
                || typeName.contains("hotfloor") || typeName.contains("hot_floor")
                || typeName.contains("in_fire") || typeName.contains("on_fire");
    }

    /**
     * Confirms that the player looked up by id still belongs to this buff and is alive; any
     * failure returns false, so tick() just skips visuals.
     */
    private static boolean isActivePlayer(Object player, Buff buff) {
        try {
            return player != null && uuid(player).equals(buff.id) && alive(player);
        } catch (Exception ex) { return false; }
    }

    /**
     * Excludes dead entities, anything ThreeUltimates reports as summoned, and allies of the cast.
     */
    private static boolean isEnemy(IvanUltimate.Cast fx, Object entity) {
        try {
            return alive(entity) && !ThreeUltimates.summoned(entity)
                    && !IvanUltimate.ally(fx, entity);
        } catch (Exception ex) { return false; }
    }

    /**
     * Returns living enemies within radius of center; if iteration throws, the entities collected
     * so far are still returned.
     */
    private static List<Object> targets(IvanUltimate.Cast fx, Object center, double radius) {
        List<Object> out = new ArrayList<>();
        try {
            for (Object entity : IvanUltimate.entities(fx,
                    "net.minecraft.world.entity.LivingEntity"))
                if (isEnemy(fx, entity) && distance2(PartyUltimate.pos(entity), center)
                        <= radius * radius) out.add(entity);
        } catch (Exception ex) { System.err.println("[CALRAREL LEGION] targets: " + ex); }
        return out;
    }

    /**
     * Overwrites the remaining fire ticks rather than adding to them, so 2 seconds becomes 40
     * ticks even if the target was burning longer.
     */
    private static void burn(Object entity, int seconds) {
        call(entity, "setRemainingFireTicks", seconds * 20);
    }

    // Включает BONUS ТОЛЬКО на время IvanUltimate.damage → обход рекурсии.
    private static void harm(IvanUltimate.Cast fx, Object entity, float amount) {
        if (!isEnemy(fx, entity)) return;
        // The previous value is restored rather than reset to false, so a harm() nested inside
        // another flagged section keeps BONUS set.
        boolean was = BONUS.get();
        BONUS.set(true);
        try { IvanUltimate.damage(fx, entity, amount); }
        catch (Exception ex) { System.err.println("[CALRAREL LEGION] damage: " + ex); }
        finally { BONUS.set(was); }
    }

    /**
     * Uses the same spread on all three axes; particle failures are dropped silently.
     */
    private static void part(IvanUltimate.Cast fx, String name, Object at,
            double spread, int count) {
        try { IvanUltimate.particle(fx, name, at, spread, spread, spread, count); }
        catch (Exception ignored) { }
    }

    /**
     * Coordinates are offsets that ThreeUltimates.at resolves relative to the scene.
     */
    private static void particles(ThreeUltimates.Scene s, String name,
            double x, double y, double z, int count) {
        try { ThreeUltimates.particles(s, name, ThreeUltimates.at(s, x, y, z), count, 0.12); }
        catch (Exception ignored) { }
    }

    /**
     * out[i] becomes true if any live warden carries demon tag i; a failure leaves all entries
     * false, which makes frame() cancel.
     */
    private static boolean[] demonsAlive(ThreeUltimates.Scene s) {
        boolean[] out = new boolean[3];
        try {
            for (Object warden : IvanUltimate.entities(s.fx,
                    "net.minecraft.world.entity.monster.warden.Warden")) {
                if (!alive(warden)) continue;
                Object tagsObject = call(warden, "getTags");
                // Falls back to entityTags when getTags doesn't yield a Set.
                if (!(tagsObject instanceof Set) ) tagsObject = call(warden, "entityTags");
                if (tagsObject instanceof Set<?> tags)
                    for (int i = 0; i < 3; i++) if (tags.contains(ThreeUltimates.demonTag(s, i))) out[i] = true;
            }
        } catch (Exception ex) { System.err.println("[CALRAREL LEGION] demon validation: " + ex); }
        return out;
    }

    private static int count(boolean[] values) {
        int n = 0;
        for (boolean value : values) if (value) n++;
        return n;
    }

    private static void notifyCaster(ThreeUltimates.Scene s, String text) {
        PartyUltimate.msg(s.fx.p, text);
    }

    /**
     * Sixteen points on a radius-15 circle rotate 0.008 rad per tick, with every fourth point
     * lava; three bobbing flames circle at radius 11, and smoke is added every 20 ticks.
     */
    private static void ring(ThreeUltimates.Scene s, int t) throws Exception {
        for (int i = 0; i < 16; i++) {
            double a = (Math.PI * 2 * i / 16) + t * 0.008;
            Object at = ThreeUltimates.at(s, Math.cos(a) * 15, 0.2, Math.sin(a) * 15);
            ThreeUltimates.particles(s, i % 4 == 0 ? "lava" : "flame",
                    at, i % 4 == 0 ? 4 : 2, 0.08);
        }
        for (int i = 0; i < 3; i++) {
            double a = Math.PI * 2 * i / 3 + t * 0.012;
            particles(s, "flame", Math.cos(a) * 11, 1.6 + Math.sin(t * 0.07), Math.sin(a) * 11, 9);
        }
        if (t % 20 == 0) particles(s, "large_smoke", 0, 1, 0, 35);
    }

    /**
     * Hits every enemy within 15 blocks of the seal center. warden=true marks the single 20-damage
     * blast at tick 40 (5 s of fire and the heavy effects); otherwise it is a 2-second burn.
     */
    private static void pulse(ThreeUltimates.Scene s, float damage, boolean warden) {
        try {
            Object center = s.fx.center;
            for (Object target : targets(s.fx, center, 15)) {
                harm(s.fx, target, damage); burn(target, warden ? 5 : 2);
            }
            ThreeUltimates.fx(s, "shock69_uriel",
                    ThreeUltimates.at(s, 0, 0.3, 0), 30, 0.07, 30, 0.18, 28);
            if (warden) {
                ThreeUltimates.sound(s, "legion61_blast", 2.0, 0.9);
                ThreeUltimates.sound(s, "legion65_final_sub", 0.65, 0.69);
                ThreeUltimates.vanilla(s, "entity.warden.sonic_boom", 1.2, 0.55,
                        ThreeUltimates.at(s, 0, 1, 0));
                particles(s, "flash", 0, 2.2, 0, 3);
                particles(s, "end_rod", 0, 4.2, 0, 80);
                particles(s, "dragon_breath", 0, 1.8, 0, 62);
                for (int i = 0; i < 36; i++) {
                    double a = Math.PI * 2 * i / 36;
                    Object at = ThreeUltimates.at(s, Math.cos(a) * 15, 0.3, Math.sin(a) * 15);
                    ThreeUltimates.particles(s, i % 3 == 0 ? "lava" : "flame", at, 8, 0.22);
                }
            } else ThreeUltimates.sound(s, "vir81_rift", 0.75, 0.62);
            particles(s, "flame", 0, 1, 0, warden ? 100 : 42);
            particles(s, "lava", 0, 1, 0, warden ? 55 : 24);
        } catch (Exception ex) { System.err.println("[CALRAREL LEGION] pulse: " + ex); }
    }

    /**
     * Remaining seconds round up: 21 ticks left gives (21+19)/20 = 2. Any failure refuses the
     * start.
     */
    static boolean canStart(Object player) {
        try {
            UUID id = uuid(player);
            long until = Math.max(ULT_COOLDOWN.getOrDefault(id, 0L),
                    DEMON_COOLDOWN.getOrDefault(id, 0L));
            if (clock >= until) return true;
            PartyUltimate.msg(player, "§cОгненная Печать Легиона: перезарядка "
                    + ((until - clock + 19) / 20) + " сек.");
            return false;
        } catch (Exception ex) { System.err.println("[CALRAREL LEGION] canStart: " + ex); return false; }
    }

    static void addCharge(Object player, float amount) {
        // Накопление шкалы здесь не ведётся.
    }

    /**
     * Issues one kill command per demon tag, each in its own try, so one failure doesn't skip the
     * others.
     */
    private static void cleanDemons(ThreeUltimates.Scene s) {
        for (int i = 0; i < 3; i++) try {
            IvanUltimate.cmd(s.fx, "kill @e[tag=" + ThreeUltimates.demonTag(s, i) + "]");
        } catch (Exception ignored) { }
    }

    /**
     * Sets no cooldown, so a cancelled seal can be recast at once. Moving the scene tick to 290
     * reaches the point where frame() drops the seal state.
     */
    private static void cancel(ThreeUltimates.Scene s, String reason) {
        Legion legion = LEGIONS.get(s.fx.id); if (legion != null) legion.canceled = true;
        cleanDemons(s);
        LegionStage061.end(s); INTERRUPTED.remove(s.fx.id);
        notifyCaster(s, "§cОгненная Печать Легиона прервана: " + reason);
        s.t = 290;
    }

    /**
     * Ignores scenes of other heroes; otherwise removes demons, the stage and all per-seal
     * entries.
     */
    static void onEnd(ThreeUltimates.Scene s) {
        if (!"uriel".equals(s.hero)) return;
        cleanDemons(s); LegionStage061.end(s); LEGIONS.remove(s.fx.id);
        INTERRUPTED.remove(s.fx.id);
    }

    static void frame(ThreeUltimates.Scene s, int t) throws Exception {
        UUID id = s.fx.id;
        // The seal state is created on the first frame and reused on every later tick.
        Legion legion = LEGIONS.computeIfAbsent(id, ignored -> new Legion());
        if (t == 1) {
            notifyCaster(s,
                    "§6Огненная Печать Легиона §7— 2 секунды подготовки!");
            LegionStage061.spawn(s);
            try { IvanUltimate.effect(s.fx, s.fx.p, "levitation", 2, 0); } catch (Exception ignored) { }
        }
        // Stage frames run for every tick up to 280, when the stage is ended.
        if (t <= CAST_TICKS || (t > CAST_TICKS && t <= 280)) LegionStage061.frame(s, t);
        LegionVortex.frame(s, t);
        // Во время подготовки урон, выход из печати или гибель демона отменяют каст.
        if (!legion.blasted && t <= CAST_TICKS) {
            // Each cancel path also runs finale and returns, so the rest of the frame is skipped
            // for this tick.
            if (INTERRUPTED.contains(id)) { cancel(s, "Уриель получил урон"); LegionAbilities.finale(s, t); return; }
            // Compares object identity, so a player object replaced under the same UUID also
            // cancels.
            if (!alive(s.fx.p) || PartyUltimate.player(id) != s.fx.p) {
                cancel(s, "носитель покинул мир"); LegionAbilities.finale(s, t); return;
            }
            // 81 is 9 squared: the caster must stay within 9 blocks of the seal center.
            if (distance2(PartyUltimate.pos(s.fx.p), s.fx.center) > 81) {
                cancel(s, "носитель вышел из печати"); LegionAbilities.finale(s, t); return;
            }
            // Checked every 5 ticks, starting after tick 3, since the demons are spawned at tick
            // 1.
            if (t > 3 && t % 5 == 0 && count(demonsAlive(s)) < 3) {
                cancel(s, "один из демонов погиб"); LegionAbilities.finale(s, t); return;
            }
            if (t % 2 == 0) ring(s, t);
            if (t % 5 == 0) for (int i = 0; i < 3; i++) {
                double a = Math.PI * 2 * i / 3;
                particles(s, "flame", Math.cos(a) * 11, 1 + Math.sin(t * 0.16), Math.sin(a) * 11, 22);
                particles(s, "lava", Math.cos(a) * 11, 2, Math.sin(a) * 11, 5);
            }
        }
        // The blast happens only at tick 40 and only if nothing cancelled, re-checking that all
        // three demons are still alive.
        if (t == CAST_TICKS && !legion.canceled) {
            legion.presentAtSeal = demonsAlive(s); legion.activated = count(legion.presentAtSeal) == 3;
            if (!legion.activated) {
                cancel(s, "не все три демона активны"); LegionAbilities.finale(s, t); return;
            }
            // The ultimate cooldown starts only here, when the seal actually opens.
            legion.blasted = true; GAUGE.put(id, 0.0f);
            ULT_COOLDOWN.put(id, clock + ULT_COOLDOWN_TICKS);
            notifyCaster(s, "§6Печать Кхемии раскрыта! §eВенец Трёх Пламеней");
            pulse(s, 20, true); grant(s, legion.presentAtSeal);
        }
        if (legion.blasted) {
            // Until tick 200 (40 + 160) the ring and ash are redrawn every 5 ticks.
            if (t <= CAST_TICKS + ZONE_TICKS && t % 5 == 0) {
                ring(s, t);
                particles(s, "ash", 0, 0.3, 0, 24);
                particles(s, "flame", 0, 1.4, 0, 26);
            }
            // Minor pulses at ticks 80, 120, 160 and 200, each dealing 2 damage with a 2-second
            // burn.
            for (int pulse : PULSES) if (t == pulse) pulse(s, 2, false);
            // Demons are removed and the demon cooldown starts at tick 280, not at the blast.
            if (t == 280) {
                LegionStage061.end(s); cleanDemons(s); DEMON_COOLDOWN.put(id, clock + DEMON_COOLDOWN_TICKS);
            }
        }
        // Reached normally or through the jump to 290 in cancel().
        if (t >= 290) LEGIONS.remove(id);
        // finale runs on every frame, including the cancelled ones handled above.
        LegionAbilities.finale(s, t);
    }

    /**
     * The crown ends 240 ticks after the blast; a chain is drawn from each present demon's scene
     * position to the caster.
     */
    private static void grant(ThreeUltimates.Scene s, boolean[] demons) {
        Buff b = new Buff(s.fx.id, s.fx, clock + CROWN_TICKS, demons);
        CROWNS.put(b.id, b);
        try { IvanUltimate.effect(s.fx, s.fx.p, "fire_resistance", 12, 0); } catch (Exception ignored) { }
        notifyCaster(s, "§6Уриель получает Венец Трёх Пламеней §7(12 сек., 3 заряда)");
        PartyUltimate.msg(s.fx.p, "§cКрасный: Магмовый отпор; §aЗелёный: Кислотный выстрел; §bСиний: двойной Shift — Ледяной рывок");
        try {
            Object loc = PartyUltimate.pos(s.fx.p);
            for (int i = 0; i < 3; i++) if (demons[i]) ThreeUltimates.chain(s,
                    ThreeUltimates.at(s, ThreeUltimates.X[i], 1, ThreeUltimates.Z[i]), loc);
        } catch (Exception ignored) { }
    }

    /**
     * Draws three markers above the head at x offsets -0.4, 0 and 0.4, with the middle one 0.15
     * higher: flame for a present demon, ash for a missing one.
     */
    private static void glowCrown(Object player, Buff b) {
        try {
            Object pos = PartyUltimate.pos(player);
            n(pos, "x"); n(pos, "y"); n(pos, "z");
            for (int i = 0; i < 3; i++) {
                boolean active = i == 0 ? b.katenakh : i == 1 ? b.gulfagor : b.vitelas;
                Object at = PartyUltimate.add(pos, (i - 1) * 0.4, 2.75 + (i == 1 ? 0.15 : 0), 0);
                part(b.fx, active ? "flame" : "ash", at, 0.07, active ? 4 : 2);
            }
            Object center = PartyUltimate.add(pos, 0, 1.0, 0);
            part(b.fx, "lava", center, 0.55, 4); part(b.fx, "ash", center, 0.6, 5);
        } catch (Exception ignored) { }
    }

    private static void dash(Object player, Buff b) { }

    private static void wave(Buff b, Object target) { }

    private static void shot(Buff b, Object target) { }

    static int skillCast(Object ctx, int slot) throws Exception {
        return LegionAbilities.skillCast(ctx, slot);
    }

    // ================= Цепи Каэнри =================
    // Обездвиживают до 12 мобов в радиусе 7 блоков и вешают на них кровотечение.
    static int chains(Object player) {
        // Returns 1 only when at least one mob was bound, otherwise 0.
        try {
            UUID id = uuid(player);
            // Only players whose party role is "uriel" can use the skill.
            if (!"uriel".equals(PartyUltimate.roles.get(id))) return 0;
            if (!alive(player)) return 0;
            long ready = CHAIN_COOLDOWN.getOrDefault(id, 0L);
            // Remaining seconds round up in the same way as in canStart.
            if (clock < ready) {
                PartyUltimate.hint(player, "§cЦепи Каэнри: КД "
                        + ((ready - clock + 19) / 20) + " сек.");
                return 0;
            }
            IvanUltimate.Cast fx = new IvanUltimate.Cast(player,
                    PartyUltimate.source(player), PartyUltimate.server);
            Object center = PartyUltimate.pos(player);
            List<Object> found = targets(fx, center, 7);
            int bound = 0;
            for (Object mob : found) {
                // Players are never bound and at most 12 mobs are; extra matches are skipped.
                if (isPlayer(mob) || bound >= 12) continue;
                // The tag is unique per caster prefix, tick and index, for example arcc67_<first 8
                // id chars>_500_0, and it is later used to find and kill this mob's chain
                // displays.
                String tag = "arcc67_" + id.toString().substring(0, 8) + "_" + clock + "_" + bound;
                // Slowness at level 255 is paired with immobilize() every tick while the bleed
                // lasts.
                IvanUltimate.effect(fx, mob, "slowness", 3, 255);
                // Only the first bound mob announces the release sound.
                BLEEDS.add(new Bleed(id, fx, mob, clock, tag, bound == 0));
                spawnChains(fx, mob, tag);
                bound++;
            }
            // With nothing bound, the cooldown isn't set and the player may retry immediately.
            if (bound == 0) {
                PartyUltimate.msg(player, "§7Цепи Каэнри: в радиусе 7 блоков нет мобов.");
                return 0;
            }
            CHAIN_COOLDOWN.put(id, clock + 300);
            // A radius of 7 is over 2, so the ground seal uses 32 marks.
            chainSeal(fx, center, 7, 0);
            IvanUltimate.sound(fx, "uriel67_chains_cast", 1.35f, 0.87f);
            PartyUltimate.msg(player, "§6Цепи Каэнри §7— обездвижено " + bound
                    + " мобов; кровотечение 3 сек.");
            return 1;
        } catch (Exception ex) {
            System.err.println("[CALRAREL URIEL] chains: " + ex);
            return 0;
        }
    }

    private static void spawnChains(IvanUltimate.Cast fx, Object mob, String tag) {
        LegionAbilities.spawnChains(fx, mob, tag);
    }

    /**
     * Uses 32 marks above radius 2 and 16 otherwise; the t argument rotates the ring by 0.04 rad
     * per tick.
     */
    private static void chainSeal(IvanUltimate.Cast fx, Object at,
            double radius, int t) {
        try {
            int marks = radius > 2 ? 32 : 16;
            for (int i = 0; i < marks; i++) {
                double a = Math.PI * 2 * i / marks + t * 0.04;
                Object p = PartyUltimate.add(at, Math.cos(a) * radius, 0.1,
                        Math.sin(a) * radius);
                part(fx, i % 3 == 0 ? "end_rod" : "crit", p, 0.025, 1);
                if (i % 4 == 0) part(fx, "flame", p, 0.018, 1);
            }
        } catch (Exception ignored) { }
    }

    private static void chainMotion(Bleed bleed) {
        try {
            long age = clock - bleed.start;
            Object loc = PartyUltimate.pos(bleed.mob);
            // Первые 8 тиков цепи поднимаются вверх.
            if (age <= 8 && age % 2 == 0) IvanUltimate.cmd(bleed.fx, "execute as @e[type=minecraft:block_display,tag="
                + bleed.chainTag + "] at @s run tp @s ~ ~0.26 ~");
            // Every 5 ticks of age, a 12-point spiral rises from 0.24 to about 2.26 blocks around
            // the mob, rotating 0.38 rad per pulse; every 10 ticks a small seal of radius 1.15 is
            // added.
            if (age % 5 != 0) return;
            int pulse = (int) (age / 5);
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6 + pulse * 0.38;
                double rise = 0.24 + i / 12.0 * 2.20;
                double r = 0.64 + Math.sin(i * 0.9 + pulse) * 0.07;
                Object p = PartyUltimate.add(loc, Math.cos(a) * r, rise, Math.sin(a) * r);
                part(bleed.fx, i % 4 == 0 ? "flame" : "crit", p, 0.035, 1);
                if (i % 3 == 0) part(bleed.fx, "smoke", p, 0.04, 1);
            }
            if (age % 10 == 0) chainSeal(bleed.fx, loc, 1.15, (int) age);
        } catch (Exception exception) {
            System.err.println("[CALRAREL URIEL] chains visual: " + exception);
        }
    }

    private static void chainRelease(Bleed bleed) {
        try {
            // Kills only this bleed's chain displays, selected by their unique tag.
            IvanUltimate.cmd(bleed.fx, "kill @e[type=minecraft:block_display,tag="
                    + bleed.chainTag + "]");
            // Звук освобождения играет только первая цепь; остальные рвутся тихо.
            if (bleed.announcer)
                IvanUltimate.sound(bleed.fx, "uriel67_chains_release", 0.80f, 0.94f);
            // Burst particles mark the release at the mob's position.
            Object loc = PartyUltimate.pos(bleed.mob);
            part(bleed.fx, "crit", loc, 0.60, 20);
            part(bleed.fx, "ash", loc, 0.48, 10);
        } catch (Exception ignored) { }
    }

    /**
     * If the class lookup fails, the entity is treated as a non-player.
     */
    private static boolean isPlayer(Object entity) {
        try { return Class.forName("net.minecraft.world.entity.player.Player")
                .isInstance(entity); } catch (Throwable ignored) { return false; }
    }

    /**
     * Clears horizontal velocity but keeps vertical, so held mobs still fall.
     */
    private static void immobilize(Object entity) {
        try {
            Object delta = call(entity, "getDeltaMovement"); if (delta == null) return;
            double y = n(delta, "y");
            Object stopped = Class.forName("net.minecraft.world.phys.Vec3")
                    .getConstructor(double.class, double.class, double.class)
                    .newInstance(0.0, y, 0.0);
            call(entity, "setDeltaMovement", stopped);
        } catch (Exception ignored) { }
    }

    private static void tickExtra() {
        // Every 60 ticks, fire resistance is reapplied to each living "uriel" player; a failure
        // for one player doesn't stop the others.
        if (clock % 60 == 0) try { for (Object player : PartyUltimate.players()) try {
            if (!alive(player) || !"uriel".equals(
                    PartyUltimate.roles.get(uuid(player)))) continue;
            IvanUltimate.effect(new IvanUltimate.Cast(player,
                    PartyUltimate.source(player), PartyUltimate.server),
                    player, "fire_resistance", 8, 0);
        } catch (Exception ignored) { } } catch (Exception ignored) { }

        Iterator<Bleed> bleeds = BLEEDS.iterator();
        while (bleeds.hasNext()) {
            Bleed bleed = bleeds.next(); boolean remove = false;
            try {
                Object owner = PartyUltimate.player(bleed.owner);
                // The bleed ends on timeout, on an offline, dead or role-changed owner, or on a
                // dead mob.
                if (clock > bleed.end || owner == null || !alive(owner) || !alive(bleed.mob)
                        || !"uriel".equals(PartyUltimate.roles.get(bleed.owner))) remove = true;
                else {
                    immobilize(bleed.mob);
                    chainMotion(bleed);
                    // Immobilize and visuals run every tick, but damage only when due.
                    if (clock < bleed.nextTick) continue;
                    bleed.nextTick += 20;
                    // If health can't be read before the hit, it counts as 0, so no heal follows;
                    // if it can't be read after, it counts as unchanged.
                    float oldHealth = call(bleed.mob, "getHealth") instanceof Number h
                            ? h.floatValue() : 0;
                    // harm() sets BONUS, so this damage doesn't re-enter the bonus logic in
                    // damageEvent.
                    harm(bleed.fx, bleed.mob, 6);
                    float newHealth = call(bleed.mob, "getHealth") instanceof Number h
                            ? h.floatValue() : oldHealth;
                    // Владелец лечится, только если удар действительно снял здоровье.
                    if (newHealth < oldHealth) call(owner, "heal", 6f);
                    part(bleed.fx, "damage_indicator",
                            PartyUltimate.pos(bleed.mob), 0.35, 8);
                }
            } catch (Exception ex) {
                remove = true;
                System.err.println("[CALRAREL URIEL] bleed: " + ex);
            }
            // The release effects run before removal on every path, including exceptions.
            if (remove) { chainRelease(bleed); bleeds.remove(); }
        }

        // Each zone emits particles every 5 ticks and gives 1 poison to enemies within 4 blocks
        // every 10 ticks; a zone that throws is dropped.
        for (Iterator<ToxicZone> zones = TOXIC.iterator(); zones.hasNext();) {
            ToxicZone zone = zones.next();
            try {
                if (clock >= zone.end) { zones.remove(); continue; }
                if (clock % 5 == 0) part(zone.fx, "composter",
                        zone.center, 1.6, 14);
                if (clock % 10 == 0)
                    for (Object target : targets(zone.fx, zone.center, 4))
                        IvanUltimate.effect(zone.fx, target, "poison", 1, 0);
            } catch (Exception ex) {
                zones.remove();
                System.err.println("[CALRAREL URIEL] toxic: " + ex);
            }
        }
    }

    /**
     * LegionAbilities.combat sees every event, including this class's own bonus damage, because
     * the BONUS check comes after it.
     */
    private static void damageEvent(Object target, Object source, float amount) {
        LegionAbilities.combat(target, source, amount);
        if (amount <= 0 || BONUS.get()) return;
        try {
            Object attacker = call(source, "getEntity");
            // Charge is twice the damage clamped to 1..12: 0.2 gives 1, 3 gives 6, 10 gives 12.
            if (attacker != null && attacker != target)
                addCharge(attacker, Math.min(12, Math.max(1, amount * 2f)));

            // Урон по кастующему до раскрытия печати прерывает её.
            try { Legion activeSeal = LEGIONS.get(uuid(target));
                // Only damage before the blast interrupts the seal.
                if (activeSeal != null && !activeSeal.blasted) INTERRUPTED.add(uuid(target)); }
            catch (Exception ignored) { }

            // While the crown lasts, its owner heals 10% of the damage taken.
            Buff own = CROWNS.get(uuid(target));
            if (own != null && clock < own.until && alive(target)) {
                call(target, "heal", amount * 0.10f);
                if (own.katenakh && attacker != target) wave(own, target);
            }
            if (attacker != null) {
                Buff mine = CROWNS.get(uuid(attacker));
                // A crowned attacker marks an enemy target for 60 ticks, and fire damage adds 15%
                // through harm(); e.g. 20 fire damage adds 3.
                if (mine != null && clock < mine.until && isEnemy(mine.fx, target)) {
                    MARKS.put(uuid(target), clock + 60);
                    if (isFire(source)) harm(mine.fx, target, amount * 0.15f);
                    if (mine.vitelas) shot(mine, target);
                }
            }
            Long until = MARKS.get(uuid(target));
            // A marked target hit by fire takes another 10% through hurtServer with the same
            // source; BONUS makes the re-entrant event from that call return early.
            if (until != null && until > clock && isFire(source)) {
                boolean was = BONUS.get(); BONUS.set(true);
                try {
                    Object level = call(target, "level");
                    call(target, "hurtServer", level, source, amount * 0.10f);
                } finally { BONUS.set(was); }
            }
        } catch (Exception ex) {
            System.err.println("[CALRAREL LEGION] after_damage: " + ex);
        }
    }

    /**
     * Set before the attempt, so registration is tried only once even if it fails.
     */
    private static boolean eventsAttempted;
    private static void ensureEvents() {
        if (eventsAttempted) return;
        eventsAttempted = true;
        try {
            Object event = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents")
                    .getField("AFTER_DAMAGE").get(null);
            Method register = null;
            // Takes the first public single-argument register method found on the event object.
            for (Method method : event.getClass().getMethods())
                if (method.getName().equals("register") && method.getParameterCount() == 1) { register = method; break; }
            if (register == null) throw new IllegalStateException("no register method");
            Class<?> afterDamage = Class.forName(
                    "net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AfterDamage");
            Object listener = Proxy.newProxyInstance(afterDamage.getClassLoader(),
                    new Class<?>[] { afterDamage },
                    (proxy, method, args) -> {
                        // toString returns a label; other Object methods return null.
                        if (method.getDeclaringClass() == Object.class)
                            return method.getName().equals("toString")
                                    ? "CALRAREL Legion AfterDamage" : null;
                        if (args == null || args.length < 4) return null;
                        // The damage is taken from args[3] when it is a Number, otherwise from
                        // args[2].
                        float damage = args[3] instanceof Number n ? n.floatValue()
                                : ((Number) args[2]).floatValue();
                        damageEvent(args[0], args[1], damage);
                        return null;
                    });
            register.invoke(event, listener);
            System.out.println("[CALRAREL LEGION] registered combat hook for Crown of Three Flames");
        } catch (Throwable ex) {
            System.err.println("[CALRAREL LEGION] combat hook unavailable: " + ex);
        }
    }

    /**
     * LegionAbilities.tick runs before the clock advances; everything after sees the new clock
     * value.
     */
    static void tick() {
        LegionAbilities.tick();
        clock++; ensureEvents(); tickExtra();
        // Marks expire at the same boundary damageEvent uses (value > clock means active).
        MARKS.entrySet().removeIf(entry -> entry.getValue() <= clock);
        Iterator<Map.Entry<UUID, Buff>> it =
                CROWNS.entrySet().iterator();
        while (it.hasNext()) {
            Buff b = it.next().getValue();
            // An expired crown gives its owner slowness if they are online, then is removed even
            // if they are offline.
            if (clock >= b.until) {
                Object expired = null; try { expired = PartyUltimate.player(b.id); }
                catch (Exception ignored) { }
                if (expired != null) try {
                    IvanUltimate.effect(b.fx, expired, "slowness", 3, 0);
                } catch (Exception ignored) { }
                it.remove(); continue;
            }
            try {
                Object p = PartyUltimate.player(b.id);
                // An offline or replaced owner's crown keeps counting down but draws nothing.
                if (!isActivePlayer(p, b)) continue;
                if (clock % 6 == 0) glowCrown(p, b);
                if (clock % 20 == 0) {
                    // Once a second the remaining seconds, rounded up, are shown with filled or
                    // hollow diamonds for the three demons.
                    String crown = "§6Венец Трёх Пламеней §7"
                            + ((b.until - clock + 19) / 20) + "с §6■"
                            + (b.katenakh ? "◆" : "◇") + (b.gulfagor ? "◆" : "◇")
                            + (b.vitelas ? "◆" : "◇");
                    PartyUltimate.hint(p, crown);
                }
                // Only a new press counts. With gulfagor, a press within 12 ticks of the recorded
                // first press dashes; firstSneak isn't updated on a dash, so another press still
                // within 12 ticks of it dashes again.
                boolean shift = Boolean.TRUE.equals(call(p, "isShiftKeyDown"));
                if (shift && !b.sneaking) {
                    if (b.gulfagor && clock - b.firstSneak <= 12) dash(p, b);
                    else b.firstSneak = clock;
                }
                b.sneaking = shift;
            } catch (Exception ex) {
                System.err.println("[CALRAREL LEGION] buff tick: " + ex);
            }
        }

        // Each zone emits flame every 5 ticks and sets enemies within 4 blocks alight for 2
        // seconds every 10 ticks until its end tick.
        Iterator<Zone> zones = ZONES.iterator();
        while (zones.hasNext()) {
            Zone z = zones.next();
            if (clock >= z.end) { zones.remove(); continue; }
            if (clock % 5 == 0) part(z.fx, "flame", z.pos, 1.2, 18);
            if (clock % 10 == 0)
                for (Object e : targets(z.fx, z.pos, 4))
                    burn(e, 2);
        }
    }
}
