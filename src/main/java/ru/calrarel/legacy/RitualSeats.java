/*
 * Starts the heritage ceremony automatically once every configured hero stands on an altar.
 * tickAuto runs each server tick: it calls init to load the per-world enabled flag and advances a
 * running scene if one exists. Otherwise, when the mode is enabled, it reconciles altars near the
 * heart every 40 ticks and, on even ticks, calls match to pair online players on altar pads with
 * hero slots. A ready match whose key stays unchanged builds HeritageRitual.countdown up to WAIT
 * while seconds and particle rings are announced. Then mapSeats rewrites pad positions and the
 * ceremony starts. The shared state (signature, lastSecond, lastScan, countdown) is cleared
 * through resetWait whenever a condition breaks, and mode stores the flag in a properties file
 * beside the world file.
 */
package ru.calrarel.legacy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class RitualSeats {
    /**
     * Countdown length in ticks. The seconds display divides it by 20, so 200 gives a 10-second
     * countdown.
     */
    static final int WAIT = 200;
    /**
     * World file whose settings are currently loaded. Null means nothing is loaded, so the next
     * init reads the file again.
     */
    static Path worldFile;
    static boolean enabled = true;
    /**
     * Key of the match the countdown is running for. Empty means no countdown is in progress.
     */
    static String signature = "";
    /**
     * Seconds value last announced. -1 guarantees the first computed value differs and is
     * announced.
     */
    static int lastSecond = -1;
    static int lastCount = -1;
    static String lastError = "";
    /**
     * Starting at -100 keeps ticks - lastScan at 40 or more while ticks is 0 or above, so the
     * first tick after init or stop scans at once.
     */
    static long lastScan = -100;

    /**
     * Result of one matching pass. people and places are indexed by hero slot 0 to 7. required
     * counts heroes with a valid nick, and count counts those seated. error is empty when nothing
     * blocks the start. onPads lists everyone standing on a valid seat, including rejected
     * players, so hints reach them too.
     */
    record Match(Object[] people, HeritageRitual.P[] places, int required, int count, String error,
                 String key, List<Object> onPads) {
    }

    /**
     * Clearing the signature and lastSecond makes the next ready pass restart the countdown and
     * announce it again.
     */
    static void resetWait() {
        HeritageRitual.countdown = 0;
        signature = "";
        lastSecond = -1;
    }

    static void init() throws Exception {
        // Settings are reloaded only when the world file changes. Without a properties file, the
        // mode defaults to enabled.
        if (HeritageRitual.file == null || HeritageRitual.file.equals(worldFile)) return;
        worldFile = HeritageRitual.file;
        // The same sibling file name is written by mode, so a stored flag survives a restart of
        // the same world.
        Path file = worldFile.resolveSibling("calrarel_heritage_auto112.properties");
        enabled = true;
        if (Files.exists(file)) {
            var properties = new Properties();
            try (var stream = Files.newInputStream(file)) {
                properties.load(stream);
            }
            // A missing key falls back to true. Any text other than a case-insensitive "true"
            // disables the mode.
            enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
        }
        // A new world starts with no running countdown and scans on its first tick.
        resetWait();
        lastScan = -100;
    }

    static void mode(boolean value) throws Exception {
        // init runs first so that a later init for the same world does not overwrite this value
        // with the stored one.
        init();
        enabled = value;
        resetWait();
        // Without a world file the value stays only in memory and is not persisted.
        if (worldFile == null) return;
        var properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(value));
        // The file is rewritten with just the enabled key, replacing any other content.
        try (var stream = Files.newOutputStream(worldFile.resolveSibling("calrarel_heritage_auto112.properties"))) {
            properties.store(stream, "CALRAREL automatic ceremony");
        }
    }

    static void stop() {
        // Clearing worldFile forces the next init to reload the settings.
        worldFile = null;
        resetWait();
        lastScan = -100;
    }

    static int armAuto(Object ignored) throws Exception {
        return 0;
    }

    /**
     * A position counts as an altar only if it is in range and loaded, and its block is either the
     * plain altar or a hero-specific altar.
     */
    static boolean altar(HeritageRitual.P pos) throws Exception {
        if (pos == null || !AltarAuto.inRange(pos) || !AltarAuto.loaded(pos)) return false;
        var world = HeritageRitual.world(pos.dim());
        var block = RitualBlocks.type(world, HeritageRitual.bp(pos));
        // && binds tighter than ||. The 9-character "heritage_" prefix is stripped and the rest
        // must be a known hero name.
        return block.equals("heritage_altar") || block.startsWith("heritage_")
                && HeritageRitual.index(block.substring(9)) >= 0;
    }

    /**
     * Players in another dimension never match, whatever their coordinates.
     */
    static boolean standing(Object player, HeritageRitual.P pos) throws Exception {
        if (!HeritageRitual.dim(RitualScene.lvl(player)).equals(pos.dim())) return false;
        double x = RitualScene.coord(player, "getX"), y = RitualScene.coord(player, "getY"), z = RitualScene.coord(player, "getZ");
        // The player must be inside the block's 1x1 column, with feet within 0.22 of the block's
        // top face (pos.y + 1).
        return x >= pos.x() && x < pos.x() + 1
                && z >= pos.z() && z < pos.z() + 1
                && Math.abs(y - pos.y() - 1.0) < 0.22;
    }

    /**
     * The spectator result is compared with Boolean.TRUE, so a null result counts as not a
     * spectator.
     */
    static boolean eligible(Object player) throws Exception {
        return IvanUltimate.live(player) && !Boolean.TRUE.equals(PartyUltimate.call(player, "isSpectator")) && !PartyUltimate.busy(player);
    }

    /**
     * Works in two passes. The first walks the 8 hero slots to collect valid, distinct altar
     * positions and the nick-to-slot map. The second walks online players to seat them. For
     * example, 8 valid altars with 7 valid nicks give required 7, and the match is ready only when
     * those 7 are seated without errors.
     */
    static Match match() throws Exception {
        var people = new Object[8];
        var places = new HeritageRitual.P[8];
        var heroByNick = new HashMap<String, Integer>();
        // Insertion order follows hero order, so seat lookup and the leftover assignment in
        // mapSeats are deterministic. The set also reveals two heroes on one position.
        var okSeats = new LinkedHashSet<HeritageRitual.P>();
        var error = "";
        var onPads = new ArrayList<Object>();
        int required = 0;
        // HEROES must hold at least 8 entries, because slots 0 to 7 are read directly.
        for (int i = 0; i < 8; i++) {
            var pad = HeritageRitual.pads.get(HeritageRitual.HEROES[i]);
            // A missing pad, a missing altar, or two heroes sharing one position all count as an
            // error. Later errors overwrite earlier ones, so only the last is reported.
            if (pad == null || !altar(pad.pos) || !okSeats.add(pad.pos)) error = "Нужно 8 установленных алтарей";
            else if (AltarAuto.nickOK(pad.nick)) {
                required++;
                if (heroByNick.put(pad.nick, i) != null) error = "Повтор ника в списке героев";
            }
        }
        // Only heroes with a valid nick are counted. The ceremony needs 7 or 8 of them, and each
        // must be seated.
        if (required < 7) error = "Настройте список 7–8 героев";
        var seats = new HashSet<HeritageRitual.P>();
        var players = new HashSet<UUID>();
        int count = 0;
        for (var player : PartyUltimate.players()) {
            HeritageRitual.P seat = null;
            // The first seat in hero order that the player stands on is used. Players on no seat
            // are ignored entirely.
            for (var candidate : okSeats) if (standing(player, candidate)) { seat = candidate; break; }
            if (seat == null) continue;
            onPads.add(player);
            var nick = PartyUltimate.name(player);
            // The lookup is an exact, case-sensitive match against the configured nicks.
            Integer hero = heroByNick.get(nick);
            // Anyone standing on an altar who is not in the hero list blocks the ceremony.
            if (hero == null) { error = "Посторонний игрок: " + nick; continue; }
            var pad = HeritageRitual.pads.get(HeritageRitual.HEROES[hero]);
            var id = PartyUltimate.id(player);
            // A pad without a stored UUID accepts any player with that nick.
            if (pad.uuid != null && !pad.uuid.equals(id)) { error = "UUID не совпадает: " + nick; continue; }
            if (!eligible(player)) { error = "Игрок не готов: " + nick; continue; }
            // Rejects a second player on the same seat, the same UUID twice, or a hero slot that
            // is already filled.
            if (!seats.add(seat) || !players.add(id) || people[hero] != null) {
                error = "Один игрок на один алтарь";
                continue;
            }
            people[hero] = player;
            places[hero] = seat;
            count++;
        }
        // The key lists seated slots in hero order, for example "0:<uuid>@<encoded seat>;", so it
        // does not depend on the order in which players were iterated.
        var key = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (people[i] != null) {
                key.append(i).append(':').append(PartyUltimate.id(people[i])).append('@')
                        .append(places[i].encode()).append(';');
            }
        }
        return new Match(people, places, required, count, error, key.toString(), onPads);
    }

    /**
     * Moves each seated hero's pad to the seat its player actually stands on. Unseated heroes take
     * the leftover positions in hero order. A ready match guarantees 8 distinct positions, so
     * enough positions are always left.
     */
    static void mapSeats(Match match) {
        var free = new LinkedHashSet<HeritageRitual.P>();
        for (var hero : HeritageRitual.HEROES) free.add(HeritageRitual.pads.get(hero).pos);
        for (var place : match.places) if (place != null) free.remove(place);
        for (int i = 0; i < 8; i++) {
            var pad = HeritageRitual.pads.get(HeritageRitual.HEROES[i]);
            // Takes the first leftover position in hero order, then removes it so no two pads
            // share one.
            pad.pos = match.places[i] != null ? match.places[i] : free.iterator().next();
            if (match.places[i] == null) free.remove(pad.pos);
        }
    }

    /**
     * The catch at the end logs any failure, clears the countdown and aborts a running scene, so a
     * fault never leaves a half-started ceremony.
     */
    static void tickAuto(Object server) {
        try {
            // A different server object triggers a full reload of ritual state before ticks
            // advance.
            if (HeritageRitual.srv != server) HeritageRitual.load(server);
            HeritageRitual.ticks++;
            init();
            RitualScene.idleRecovery();
            // While a scene runs, only its phase advances. No matching or countdown happens.
            if (HeritageRitual.scene != null) {
                HeritageRitual.phase(HeritageRitual.scene);
                return;
            }
            // Visuals refresh once per 20 ticks even when the mode is disabled, because this runs
            // before the enabled check.
            if (HeritageRitual.ticks % 20 == 0) HeritageRitual.visuals();
            // A disabled mode, a completed ceremony or pending recovery all hold the countdown at
            // zero.
            if (!enabled || HeritageRitual.completed || !RitualScene.recovery.isEmpty()) {
                resetWait();
                return;
            }
            // Reconciles every 40 ticks, using the first player within 40 blocks horizontally of
            // the heart in its dimension. If no heart is set, any player is used.
            if (HeritageRitual.ticks - lastScan >= 40) {
                lastScan = HeritageRitual.ticks;
                Object around = null;
                for (var player : PartyUltimate.players()) {
                    if (HeritageRitual.heart == null) {
                        around = player;
                        break;
                    }
                    var dim = HeritageRitual.dim(RitualScene.lvl(player));
                    if (HeritageRitual.heart.dim().equals(dim) && Math.hypot(
                            RitualScene.coord(player, "getX") - HeritageRitual.heart.cx(),
                            RitualScene.coord(player, "getZ") - HeritageRitual.heart.cz()) < 40) {
                        around = player;
                        break;
                    }
                }
                // Reconciliation is skipped when no player qualifies.
                if (around != null) AltarAuto.reconcile(around, false);
            }
            // The heart must be set, the VOID world loaded and the heart block still present.
            // Otherwise the wait is cleared every pass.
            if (HeritageRitual.heart == null || HeritageRitual.world(RitualScene.VOID) == null
                    || !HeritageRitual.validBlock(HeritageRitual.heart, "heritage_heart")) {
                resetWait();
                return;
            }
            // Seat matching runs on even ticks only, which is why the countdown step is 2.
            if (HeritageRitual.ticks % 2 != 0) return;
            var match = match();
            // count must equal required. With 8 valid nicks, all 8 must be seated, and any stray
            // player on a pad sets error.
            boolean ready = match.error.isEmpty() && match.required >= 7
                    && match.count == match.required;
            if (!ready) {
                // Reset reasons are shown only when a countdown was actually running.
                if (HeritageRitual.countdown > 0) {
                    var why = match.error.isEmpty() ? "не все герои на алтарях" : match.error;
                    for (var player : match.onPads) {
                        PartyUltimate.hint(player, "§cОтсчёт сброшен: " + why);
                    }
                }
                resetWait();
                // Status hints repeat once every 20 ticks, and only to players standing on pads.
                if (HeritageRitual.ticks % 20 == 0) {
                    for (var player : match.onPads) {
                        PartyUltimate.hint(player, match.error.isEmpty()
                                ? "§bГерои: " + match.count + "/" + match.required
                                + " | Любой свободный алтарь"
                                : "§c" + match.error);
                    }
                }
                return;
            }
            // Any change of hero index, player UUID or seat changes the key and restarts the
            // countdown from zero. The first matching pass only records the key and adds nothing.
            if (!signature.equals(match.key)) {
                resetWait();
                signature = match.key;
            } else {
                // Only even ticks get this far, so each pass adds 2 ticks and WAIT is measured in
                // ticks.
                HeritageRitual.countdown += 2;
            }
            // Ceiling division of the remaining ticks into seconds, never below 1. For example,
            // countdown 0 gives 219/20 = 10, countdown 182 gives 37/20 = 1, and countdown 200
            // gives 19/20 = 0, which is raised to 1.
            int seconds = Math.max(1, (WAIT - HeritageRitual.countdown + 19) / 20);
            // Announces only when the seconds value changes. Countdown 0 to 18 shows 10, and
            // countdown 20 shows (200-20+19)/20 = 9.
            if (seconds != lastSecond) {
                lastSecond = seconds;
                // Each seated hero gets a ring in its slot's style around its own seat.
                Object source = HeritageRitual.source(HeritageRitual.world(HeritageRitual.heart.dim()));
                for (int i = 0; i < 8; i++) {
                    if (match.people[i] == null) continue;
                    PartyUltimate.hint(match.people[i], "§dНачало церемонии через §f" + seconds + " §dсек.");
                    var p = match.places[i];
                    HeritageRitual.ring(source, i, p.cx(), p.y() + 1.03, p.cz(), 0.85, 12);
                }
                double heartX = HeritageRitual.heart.cx();
                double heartY = HeritageRitual.heart.y() + 2;
                double heartZ = HeritageRitual.heart.cz();
                // The heart ring widens as time runs out, from 0.8 at 10 seconds to 0.8 + 9 ×
                // 0.055 = 1.295 at 1 second.
                double radius = 0.8 + (10 - seconds) * 0.055;
                HeritageRitual.ring(source, HeritageRitual.index("vir"), heartX, heartY, heartZ, radius, 36);
            }
            // With the recording pass adding nothing, 100 further even-tick passes are needed to
            // reach 200.
            if (HeritageRitual.countdown < WAIT) return;
            // Pads move to the actual seats before start, so the scene sees where each hero
            // stands. The wait is cleared first so a failed start does not resume the countdown.
            mapSeats(match);
            resetWait();
            HeritageRitual.armed = false;
            HeritageRitual.start(false, null, match.people);
            // If no scene started, automatic mode is switched off and stored, so the start is not
            // retried every tick.
            if (HeritageRitual.scene == null) mode(false);
            else HeritageRitual.save();
        } catch (Exception e) {
            HeritageRitual.log(e);
            resetWait();
            if (HeritageRitual.scene != null) HeritageRitual.abort();
        }
    }

    /**
     * A preview scene is shown only to its viewer. Otherwise the viewers are the non-null
     * participants in hero order.
     */
    static List<Object> viewersAuto(HeritageRitual.Scene s) {
        if (s.preview) return List.of(s.viewer);
        var out = new ArrayList<Object>();
        for (var player : s.people) if (player != null) out.add(player);
        return out;
    }

    static void beforeStart(Object[] people) throws Exception {
        // When nobody occupies the "ernest" slot, no role check is made.
        int at = HeritageRitual.index("ernest");
        Object selected = people[at];
        if (selected == null) return;
        var id = PartyUltimate.id(selected);
        for (var entry : PartyUltimate.roles.entrySet()) {
            // Fails only if the "ernest" role belongs to another player who is not among the
            // participants.
            if (!entry.getValue().equals("ernest") || entry.getKey().equals(id)) continue;
            boolean available = false;
            for (var player : people) {
                if (player != null && PartyUltimate.id(player).equals(entry.getKey())) available = true;
            }
            if (!available) throw new IllegalStateException("Эрнест уже назначен другому игроку");
        }
    }

    /**
     * Uses the same altar block test as altar, but without its range check. The only requirement
     * is that the chunk is loaded.
     */
    static boolean validAny(HeritageRitual.P pos, String block) throws Exception {
        if (block.equals("heritage_heart")) return RitualScene.valid(pos, block);
        if (pos == null) return false;
        var world = HeritageRitual.world(pos.dim());
        // Altars count only in loaded chunks. The heart is checked through RitualScene.valid instead.
        if (world == null || !Boolean.TRUE.equals(RitualScene.call(world, "hasChunkAt", HeritageRitual.bp(pos)))) return false;
        var current = RitualBlocks.type(world, HeritageRitual.bp(pos));
        return current.equals("heritage_altar") || current.startsWith("heritage_")
                && HeritageRitual.index(current.substring(9)) >= 0;
    }
}
