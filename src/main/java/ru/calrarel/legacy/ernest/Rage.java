/*
 * Tracks up to five hit marks on one target toward a ready state, gated by idle expiry of marks
 * after 60000, a block window after being hurt, and a cooldown after a cast finishes, all in the
 * units of now.
 */
package ru.calrarel.legacy.ernest;

import java.util.UUID;

final class Rage {
    UUID target;
    int marks;
    long last;
    long blocked;
    long cooldown;

    void expire(long now) {
        if (marks > 0 && now - last >= 60_000L) clear();
    }

    void clear() {
        target = null;
        marks = 0;
        last = 0L;
    }

    void hit(UUID id, long now) {
        expire(now);
        if (now < blocked) return;
        if (!id.equals(target)) {
            target = id;
            marks = 0;
        }
        marks = Math.min(5, marks + 1);
        last = now;
    }

    void hurt(boolean interrupted, long now) {
        clear();
        // Math.max keeps the longer block: a 60000 block followed by an interrupted hurt stays at
        // 60000.
        blocked = Math.max(blocked, now + (interrupted ? 10_000 : 60_000));
    }

    boolean ready(long now) {
        expire(now);
        return marks == 5 && now >= blocked && now >= cooldown;
    }

    void cast(long now) {
        clear();
    }

    void finish(long now) {
        cooldown = now + 3000L;
    }
}
