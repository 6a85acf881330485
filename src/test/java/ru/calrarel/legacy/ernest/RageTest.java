/*
 * Drives the rage counter directly with millisecond times and no game: marks cap at 5, a new
 * target restarts the count, marks lapse after a minute, hurts block aiming and a finished cast
 * starts a cooldown.
 */
package ru.calrarel.legacy.ernest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class RageTest {
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @Test void newTargetRestartsTheCountAndMarksLapseAfterAMinute() {
        Rage r = new Rage();
        for (int i = 0; i < 6; i++) r.hit(a, 1000 + i);
        assertEquals(5, r.marks); assertTrue(r.ready(1006));
        r.hit(b, 2000);
        assertEquals(b, r.target); assertEquals(1, r.marks);
        // The last hit was at 2000, so the marks lapse exactly 60000 ms later, at 62000.
        r.expire(61_999); assertEquals(1, r.marks);
        r.expire(62_000); assertEquals(0, r.marks); assertNull(r.target);
    }

    @Test void hitsBlockTheAimAndTheLongerBlockStays() {
        Rage r = new Rage();
        r.hit(a, 0); r.hurt(true, 0);
        assertEquals(0, r.marks); assertEquals(10_000, r.blocked);
        r.hit(a, 9_999); assertEquals(0, r.marks);
        // A hurt with false blocks until 5000 + 60000; the later hurt with true would end at
        // 16000, so the longer 65000 stays.
        r.hurt(false, 5_000); assertEquals(65_000, r.blocked);
        r.hurt(true, 6_000); assertEquals(65_000, r.blocked);
        for (int i = 0; i < 5; i++) r.hit(a, 65_000);
        r.cast(65_000); r.finish(70_000);
        assertEquals(0, r.marks); assertEquals(73_000, r.cooldown);
        for (int i = 0; i < 5; i++) r.hit(a, 72_000);
        assertFalse(r.ready(72_999)); assertTrue(r.ready(73_000));
    }
}
