/*
 * Runs a role's four slot abilities (chains through LegionSeal059, a magma wave, an acid shot and
 * an ice dash) and the finale of a three-ultimate scene, with per-player cooldowns and lingering
 * acid zones. All timing uses the static tic counter, so tick() must be called once per server
 * tick. It advances tic, drives LegionVisual.tick, applies and expires acid zones, and prunes
 * cooldowns. skillCast is the entry point for slot casts and hands players without the uriel role
 * to Skills.castOriginal. Each ability returns 1 when it fires and 0 when blocked by cooldown,
 * geometry or an error, and it logs errors instead of throwing them.
 */
package ru.calrarel.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LegionAbilities {
    /**
     * Each cooldown map holds the tic at which that player's cooldown ends. Entries are dropped in
     * tick() once they have passed.
     */
    private static final Map<java.util.UUID, Long> RED_CD = new HashMap<>();
    private static final Map<java.util.UUID, Long> GREEN_CD = new HashMap<>();
    private static final Map<java.util.UUID, Long> BLUE_CD = new HashMap<>();
    /**
     * Set to true only while hit() is running damage, and reset afterwards.
     */
    private static final ThreadLocal<Boolean> EXTRA = ThreadLocal.withInitial(() -> false);
    /**
     * Lingering acid areas added by acidBlast. tick() applies their poison and drops each one once
     * tic reaches its until.
     */
    private static final List<AcidZone> ACID_ZONES = new ArrayList<>();
    /**
     * Goes up by one on each tick() call. All cooldowns and zone expiry are measured in these
     * ticks.
     */
    private static long tic;
    private static long failed;

    /**
     * until is an absolute tic, so a zone made at tic 500 is removed when tic reaches 560.
     */
    private record AcidZone(IvanUltimate.Cast fx, Object loc, long until) {}

    private static java.util.UUID uuid(Object p) throws Exception { return (java.util.UUID) PartyUltimate.call(p,"getUUID"); }
    /**
     * Looks up the role by UUID in PartyUltimate.roles; a null player is never uriel.
     */
    private static boolean uriel(Object p) throws Exception { return p != null && "uriel".equals(PartyUltimate.roles.get(uuid(p))); }
    /**
     * Any Exception becomes null, so to callers a failed call and a call that returns null look
     * the same.
     */
    private static Object tryCall(Object o, String m, Object... a) { try { return PartyUltimate.call(o,m,a);} catch (Exception e) { return null; } }
    private static double num(Object v, String ax) throws Exception { return IvanUltimate.n(v, ax); }
    private static IvanUltimate.Cast fx(Object p) throws Exception { return new IvanUltimate.Cast(p, PartyUltimate.source(p), PartyUltimate.server); }
    /**
     * An enemy is a live entity for which ThreeUltimates.summoned is false and that is not an ally
     * of the cast. Any exception counts as not an enemy, so odd entities are skipped rather than
     * fatal.
     */
    private static boolean enemy(IvanUltimate.Cast fx, Object e) { try { return e!=null && IvanUltimate.live(e) && !ThreeUltimates.summoned(e) && !IvanUltimate.ally(fx,e); } catch (Exception err) { return false; } }

    /**
     * Scans every LivingEntity returned by IvanUltimate.entities and keeps enemies whose squared
     * distance from loc is at most r*r. For r = 4 the limit is 16.
     */
    private static List<Object> around(IvanUltimate.Cast fx, Object loc, double r) throws Exception {
        List<Object> out = new ArrayList<>();
        // dist is compared against r*r, so it is treated as a squared distance.
        for (Object e : IvanUltimate.entities(fx, "net.minecraft.world.entity.LivingEntity")) if (enemy(fx,e) && PartyUltimate.dist(PartyUltimate.pos(e), loc) <= r*r) out.add(e);
        return out;
    }

    private static void particles(IvanUltimate.Cast fx, String name, Object loc, double spread, int n) {
        try { IvanUltimate.particle(fx, name, loc, spread, spread, spread, n); } catch (Exception ignored) {}
    }

    /**
     * Non-enemies are ignored here as well, so callers may pass any entity. Damage errors are
     * logged and not rethrown.
     */
    private static void hit(IvanUltimate.Cast fx, Object e, float dmg) {
        if (!enemy(fx,e)) return;
        // The previous value is restored in finally, so a nested hit() leaves the outer flag
        // unchanged even if damage throws.
        boolean old = EXTRA.get(); EXTRA.set(true);
        try { IvanUltimate.damage(fx, e, dmg); } catch (Exception err) { System.err.println("[CALRAREL URIEL 068] damage: "+err); } finally { EXTRA.set(old); }
    }

    /**
     * Rounds the remaining ticks up to whole seconds, at 20 ticks per second. With 240 ticks left
     * the result is (240+19)/20 = 12. With 1 tick left it is 1. Once the cooldown has expired it
     * is 0.
     */
    private static long cd(Map<java.util.UUID, Long> map, java.util.UUID id) { return Math.max(0, (map.getOrDefault(id,0L)-tic+19)/20); }
    private static void say(Object p, String m) { PartyUltimate.msg(p,m); }

    static void tick() {
        // tic rises before anything else, so the first call runs with tic = 1, and cooldowns set
        // afterwards compare against the new value.
        tic++;
        LegionVisual.tick();
        for (java.util.Iterator<AcidZone> it = ACID_ZONES.iterator(); it.hasNext();) {
            AcidZone z = it.next();
            // The expiry check comes first, so a zone ending at tic 560 last acts at tic 559.
            if (tic >= z.until) { it.remove(); continue; }
            // Acid zone particles are drawn every 5 ticks, and poison is applied every 10 ticks to
            // enemies within 4 blocks.
            if (tic % 5 == 0) particles(z.fx, "composter", z.loc, 1.6, 12);
            // An error here is logged and only this zone's poison pass is lost; the loop goes on
            // with the remaining zones.
            if (tic % 10 == 0) try { for (Object e : around(z.fx, z.loc, 4)) IvanUltimate.effect(z.fx,e,"poison",1,0); } catch (Exception err) { System.err.println("[CALRAREL URIEL 068] acid zone: "+err); }
        }
        // Every 200 ticks, expired cooldown entries are removed so the maps do not keep players
        // whose cooldowns are over.
        if (tic % 200 == 0) {
            // removeIf with <= tic drops entries whose end tic has arrived. cd already reports
            // those as 0, so pruning only shrinks the maps.
            RED_CD.entrySet().removeIf(e -> e.getValue()<=tic);
            GREEN_CD.entrySet().removeIf(e -> e.getValue()<=tic);
            BLUE_CD.entrySet().removeIf(e -> e.getValue()<=tic);
        }
    }

    static int skillCast(Object ctx, int slot) throws Exception {
        // getPlayerOrException throws for a non-player source, and that exception leaves
        // skillCast.
        Object p = PartyUltimate.call(PartyUltimate.call(ctx, "getSource"), "getPlayerOrException");
        // Players without the uriel role get the normal skill handling.
        if (!uriel(p)) return Skills.castOriginal(ctx, slot);
        uuid(p);
        if (slot == 0) return LegionSeal059.chains(p);
        if (slot == 1) return magmaWave(p);
        if (slot == 2) return acidBlast(p);
        if (slot == 3) return dash(p);
        // For uriel, slots outside 0..3 do nothing and report 0.
        return 0;
    }

    private static int dash(Object p) {
        try {
            java.util.UUID id = uuid(p);
            long left = cd(BLUE_CD, id);
            // The cooldown is checked before anything moves; left is in whole seconds from cd.
            if (left > 0) { say(p, "§bЛедяной рывок: перезарядка " + left + " с."); return 0; }
            Object look = tryCall(p, "getLookAngle");
            Object start = PartyUltimate.pos(p);
            if (look == null) return 0;
            // Only the horizontal part of the look vector is kept and normalised, so looking down
            // at 45 degrees still dashes the full distance.
            double xDir = num(look, "x"), zDir = num(look, "z");
            double len = Math.hypot(xDir, zDir);
            // When looking straight up or down there is no horizontal direction, so no dash
            // happens.
            if (len < 0.001) return 0;
            xDir /= len; zDir /= len;
            Object level = tryCall(p, "level");
            double safe = 0.0;
            // The moved bounding box is checked every 0.5 blocks, up to 10 blocks. safe is the
            // last free distance before the first blocked step.
            for (double d = 0.5; d <= 10.01; d += 0.5) {
                Object box = tryCall(tryCall(p, "getBoundingBox"), "move", xDir*d, 0.0, zDir*d);
                Object free = tryCall(level, "noCollision", p, box);
                // tryCall returns null when the call fails, so the overload without the entity is tried
                // as well.
                if (free == null) free = tryCall(level, "noCollision", box);
                // A null or false result stops the scan. For instance, if steps up to 3.0 are free
                // and 3.5 is blocked, safe stays 3.0 and free steps beyond the block are never
                // reached.
                if (!Boolean.TRUE.equals(free)) break;
                safe = d;
            }
            // safe below 0.5 means the very first step was blocked.
            if (safe < 0.5) { say(p, "§bЛедяной рывок: перед тобой препятствие."); return 0; }
            IvanUltimate.Cast fx = fx(p);
            Object conn = null;
            // connection is read by reflection as a public field. When it is missing, only the tp
            // command fallback can move the player.
            try { conn = p.getClass().getField("connection").get(p); } catch (Exception ignored) {}
            double x = num(start,"x"), y = num(start,"y"), z = num(start,"z");
            Object yaw = tryCall(p,"getYRot"), pitch = tryCall(p,"getXRot");
            // The target keeps the start height, so the dash never changes y.
            double tx = x + xDir * safe, tz = z + zDir * safe;
            if (conn != null) tryCall(conn, "teleport", tx, y, tz, yaw, pitch);
            // If the connection teleport did not move the player within 1 block of the target, a
            // tp command by player name is tried instead.
            if (PartyUltimate.dist(PartyUltimate.pos(p), PartyUltimate.add(start, xDir*safe, 0, zDir*safe)) > 1.0) {
                Object name = tryCall(tryCall(p, "getName"), "getString");
                if (name != null) IvanUltimate.cmd(fx(p), String.format(Locale.ROOT, "tp %s %.3f %.3f %.3f", name, tx, y, tz));
            }
            Object end = PartyUltimate.pos(p);
            // The cooldown is set only after the player is confirmed within 2 blocks of the
            // target, so a failed dash costs no cooldown.
            if (PartyUltimate.dist(end, PartyUltimate.add(start, xDir*safe, 0, zDir*safe)) > 2.0) {
                say(p, "§cРывок не выполнен: телепортация не подтверждена.");
                return 0;
            }
            // 240 ticks is 12 seconds at 20 ticks per second.
            BLUE_CD.put(id, tic+240);
            java.util.Set<java.util.UUID> hitSet = new java.util.HashSet<>();
            // Samples run from the start to safe inclusive, 0.2 above the feet; safe = 3.0 gives
            // seven samples.
            for (double d=0; d<=safe; d+=0.5) {
                Object loc = PartyUltimate.add(start, xDir*d, 0.2, zDir*d);
                particles(fx,"snowflake",loc,0.22,5); particles(fx,"soul_fire_flame",loc,0.18,4);
                // Samples are 0.5 apart with a 1.2 radius, so they overlap. hitSet makes sure each
                // entity is hit only once.
                for (Object e : around(fx,loc,1.2)) if (hitSet.add(uuid(e))) { hit(fx,e,6); IvanUltimate.effect(fx,e,"slowness",3,2); IvanUltimate.effect(fx,e,"poison",3,0); }
            }
            IvanUltimate.effect(fx,p,"speed",5,2); IvanUltimate.sound(fx,"legion61_rise_blue",1f,0.9f);
            LegionVisual.ice(fx,start,end);
            say(p, "§bЛЕДЯНОЙ РЫВОК! §7Слот 4 · Скорость III на 5 секунд.");
            return 1;
        } catch (Exception e) { System.err.println("[CALRAREL URIEL 068] dash: "+e); return 0; }
    }

    private static int magmaWave(Object p) {
        try {
            java.util.UUID id = uuid(p); long left = cd(RED_CD,id);
            if (left>0) { say(p,"§cМагмовый отпор: перезарядка "+left+" с."); return 0; }
            // The cooldown (300 ticks = 15 s) is set before the effect runs, so a cast with no
            // enemies nearby still uses it.
            IvanUltimate.Cast fx = fx(p); Object loc = PartyUltimate.pos(p); RED_CD.put(id,tic+300);
            // Every enemy within 3 blocks takes 6 damage and is set on fire for 60 ticks before
            // being pushed away.
            for (Object e : around(fx, loc, 3)) {
                hit(fx,e,6); tryCall(e,"setRemainingFireTicks",60); Object ep=PartyUltimate.pos(e);
                // len is kept at 0.01 or more, so an enemy standing at the caster's x/z does not
                // cause a division by zero.
                double dx=num(ep,"x")-num(loc,"x"), dz=num(ep,"z")-num(loc,"z"), len=Math.max(0.01,Math.hypot(dx,dz));
                // The push is 1.4 horizontally away from the caster and 0.5 up; an enemy 2 blocks
                // east gets (1.4, 0.5, 0).
                tryCall(e,"push",1.4*dx/len,0.5,1.4*dz/len);
            }
            for (int i=0;i<36;i++) {
                // 36 points spaced PI/18 (10°) apart form a ring of radius 3. Every third point,
                // 12 in all, also gets lava.
                double ang=i*Math.PI/18, x=3*Math.cos(ang), z=3*Math.sin(ang); Object o=PartyUltimate.add(loc,x,0.28,z);
                particles(fx,"flame",o,0.14,6); if(i%3==0) particles(fx,"lava",o,0.10,2);
            }
            // The centre burst, ring and visual are drawn after the damage loop, so they appear
            // whether or not anyone was hit.
            particles(fx,"flame",loc,2.0,90); particles(fx,"lava",loc,1.2,42); IvanUltimate.sound(fx,"legion61_rise_red",1.15f,0.82f);
            LegionVisual.magma(fx,loc); say(p,"§cМАГМОВЫЙ ОТПОР! §7Огненная волна · 3 сердца · КД 15 с.");
            return 1;
        } catch (Exception e) { System.err.println("[CALRAREL URIEL ACTIVE] magma wave: "+e); return 0; }
    }

    private static int acidBlast(Object p) {
        try {
            java.util.UUID id = uuid(p); long left = cd(GREEN_CD,id);
            if (left>0) { say(p,"§aКислотный выстрел: перезарядка "+left+" с."); return 0; }
            IvanUltimate.Cast fx = fx(p); Object loc = PartyUltimate.pos(p); Object look = tryCall(p,"getLookAngle");
            // The cooldown is not set yet, so a missing look vector costs nothing.
            if (look == null) { say(p,"§cНе удалось определить направление взгляда."); return 0; }
            // The full 3D look vector is normalised, so unlike the dash the shot can aim up or
            // down.
            double vx=num(look,"x"), vy=num(look,"y"), vz=num(look,"z"), len=Math.sqrt(vx*vx+vy*vy+vz*vz);
            if (len<0.001) return 0; vx/=len; vy/=len; vz/=len;
            // The ray starts 1.5 above the feet and aims at each target 0.9 above its feet. best
            // starts at 14.1, so any target up to 14 along the ray can be chosen.
            Object start = PartyUltimate.add(loc,0,1.5,0); Object hitEntity=null; double best=14.1;
            // A search radius of 16 covers the furthest point that can count: 14 along the ray and
            // 1.5 to the side, about 14.08 away.
            for (Object e : around(fx,start,16)) {
                Object c=PartyUltimate.add(PartyUltimate.pos(e),0,0.9,0);
                double dx=num(c,"x")-num(start,"x"), dy=num(c,"y")-num(start,"y"), dz=num(c,"z")-num(start,"z");
                // dot is the distance along the ray. Targets behind the caster, beyond 14, or
                // further than the current best are skipped.
                double dot=dx*vx+dy*vy+dz*vz; if(dot<=0||dot>14||dot>=best) continue;
                // side is the squared distance from the ray, so 2.25 means within 1.5 blocks.
                double side=dx*dx+dy*dy+dz*dz-dot*dot; if(side<2.25){best=dot;hitEntity=e;}
            }
            // The blast ends at the feet of the nearest hit target, or 14 blocks along the look
            // direction if nothing was hit.
            double range = hitEntity==null?14:best; Object endLoc = hitEntity==null?PartyUltimate.add(start,vx*range,vy*range,vz*range):PartyUltimate.pos(hitEntity);
            // The 240-tick cooldown starts after the target is chosen but before any effect, so a
            // shot that hits nothing still uses it.
            GREEN_CD.put(id,tic+240);
            // Trail points are placed every 0.5 blocks and stop short of range; range 14 gives 27
            // points.
            for(double d=0.5; d<range; d+=0.5){Object o=PartyUltimate.add(start,vx*d,vy*d,vz*d);particles(fx,"composter",o,0.12,4);particles(fx,"spore_blossom_air",o,0.08,2);}
            // Everything within 4 of the end point is hit, so the chosen target and the enemies
            // around it (or around the miss point) all take 6 damage and poison.
            for(Object e : around(fx,endLoc,4)) { hit(fx,e,6); IvanUltimate.effect(fx,e,"poison",3,0); }
            // The zone lasts 60 ticks (3 s). tick() applies its poison and removes it when it
            // expires.
            ACID_ZONES.add(new AcidZone(fx,endLoc,tic+60));
            particles(fx,"composter",endLoc,2.0,115); particles(fx,"spore_blossom_air",endLoc,1.7,45); IvanUltimate.sound(fx,"legion61_rise_green",1.1f,0.72f);
            LegionVisual.acid(fx,start,endLoc); say(p,"§aКИСЛОТНЫЙ ВЫСТРЕЛ! §7Немедленная атака по направлению взгляда · КД 12 с.");
            return 1;
        } catch(Exception e){
            System.err.println("[CALRAREL URIEL ACTIVE] acid blast: "+e); return 0; }
    }

    static void combat(Object source, Object victim, float amount) {
    }

    /**
     * Delegates straight to LegionVisual.chains with the same tag.
     */
    static void spawnChains(IvanUltimate.Cast fx, Object mob, String tag) { LegionVisual.chains(fx, mob, tag); }

    /**
     * tick is the scene's frame number, and each branch matches exact values, so a skipped frame
     * loses its effect. The order is: 242 wind-up, 244 to 260 descending particles, 260 impact,
     * 266 aftershock.
     */
    static void finale(ThreeUltimates.Scene scene, int tick) {
        try {
            if (tick == 242) {
                PartyUltimate.msg(scene.fx.p, "§6§lНЕБЕСНАЯ КАРА ЛЕГИОНА §7— финальный удар сверху!");
                ThreeUltimates.sound(scene, "legion65_vortex_windup", 1.4, 0.55);
            }
            if (tick >= 244 && tick <= 260 && tick % 2 == 0) {
                // On even ticks from 244 to 260, the height drops 1.8 per tick from 30. At 260 it
                // reaches 30 − 16·1.8 = 1.2, and it never goes below 1.0.
                double y = Math.max(1.0, 30.0 - (tick - 244) * 1.8);
                // at is called with zero x and z offsets and only the height changes, so the
                // particles fall in a straight column.
                Object loc = ThreeUltimates.at(scene, 0, y, 0);
                ThreeUltimates.particles(scene, "end_rod", loc, 50, 0.9);
                ThreeUltimates.particles(scene, "flame", loc, 32, 0.75);
                ThreeUltimates.particles(scene, "electric_spark", loc, 20, 0.45);
            }
            if (tick == 260) {
                // center is 0.5 above the scene point and anchors every impact sound and particle
                // below.
                Object center = ThreeUltimates.at(scene,0,0.5,0);
                System.out.println("[CALRAREL URIEL 069] heavenly finale triggered at tick 260");
                ThreeUltimates.sound(scene, "uriel69_cataclysm", 3.5, 1.0);
                ThreeUltimates.sound(scene, "uriel67_final_strike", 2.1, 0.9);
                ThreeUltimates.sound(scene, "legion65_final_impact", 2.6, 0.9);
                ThreeUltimates.sound(scene, "legion65_final_sub", 2.1, 0.75);
                ThreeUltimates.vanilla(scene, "entity.warden.sonic_boom", 2.0, 0.58, center);
                ThreeUltimates.vanilla(scene, "entity.generic.explode", 2.0, 0.56, center);
                ThreeUltimates.particles(scene, "flash", center, 4, 0.5);
                ThreeUltimates.particles(scene, "explosion_emitter", center, 2, 0.5);
                ThreeUltimates.particles(scene, "lava", center, 120, 2.0);
                ThreeUltimates.particles(scene, "flame", center, 180, 2.2);
                ThreeUltimates.particles(scene, "end_rod", center, 110, 2.2);
                for (int ring=0; ring<3; ring++) {
                    // Three rings are drawn at radii 5, 10 and 15, each made of 32 points.
                    double radius = 5 + ring * 5;
                    for (int i=0;i<32;i++) {
                        // a steps by PI/16, so 32 points close one full circle at 11.25 degree
                        // spacing.
                        double a=i*Math.PI/16;
                        ThreeUltimates.particles(scene,"flame",ThreeUltimates.at(scene,radius*Math.cos(a),0.25,radius*Math.sin(a)),5,0.15);
                    }
                }
                // The damage of 30 matches the "15 hearts" in the message that follows.
                for (Object e:around(scene.fx,scene.fx.center,15)) hit(scene.fx,e,30);
                PartyUltimate.msg(scene.fx.p,"§6§lНЕБЕСНАЯ КАРА! §7Финальный удар 15 сердец · радиус 15 блоков.");
            }
            // The aftershock follows the impact by six frames.
            if (tick == 266) ThreeUltimates.sound(scene, "legion65_aftershock", 1.3, 0.7);
        } catch (Exception e) { System.err.println("[CALRAREL URIEL 068] finale: " + e); }
    }
}
