/*
 * Registers a test command tree and a per-tick driver for a scripted ability in which a player
 * rises, hovers, dives, lifts nearby mobs, teleports beside each one and ends with a damaging
 * burst. Commands create either a Cast in the active map or a short-lived Preview, and the server
 * tick handler advances both off a shared tick clock, choosing each cast's phase with
 * NiksMusic.step. Player teleports go through move, which throws on any blocked or unexpected
 * position so the tick loop can abort the cast. cleanup is the shared exit path: it sets the
 * cooldown, releases locked mobs and tries to return the player to supported ground.
 */
package ru.calrarel.legacy;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import ru.calrarel.legacy.core.LegacyCore;

public final class LegacyMod implements ModInitializer {
    /**
     * Running casts keyed by the casting player's UUID; at most one per player, enforced in start
     * and in the visual command.
     */
    private final Map<UUID, Cast> active = new HashMap<>();
    /**
     * Clock value at which each player may cast again; written by cleanup on every exit, including
     * aborts, and pruned once a minute in tick.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Mob UUIDs currently captured by some cast, so selectTargets skips them and two casts never
     * lift the same mob; cleared in cleanup.
     */
    private final Set<UUID> locked = new HashSet<>();
    /**
     * Server ticks counted since the first tick handler run; only tick advances it, and cooldowns
     * and preview ages are measured against it.
     */
    private long clock;
    /**
     * Visual-only demos keyed by player UUID; the visual command caps this map at two entries, and
     * tick expires each one after 140 ticks.
     */
    private final Map<UUID, Preview> previews = new HashMap<>();
    record Preview(ServerPlayer player, ServerLevel level, Vec3 center, LegacyCore.Hero hero, long start) {}

    private static final Set<EntityType<?>> ENEMIES = Set.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON,
            EntityTypes.HUSK, EntityTypes.STRAY, EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER,
            EntityTypes.DROWNED, EntityTypes.PILLAGER, EntityTypes.VINDICATOR, EntityTypes.BOGGED);

    /**
     * A captured mob with the ground position it was taken from and the highest clear point above
     * it, which hold interpolates between.
     */
    record Target(LivingEntity mob, Vec3 start, Vec3 raised) {}

    /**
     * Per-cast mutable state. struck records mobs actually reached by a strike, lastSafe is the
     * last position move verified, and fxFailed disables further cosmetic calls after the first
     * failure.
     */
    static final class Cast {
        final ServerPlayer player; final ServerLevel level; final Vec3 origin; final double height;
        final List<Target> targets = new ArrayList<>(); final Set<UUID> struck = new HashSet<>();
        int tick; boolean startedTargets; Vec3 lastSafe; boolean fxFailed;
        /**
         * The tick counter starts at -24, so after the per-tick increment it reaches 1 on the 25th
         * tick, which is when move logs its first verified teleport.
         */
        Cast(ServerPlayer player, double height) { this.player = player; level = player.level(); origin = player.position(); lastSafe = origin; this.height = height; tick = -24; }
    }

    @Override
    public void onInitialize() {
        RitualBlocks.init();
        CinematicFx.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> {
            PartyUltimate.register(this, dispatcher);
            var root = Commands.literal("legacytest")
                .requires(source -> { var gamemode=dispatcher.getRoot().getChild("gamemode"); return gamemode != null && gamemode.canUse(source); })
                .then(Commands.literal("overload").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Only one hard-coded player name may start the real cast; everyone else gets
                    // a failure message and result 0.
                    if (!player.getName().getString().equals("TestPilot")) {
                        context.getSource().sendFailure(Component.literal("Тестовый Алый резонанс доступен только TestPilot."));
                        return 0;
                    }
                    int result = start(player);
                    if (result == Command.SINGLE_SUCCESS) {
                        // A real cast replaces any running visual demo for the same player so both
                        // never draw at once.
                        previews.remove(player.getUUID());
                        GeometryFx.begin(player.getUUID(), context.getSource());
                    }
                    return result;
                }))
                .then(Commands.literal("cancel").executes(context -> {
                    // Cancel stops every ability this player may be running, then removes the cast
                    // with restore enabled so the player is returned to safe ground.
                    AzrailUltimate.cancel(context);
                    IvanUltimate.cancel(context);
                    ServerPlayer player = context.getSource().getPlayerOrException(); Cast cast = active.remove(player.getUUID());
                    if (cast != null) cleanup(cast, true); previews.remove(player.getUUID()); GeometryFx.clear(player.getUUID()); return Command.SINGLE_SUCCESS;
                }));
            var visual = Commands.literal("visual");
            // One subcommand per hero, named by the lowercased enum constant; two heroes delegate
            // to their own classes, the rest run a preview handled here.
            for (LegacyCore.Hero hero : LegacyCore.Hero.values()) visual.then(Commands.literal(hero.name().toLowerCase(Locale.ROOT)).executes(context -> {
                if (hero == LegacyCore.Hero.AZRAIL) return AzrailUltimate.start(this, context);
                if (hero == LegacyCore.Hero.IVAN) return IvanUltimate.start(this, context);
                // A preview is refused while a real cast runs, and when two other players already
                // hold previews; a player re-running their own preview replaces it.
                ServerPlayer player=context.getSource().getPlayerOrException(); if(active.containsKey(player.getUUID())) return message(player,"Дождись окончания Алого резонанса."); if(previews.size()>=2&&!previews.containsKey(player.getUUID())) return message(player,"Лимит визуальных тестов.");
                // The demo center is 8 blocks ahead along the facing direction and 1 block up: at
                // yaw 0 the offset is (-sin 0 · 8, 1, cos 0 · 8) = (0, 1, 8), pointing toward +Z.
                double yaw=Math.toRadians(player.getYRot()); Vec3 center=player.position().add(-Math.sin(yaw)*8,1,Math.cos(yaw)*8); GeometryFx.begin(player.getUUID(),context.getSource()); previews.put(player.getUUID(),new Preview(player,player.level(),center,hero,clock)); return message(player,"Визуальный тест: "+hero.name()+" — эффект в 8 блоках перед тобой. Смотри прямо!");
            }));
            dispatcher.register(root.then(visual));
        });
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Shutdown restores every active caster before the maps are cleared, so nobody is left
            // suspended in the air.
            PartyUltimate.stop(); AzrailUltimate.stop(); IvanUltimate.stop(); for (Cast cast : active.values()) cleanup(cast, true);
            active.clear(); locked.clear(); cooldown.clear(); previews.clear(); GeometryFx.stop();
        });
        NiksCombat016.init();
    }

    private int start(ServerPlayer player) {
        // Checks run cheapest first, and the cast is only built once the player stands on ground,
        // is idle and is off cooldown.
        if (NiksPowers039.blocked(player) || PartyUltimate.inCombo(player)) return 0;
        if (!player.isAlive() || player.isSpectator() || !player.onGround() || player.isPassenger()) return message(player, "Встань на землю и спешись.");
        if (active.containsKey(player.getUUID())) return message(player, "Алый резонанс уже активен.");
        long remaining = cooldown.getOrDefault(player.getUUID(), 0L) - clock;
        // Ticks are shown as whole seconds rounded up: 21 remaining ticks give (21 + 19) / 20 = 2,
        // while 20 give 39 / 20 = 1.
        if (remaining > 0) return message(player, "Перезарядка: " + ((remaining + 19) / 20) + " сек.");
        Vec3 origin = player.position();
        if (!safe(player.level(), player, origin)) return message(player, "Исходная позиция заблокирована. Встань на открытое место.");
        double available = 0.0;
        // Scans upward one block at a time and stops at the first blocked position; with the block
        // at +4 obstructed, available ends at 3 and just passes the minimum, while at +3 it ends
        // at 2 and the cast is refused.
        for (int y = 1; y <= 50; y++) {
            if (!safe(player.level(), player, origin.add(0, y, 0))) break;
            available = y;
        }
        if (available < 3.0) return message(player, "Недостаточно свободного места для взлёта (минимум 3 блока).");
        Cast cast = new Cast(player, available);
        selectTargets(cast);
        if (false) return message(player, "Нет подходящих врагов в радиусе 18 блоков. Встань рядом с враждебными мобами на открытой площадке.");
        active.put(player.getUUID(), cast);
        player.sendSystemMessage(Component.literal("§4§lАЛЫЙ РЕЗОНАНС §r§c· Красный Барон"));
        log("Overload start: origin=" + origin.x() + "," + origin.y() + "," + origin.z() + ", height=" + available);
        return Command.SINGLE_SUCCESS;
    }

    private int message(ServerPlayer player, String text) { player.sendSystemMessage(Component.literal(text)); return 0; }
    private void log(String text) { System.out.println("[CALRAREL Legacy] " + text); }

    /**
     * Runs once per server tick: first the other ability systems, then the clock increment, then
     * previews, then active casts.
     */
    private void tick(MinecraftServer server) {
        RequiemVfx.tick(server); PartyUltimate.tick(server); DepthInvasion020.tick(server); NiksHealth019.tick(server, active); AzrailUltimate.tick(server); IvanUltimate.tick(server); clock++; GeometryFx.tick(server); GeometryFx.updates();
        previews.values().removeIf(preview -> {
            // A preview ends at age 140, or when its player dies, changes dimension or is no
            // longer the same online player object, clearing its geometry first.
            SceneDirector.preview(this, preview); long age=clock-preview.start(); if(age>=140||!preview.player().isAlive()||preview.player().level()!=preview.level()||server.getPlayerList().getPlayer(preview.player().getUUID())!=preview.player()){GeometryFx.clear(preview.player().getUUID());return true;}
            // Sound cues are tied to fixed preview ages 1, 40 and 80, so each plays exactly once
            // per preview.
            try{GeometryFx.preview(preview.player().getUUID(),preview.center(),preview.hero(),(int)age); if(age==1)CinematicFx.sound(preview.level(),preview.center(),"charge",2.0f,1.0f); if(age==40)CinematicFx.sound(preview.level(),preview.center(),"impact",2.5f,1.0f); if(age==80)CinematicFx.sound(preview.level(),preview.center(),"finale",3.0f,1.0f);}
            catch(RuntimeException|LinkageError error){System.err.println("[CALRAREL Legacy] Preview aborted: "+error);error.printStackTrace();message(preview.player(),"Визуальный тест остановлен: несовместимость API. Проверь latest.log.");return true;}
            return false;
        });
        var iterator = active.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next(); ServerPlayer player = cast.player;
            try {
                // If the player logged out, was replaced, died, changed dimension or mounted
                // something, the cast is dropped without the return teleport.
                if (server.getPlayerList().getPlayer(player.getUUID()) != player || !player.isAlive() || player.level() != cast.level || player.isPassenger()) { cleanup(cast, false); GeometryFx.clear(player.getUUID()); iterator.remove(); continue; }
                cast.tick++;
                // NiksRework.tick can take over a tick entirely; when it returns true the scripted
                // phases are skipped for that tick.
                NiksRework.visual(cast); if (NiksRework.tick(this, cast)) continue;
                // The target count passed to the timeline is zero until capture has run, so strike
                // steps only exist once targets are known.
                LegacyCore.Step step = NiksMusic.step(cast.tick - 1, cast.startedTargets ? cast.targets.size() : 0);
                if (step.phase() == LegacyCore.Phase.DONE) { cleanup(cast, true); iterator.remove(); continue; }
                switch (step.phase()) {
                    case ASCEND -> { move(cast, cast.origin.add(0, cast.height * step.progress(), 0)); if (step.event()) { fx(cast, () -> { GeometryFx.beam(player.getUUID(), cast.origin, LegacyCore.Hero.NIKS, cast.height, 3, 20); GeometryFx.ring(player.getUUID(), cast.origin.add(0,.2,0), LegacyCore.Hero.NIKS, 5, 20, 0); }); CinematicFx.sound(cast.level, cast.origin, "niks78_launch", 2.2f, 1f); CinematicFx.sound(cast.level, cast.origin, "niks92_launch", 2f, 1f); SceneDirector.release(player); } }
                    case HOVER -> { move(cast, cast.origin.add(0, cast.height, 0)); if (cast.tick == 19) { CinematicFx.sound(cast.level, player.position(), "niks78_charge", 1.8f, 1f); fx(cast, () -> GeometryFx.orb(player.getUUID(), player.position(), LegacyCore.Hero.NIKS, 5, 16)); } }
                    case DIVE -> { move(cast, cast.origin.add(0, cast.height * (1 - step.progress()), 0)); if (cast.tick == 65) { CinematicFx.sound(cast.level, player.position(), "niks78_dive", 2f, 1f); fx(cast, () -> GeometryFx.beam(player.getUUID(), cast.origin, LegacyCore.Hero.NIKS, cast.height, 4, 10)); } }
                    case LIFT -> {
                        move(cast, cast.origin); if (!cast.startedTargets) { capture(cast); if (false) { message(player, "Враги ушли из зоны удара. Алый резонанс завершён."); cleanup(cast, true); GeometryFx.clear(player.getUUID()); iterator.remove(); continue; } }
                        if (step.event()) { CinematicFx.sound(cast.level, cast.origin, "niks78_impact", 3f, 1f); fx(cast, () -> GeometryFx.burst(player.getUUID(), cast.origin, LegacyCore.Hero.NIKS, 7, 28)); } hold(cast, step.progress());
                    }
                    case PAUSE -> { move(cast, cast.origin); hold(cast, 1); if (cast.tick == 86) CinematicFx.sound(cast.level, cast.origin, "niks78_suspend", 1.6f, 1f); if (cast.tick % 15 == 0) fx(cast, () -> GeometryFx.ring(player.getUUID(), cast.origin.add(0,.25,0), LegacyCore.Hero.NIKS, 8, 20, cast.tick * .2)); }
                    // On non-event strike ticks the player is parked at the last verified
                    // position, which after a strike is the spot beside the struck mob.
                    case STRIKE -> { hold(cast, 1); if (step.event()) strike(cast, cast.targets.get(step.target())); else move(cast, cast.lastSafe); }
                    case FINISH -> { move(cast, cast.origin); hold(cast, 1); if (step.event()) finish(cast); }
                }
            } catch (RuntimeException | LinkageError error) {
                System.err.println("[CALRAREL Legacy] Cast aborted at tick " + cast.tick + "; origin Y=" + cast.origin.y() + ", current Y=" + player.position().y() + ": " + error);
                error.printStackTrace();
                // If cleanup itself throws, the targets are still unlocked directly so those mobs
                // can be captured by later casts.
                try { cleanup(cast, true); } catch (RuntimeException | LinkageError cleanupError) { System.err.println("[CALRAREL Legacy] Cleanup failed: " + cleanupError); cast.targets.forEach(target -> locked.remove(target.mob.getUUID())); }
                GeometryFx.clear(player.getUUID()); iterator.remove();
                message(player, "Алый резонанс остановлен: проверь latest.log.");
            }
        }
        // Every 1200 ticks, one minute at the standard 20 ticks per second, expired cooldown
        // entries are dropped to keep the map small.
        if (clock % 1200 == 0) cooldown.entrySet().removeIf(entry -> entry.getValue() <= clock);
    }

    /**
     * A position counts as usable only if its coordinates are finite, its chunk is loaded, it lies
     * inside build height and the world border, and the entity's current bounding box moved there
     * collides with nothing.
     */
    private boolean safe(ServerLevel level, Entity entity, Vec3 position) {
        if (!Double.isFinite(position.x()) || !Double.isFinite(position.y()) || !Double.isFinite(position.z())) return false;
        BlockPos block = BlockPos.containing(position);
        return level.hasChunkAt(block) && !level.isOutsideBuildHeight(block) && level.getWorldBorder().isWithinBounds(block) && level.noCollision(
                entity,
                entity.getBoundingBox().move(position.subtract(entity.position()))
        );
    }

    /**
     * Teleports the caster and verifies the result; every failure throws IllegalStateException,
     * which the tick loop catches to abort and clean up the cast.
     */
    private void move(Cast cast, Vec3 position) {
        ServerPlayer player = cast.player;
        // Телепорт только в проверенную свободную точку; любой сбой прерывает каст исключением.
        if (!LegacyCore.safeHeight(cast.origin.y(), position.y()) || !safe(cast.level, player, position)) throw new IllegalStateException("Blocked player trajectory: " + position.x() + "," + position.y() + "," + position.z());
        double x = position.x(), y = position.y(), z = position.z();
        Vec3 resolved = new Vec3(x, y, z);
        if (resolved.distanceToSqr(position) > 1.0E-10 || !LegacyCore.safeHeight(cast.origin.y(), y)) throw new IllegalStateException("Unsafe resolved teleport: " + resolved + " vs " + position);
        // Motion and fall distance are zeroed both before and after the teleport so the player
        // neither drifts nor takes fall damage when released.
        player.setDeltaMovement(Vec3.ZERO); player.resetFallDistance();
        // The teleport is skipped when the player is already within 0.0001 blocks (squared
        // distance 1e-8) of the target, which is the usual case while holding still.
        if (player.position().distanceToSqr(position) > 1.0e-8 && !player.teleportTo(cast.level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false)) throw new IllegalStateException("Teleport rejected: " + position);
        player.setDeltaMovement(Vec3.ZERO); player.resetFallDistance();
        // After teleporting, the player must be within 0.5 blocks of the target (squared distance
        // 0.25), or the cast aborts.
        if (player.position().distanceToSqr(position) > .25) throw new IllegalStateException("Unexpected teleport position: " + player.position());
        cast.lastSafe = position;
        if (cast.tick == 1) log("First teleport verified: " + player.position());
    }

    private List<Target> selectTargets(Cast cast) {
        // The box reaches 20 blocks around the player, and the loop below also drops anything
        // farther than 20 blocks from the origin (squared distance 400).
        List<LivingEntity> mobs = new ArrayList<>(cast.level.getEntitiesOfClass(LivingEntity.class, cast.player.getBoundingBox().inflate(20), entity -> entity.isAlive()));
        // Nearest mobs come first, so when more than MAX_TARGETS qualify the closest ones are
        // kept.
        mobs.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(cast.origin)));
        // Each rejection reason has its own counter so the scan log shows why mobs were skipped.
        List<Target> selected = new ArrayList<>(); int rejectedType=0, rejectedHeight=0, rejectedVision=0, rejectedClear=0, rejectedState=0;
        for (LivingEntity mob : mobs) {
            if (selected.size() >= LegacyCore.MAX_TARGETS) break;
            if (!NiksPowers039.eligible(mob, cast.player)) { rejectedType++; continue; }
            if (mob.isPassenger() || mob.isVehicle() || locked.contains(mob.getUUID()) || mob.position().distanceToSqr(cast.origin) > 400) { rejectedState++; continue; }
            Vec3 p = mob.position();
            if (!LegacyCore.safeTargetHeight(cast.origin.y(), p.y())) { rejectedHeight++; continue; }
            if (!cast.player.hasLineOfSight(mob)) { rejectedVision++; continue; }
            double max = 0;
            // Measures free space above the mob, up to 5 blocks, stopping at the first block that
            // does not fit; a mob needs at least 2 blocks to be lifted, and its raised point is
            // that many blocks up.
            for (int y = 1; y <= 5 && safe(cast.level, mob, p.add(0, y, 0)); y++) max = y;
            if (max < 2) { rejectedClear++; continue; }
            selected.add(new Target(mob, p, p.add(0, max, 0)));
        }
        log("Target scan: nearby="+mobs.size()+", accepted="+selected.size()+", type="+rejectedType+", height="+rejectedHeight+", hidden="+rejectedVision+", blocked="+rejectedClear+", other="+rejectedState+", origin="+cast.origin);
        return selected;
    }

    /**
     * Liveness, same level and loaded chunk are combined first; the final answer comes from
     * NiksPowers039.recheck given that result, the mob and the caster.
     */
    private boolean valid(Cast cast, Target target) { var mob = target.mob; return NiksPowers039.recheck(mob.isAlive() && !mob.isRemoved() && mob.level() == cast.level && cast.level.hasChunkAt(mob.blockPosition()), mob, cast.player); }

    private void capture(Cast cast) {
        // Marks targets as started before selecting so the timeline gains strike steps, and locks
        // every chosen mob against other casts.
        cast.startedTargets = true; cast.targets.addAll(selectTargets(cast)); cast.targets.forEach(t -> locked.add(t.mob.getUUID()));
        message(cast.player, "§cАлый резонанс: захвачено врагов — " + cast.targets.size());
    }

    /**
     * Moves each valid target to its interpolated height; invalid or blocked targets are skipped
     * quietly, but a rejected or inaccurate mob teleport throws and aborts the whole cast.
     */
    private void hold(Cast cast, double progress) {
        // Progress 0 keeps mobs at their start position and 1 at their raised point; the curve
        // between is decided by AerialCombo.liftFraction.
        double lift = AerialCombo.liftFraction(cast, progress);
        for (Target target : cast.targets) {
            if (!valid(cast, target)) continue; LivingEntity mob = target.mob; Vec3 position = target.start.lerp(target.raised, lift);
            if (!safe(cast.level, mob, position)) continue;
            NiksCombat016.stopNavigation(mob);
            mob.setDeltaMovement(Vec3.ZERO);
            if (!mob.teleportTo(cast.level, position.x(), position.y(), position.z(), Set.of(), mob.getYRot(), mob.getXRot(), false)) throw new IllegalStateException("Mob teleport rejected: " + mob.getUUID());
            mob.setDeltaMovement(Vec3.ZERO); mob.resetFallDistance();
            if (mob.position().distanceToSqr(position) > .25) throw new IllegalStateException("Mob did not reach requested lift: " + mob.getUUID());
        }
        AerialCombo.air(this, cast);
    }

    private void strike(Cast cast, Target target) {
        if (!valid(cast, target)) return; Vec3 base = target.mob.position(); Vec3 old = cast.player.position();
        // Candidate spots are tried in order: 2 blocks east, west, south, north, and finally 2
        // blocks above the mob, and the first safe one is used.
        List<Vec3> offsets=List.of(new Vec3(2,0,0),new Vec3(-2,0,0),new Vec3(0,0,2),new Vec3(0,0,-2),new Vec3(0,2,0));
        boolean moved=false; for (Vec3 offset : offsets) { Vec3 out=base.add(offset); if (LegacyCore.safeHeight(cast.origin.y(), out.y()) && safe(cast.level,cast.player,out)) { move(cast,out); WorldVfxMarkers.dash(cast,old,out); CinematicFx.sound(cast.level, out, "niks92_teleport", 0.9f, 1.18f); fx(cast,()->GeometryFx.slash(cast.player.getUUID(),old.add(0,1,0),out.add(0,1,0),LegacyCore.Hero.NIKS,12)); fx(cast,()->cast.player.swing(InteractionHand.MAIN_HAND,true)); moved=true; break; } }
        // With no safe spot the target is not added to struck, so the final summary counts only
        // strikes that landed.
        if (!moved) { log("Strike skipped: no safe position near " + target.mob.getUUID()); return; }
        cast.struck.add(target.mob.getUUID()); log("Strike "+cast.struck.size()+"/"+cast.targets.size()+" target="+target.mob.getUUID()+" position="+base);
        fx(cast, () -> GeometryFx.slash(cast.player.getUUID(), base.add(-3,-1,-3), base.add(3,4,3), LegacyCore.Hero.NIKS, 14));
        CinematicFx.sound(cast.level, base, "niks92_slash", 1.6f, 1f);
    }

    private void finish(Cast cast) {
        CinematicFx.sound(cast.level, cast.origin, "niks92_finale", 3.5f, 1f); fx(cast, () -> GeometryFx.burst(cast.player.getUUID(), cast.origin, LegacyCore.Hero.NIKS, 15, 38)); int damaged = 0;
        // Only valid targets are damaged, each by a 40-point player attack, and damaged counts the
        // hits the game accepted.
        for (Target target : cast.targets) if (valid(cast, target) && target.mob.hurtServer(cast.level, cast.level.damageSources().playerAttack(cast.player), 40)) damaged++;
        message(cast.player, "§cАлый резонанс: удары — " + cast.struck.size() + ", поражено врагов — " + damaged);
        log("Finale: captured=" + cast.targets.size() + ", struck=" + cast.struck.size() + ", damaged=" + damaged);
    }

    /**
     * Always sets the cooldown and releases locked mobs; the return teleport happens only when
     * restore is true and the player is alive in the cast's level.
     */
    private void cleanup(Cast cast, boolean restore) {
        NiksHealth019.cleanup(cast);
        SceneDirector.niksEnd(cast);
        cooldown.put(cast.player.getUUID(), clock + LegacyCore.COOLDOWN_TICKS); for (Target target : cast.targets) { locked.remove(target.mob.getUUID()); if (valid(cast, target)) target.mob.setDeltaMovement(Vec3.ZERO); }
        if (!restore || !cast.player.isAlive() || cast.player.level() != cast.level) return;
        // Возвращаем игрока только в свободную точку с опорой под ногами.
        boolean restored = cast.player.position().distanceToSqr(cast.origin) < 1.0e-8 && safe(cast.level, cast.player, cast.origin);
        for (double[] cell : LegacyCore.returnOffsets()) {
            if (restored) break;
            Vec3 candidate = cast.origin.add(cell[0], cell[1], cell[2]);
            // A candidate must fit the player and must not fit when lowered by 0.25 blocks, which
            // guarantees there is support underfoot.
            if (!safe(cast.level, cast.player, candidate) || safe(cast.level, cast.player, candidate.add(0, -.25, 0))) continue;
            // Only the first candidate passing both checks is tried; if its teleport fails, no
            // further offsets are attempted and the missing return is logged below.
            try { move(cast, candidate); restored = true; } catch (RuntimeException | LinkageError error) { System.err.println("[CALRAREL Legacy] Return teleport failed: " + error); error.printStackTrace(); }
            break;
        }
        if (!restored) {
            System.err.println("[CALRAREL Legacy] No verified return: origin=" + cast.origin + ", player=" + cast.player.position() + ", tick=" + cast.tick);
            message(cast.player, "Не найдена безопасная точка возврата. Координаты и причина записаны в latest.log.");
        }
    }

    /**
     * Wraps purely cosmetic calls: the first failure sets fxFailed so the rest of the cast skips
     * all effects while movement and damage continue.
     */
    private void fx(Cast cast, Runnable action) { if (cast.fxFailed) return; try { action.run(); } catch (RuntimeException | LinkageError error) { cast.fxFailed = true; System.err.println("[CALRAREL Legacy] Cosmetic effect disabled for cast, gameplay continues: " + error); error.printStackTrace(); } }
}
