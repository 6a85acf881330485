/*
 * Runs a class of player ability: combat and passive upkeep for players who hold a "niks" role,
 * plus one player matched by a fixed name. Fabric damage events, hooked in through dynamic
 * proxies, record a victim's health before a hit and compare it afterwards, and every fifth
 * confirmed hit heals the attacker. A per-tick pass over the server keeps a crouch counter, leaves
 * wardens passive unless the player has provoked them, and runs a "hearing" pulse that makes
 * nearby mobs and players glow. Static maps keyed by UUID hold this state and are cleared whenever
 * a different server object is passed to tick. Targeting, cone and dash helpers serve the casts
 * that are handed on to NiksPowers039.
 */
package ru.calrarel.legacy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class NiksCombat016 {
    /**
     * soul counts confirmed damaging hits for each attacker UUID. hearingCooldown stores the tick
     * from which hearing can fire again.
     */
    static final java.util.Map<UUID, Integer> soul = new java.util.HashMap<>(); static final java.util.Map<UUID, Long> hearingCooldown = new java.util.HashMap<>();
    /**
     * sneak counts consecutive crouching ticks for each player. provoked maps a warden UUID to the
     * tick until which it is left free to fight.
     */
    static final java.util.Map<UUID, Integer> sneak = new java.util.HashMap<>(); static final java.util.Map<UUID, Long> provoked = new java.util.HashMap<>();
    /**
     * Holds the last warden each player hurt and that hit's timestamp, so a repeated reading of
     * the same hit is not counted as new.
     */
    static final java.util.Map<UUID, UUID> lastHit = new java.util.HashMap<>(); static final java.util.Map<UUID, Integer> lastHitTime = new java.util.HashMap<>();
    /**
     * tick counts calls since current (the server) last changed. deathHook records that the damage
     * listeners are registered.
     */
    static long tick; static Object current; static boolean deathHook;

    static Object call(Object o, String n, Object... a) throws Exception { return PartyUltimate.call(o, n, a); }
    /**
     * Swallows every exception and returns null, so null can mean a missing method, a failed call
     * or a genuine null result.
     */
    static Object opt(Object o, String n, Object... a) { try { return call(o, n, a); } catch (Exception e) { return null; } }
    /**
     * Resolves the class by name on each call and returns false if it cannot be loaded.
     */
    static boolean is(Object o, String name) { try { return Class.forName(name).isInstance(o); } catch (Exception e) { return false; } }
    public static boolean isPlayer(Object e) { return is(e, "net.minecraft.server.level.ServerPlayer"); }
    static boolean owner(Object p) { try { return "ExampleOwner".equalsIgnoreCase(PartyUltimate.name(p)); } catch (Exception e) { return false; } }
    /**
     * Any failure, including a lookup error, denies the role.
     */
    static boolean niks(Object p) { try { return isPlayer(p) && (owner(p) || "niks".equals(PartyUltimate.roles.get(PartyUltimate.id(p)))); } catch (Exception e) { return false; } }

    /**
     * Candidate and attacker must be non-null and distinct. A non-player candidate defers to
     * HostileTargets.
     */
    public static boolean eligible(Object candidate, Object attacker) { return candidate != null && attacker != null && candidate != attacker && (!isPlayer(candidate) ? HostileTargets.eligible(candidate, attacker) : false); }
    /**
     * For a non-player candidate, ready alone decides.
     */
    public static boolean recheck(boolean ready, Object candidate, Object attacker) { return ready && (!isPlayer(candidate) || eligible(candidate, attacker)); }
    /**
     * Does nothing when the target has no navigation.
     */
    public static void stopNavigation(Object target) { Object n = opt(target, "getNavigation"); if (n != null) opt(n, "stop"); }
    static void addPlayers(IvanUltimate.Cast c, List<Object> out, double r) throws Exception {
        for (Object p : PartyUltimate.players()) if (eligible(p, c.p) && isPlayer(p) && PartyUltimate.dist(c.center, PartyUltimate.pos(p)) <= r && Boolean.TRUE.equals(opt(c.p, "hasLineOfSight", p))) out.add(p);
    }

    /**
     * Returns a quarter of the damage, clamped to 0..4: 6 dealt heals 1.5, and 20 dealt gives 5,
     * which is clamped to 4.
     */
    static float soulAmount(float dealt) { return Math.max(0F, Math.min(4F, dealt * 0.25F)); }

    // Патрон считается только от ПОДТВЕРЖДЁННОГО урона (allowDamage).
    static final java.util.Map<Object, Hit> before = new java.util.WeakHashMap<>();
    /**
     * The attacker and the victim's health taken before a hit lands.
     */
    record Hit(Object attacker, float health) {}
    /**
     * Unreadable health counts as 0.
     */
    static float health(Object e) { return opt(e, "getHealth") instanceof Number nu ? nu.floatValue() : 0; }

    /**
     * Drops any older snapshot first, so a hit from someone else can never be matched against an
     * earlier entry.
     */
    static void remember(Object victim, Object source) {
        Object attacker = opt(source, "getEntity"); before.remove(victim);
        if (attacker != null && niks(attacker) && eligible(victim, attacker)) before.put(victim, new Hit(attacker, health(victim)));
    }

    /**
     * Consumes the snapshot and counts a hit only when the same attacker entity caused it and
     * health fell. For example, health 20 to 14 gives 6 dealt, and on the fifth counted hit the
     * counter resets and soulAmount(6) = 1.5 is healed.
     */
    static void soulDamage(Object victim, Object source, boolean death) {
        try {
            Hit hit = before.remove(victim); if (hit == null) return; Object src = opt(source, "getEntity");
            if (src != hit.attacker() || !niks(hit.attacker())) return; float dealt = hit.health() - health(victim);
            if (dealt > 0) { UUID key = PartyUltimate.id(hit.attacker()); int hits = soul.getOrDefault(key, 0) + 1;
                if (hits >= 5) { soul.remove(key); call(hit.attacker(), "heal", soulAmount(dealt)); } else soul.put(key, hits); }
        } catch (Exception ignored) {}
    }

    /**
     * Loads the nested callback interface owner$name, reads the static event channel named by
     * field, and registers a proxy that forwards callbacks to handler.
     */
    static void event(Class<?> owner, String field, String name, InvocationHandler handler) throws Exception {
        Class<?> type = Class.forName(owner.getName() + "$" + name); Object channel = owner.getField(field).get(null);
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are answered here rather than by handler, so identity, equality and
            // hashing stay consistent inside the channel's listener list.
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) { case "toString" -> "CALRAREL Niks " + field; case "hashCode" -> System.identityHashCode(proxy); case "equals" -> proxy == args[0]; default -> "CALRAREL Niks " + field; };
            return handler.invoke(proxy, method, args);
        }); call(channel, "register", listener);
    }

    /**
     * The two installs run on every call. The damage listeners are registered only while deathHook
     * is unset.
     */
    public static void init() {
        NiksPowers039.install(); NiksSkillFx.install(); if (deathHook) return;
        try {
            Class<?> events = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents");
            // Always returns true, so this listener never cancels damage. It only takes the health
            // snapshot.
            event(events, "ALLOW_DAMAGE", "AllowDamage", (p, m, a) -> { if (a != null && a.length >= 2) remember(a[0], a[1]); return true; });
            event(events, "AFTER_DAMAGE", "AfterDamage", (p, m, a) -> { if (a != null && a.length >= 2) soulDamage(a[0], a[1], false); return null; });
            event(events, "AFTER_DEATH", "AfterDeath", (p, m, a) -> { if (a != null && a.length >= 2) soulDamage(a[0], a[1], true); return null; });
            deathHook = true;
        } catch (Exception e) { System.err.println("[CALRAREL Niks] damage hook unavailable: " + e); }
    }

    static boolean warden(Object e) { return is(e, "net.minecraft.world.entity.monster.warden.Warden"); }
    // Слух: 40 тиков на Shift подсвечивают существ и игроков в радиусе 16, затем перезарядка 600 тиков.
    public static void tick(Object server) {
        // A new server object starts from a clean state, with tick back at 0.
        if (current != server) { current = server; tick = 0; soul.clear(); hearingCooldown.clear(); sneak.clear(); provoked.clear(); lastHit.clear(); lastHitTime.clear(); before.clear(); }
        tick++;
        try {
            for (Object p : PartyUltimate.players()) {
                // Skips players without the role, dead players, spectators and locked players.
                if (!niks(p) || !IvanUltimate.live(p) || Boolean.TRUE.equals(opt(p, "isSpectator")) || HeritageRitual.locked(p)) continue;
                UUID self = PartyUltimate.id(p); Object victim = opt(p, "getLastHurtMob");
                if (victim != null && warden(victim)) {
                    UUID vid = PartyUltimate.id(victim); int ts = opt(p,"getLastHurtMobTimestamp") instanceof Number nt ? nt.intValue() : 0;
                    // A different warden or a changed hit timestamp counts as a new hit and
                    // provokes that warden for 1200 ticks. For example, a hit at tick 100 provokes
                    // it until tick 1300. The -1 default makes the first hit always count.
                    if (!vid.equals(lastHit.get(self)) || ts != lastHitTime.getOrDefault(self,-1)) { provoked.put(vid, tick + 1200); lastHit.put(self, vid); lastHitTime.put(self, ts); }
                }
                // Any tick without crouching resets the count to 0, so the count has to be
                // continuous.
                int crouch = Boolean.TRUE.equals(opt(p, "isCrouching")) ? sneak.getOrDefault(self, 0) + 1 : 0; sneak.put(self, crouch);
                // Hearing fires after 40 straight crouching ticks, once the cooldown tick has
                // passed.
                boolean hearing = crouch >= 40 && hearingCooldown.getOrDefault(self, 0L) <= tick;
                // Mob upkeep runs every tenth tick, or on a tick when hearing fires.
                if (tick % 10 != 0 && !hearing) continue;
                IvanUltimate.Cast c = new IvanUltimate.Cast(p, PartyUltimate.source(p), server);
                for (Object ent : IvanUltimate.entities(c, "net.minecraft.world.entity.Mob")) {
                    if (!IvanUltimate.live(ent) || PartyUltimate.dist(c.center, PartyUltimate.pos(ent)) > 256) continue;
                    if (warden(ent) && provoked.getOrDefault(PartyUltimate.id(ent), 0L) <= tick) {
                        // A warden this player hurt last is marked provoked and left alone. Any
                        // other warden has its anger cleared, its target dropped and its brain's
                        // ATTACK_TARGET memory erased, because setTarget leaves that memory
                        // behind.
                        if (opt(ent, "getLastHurtByMob") == p) { provoked.put(PartyUltimate.id(ent), tick + 1200); continue; }
                        else { opt(ent, "clearAnger", p); if (opt(ent, "getTarget") == p) { opt(ent, "setTarget", (Object)null); try { Object brain = call(ent,"getBrain"), key = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType").getField("ATTACK_TARGET").get(null); call(brain,"eraseMemory",key);} catch(Exception ignored){} } }
                    }
                    if (hearing && HostileTargets.eligible(ent, p)) IvanUltimate.effect(c, ent, "glowing", 4, 0);
                }
                // Other living, non-spectator players on the same level within range also glow.
                // Then the cooldown is set 600 ticks ahead and the crouch count restarts: firing
                // at tick 1000 allows hearing again from tick 1600.
                if (hearing) { for (Object other : PartyUltimate.players()) if (other != p && IvanUltimate.live(other) && call(other, "level") == c.level && PartyUltimate.dist(c.center, PartyUltimate.pos(other)) <= 256 && !Boolean.TRUE.equals(opt(other, "isSpectator"))) IvanUltimate.effect(c, other, "glowing", 4, 0); hearingCooldown.put(self, tick + 600); sneak.put(self, 0); }
            }
            // Every 600 ticks it drops provocations that have expired.
            if (tick % 600 == 0) provoked.values().removeIf(v -> v <= tick);
        } catch (Exception e) { if (tick % 200 == 0) System.err.println("[CALRAREL Niks passive] " + e); }
    }

    /**
     * Overwrites c.box with the player's bounding box inflated by r. The caller's Cast keeps this
     * box afterwards.
     */
    static List<Object> foes(IvanUltimate.Cast c, double r) throws Exception { List<Object> out = new ArrayList<>(); c.box = call(call(c.p, "getBoundingBox"), "inflate", r);
        for (Object e : IvanUltimate.entities(c, "net.minecraft.world.entity.Mob")) if (eligible(e, c.p) && IvanUltimate.live(e) && PartyUltimate.dist(c.center, PartyUltimate.pos(e)) <= r && Boolean.TRUE.equals(opt(c.p, "hasLineOfSight", e))) out.add(e); addPlayers(c, out, r);
        // Sorts nearest first. A distance that fails as 999 goes after real distances below that.
        out.sort(java.util.Comparator.comparingDouble(e -> { try { return PartyUltimate.dist(c.center, PartyUltimate.pos(e)); } catch (Exception x) { return 999.0; } })); return out; }

        /**
         * Reads one axis of a vector object through reflection.
         */
        static double coord(Object v, String axis) throws Exception { return ((Number) call(v, axis)).doubleValue(); }
    /**
     * True when the direction to the entity lies within the cone whose cosine is given: 0.5 allows
     * 60 degrees. Entities closer than 0.1 always count. The result is divided only by the offset
     * length, so the look vector is taken as unit length.
     */
    static boolean forward(IvanUltimate.Cast c, Object entity, double cosine) throws Exception {
        Object look = call(c.p, "getLookAngle"), pos = PartyUltimate.pos(entity); double x=coord(pos,"x")-coord(c.center,"x"), y=coord(pos,"y")-coord(c.center,"y"), z=coord(pos,"z")-coord(c.center,"z");
        double length = Math.sqrt(x*x+y*y+z*z); return length < .10 || (x*coord(look,"x")+y*coord(look,"y")+z*coord(look,"z"))/length >= cosine;
    }
    /**
     * Steps along the normalised look direction in 0.25 increments, up to 40 steps (10 blocks),
     * and stops at the first colliding box. A collision at step 13 gives 3.0. Returns 0 without
     * moving when under one step is free, and otherwise teleports, resets fall distance and grants
     * resistance.
     */
    static double dash(IvanUltimate.Cast c) throws Exception {
        Object look=call(c.p,"getLookAngle"); double x=coord(look,"x"),y=coord(look,"y"),z=coord(look,"z"),length=Math.sqrt(x*x+y*y+z*z); if(length<.001) return 0; x/=length; y/=length; z/=length;
        Object box=call(c.p,"getBoundingBox"); double best=0; for(int i=1;i<=40;i++){double d=i*.25; Object moved=call(box,"move",x*d,y*d,z*d); if(!Boolean.TRUE.equals(call(c.level,"noCollision",c.p,moved))) break; best=d;}
        if(best<.25) return 0; Object destination=PartyUltimate.add(c.center,x*best,y*best,z*best); call(c.p,"teleportTo",coord(destination,"x"),coord(destination,"y"),coord(destination,"z")); opt(c.p,"resetFallDistance"); IvanUltimate.effect(c,c.p,"resistance",2,0); return best;
    }
    /**
     * Passes the cast straight on to NiksPowers039.
     */
    static void cast(IvanUltimate.Cast c, int id) throws Exception { NiksPowers039.cast(c,id); }
}
