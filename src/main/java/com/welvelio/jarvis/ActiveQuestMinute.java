/*
 * Splits nanosecond timestamps into one-minute windows, counts how much of each window was spent
 * moving, and reports once per full window whether the moving share reached the threshold.
 */
package com.welvelio.jarvis;

/** Awards a completed minute when at least 45 of its 60 seconds were spent moving. */
final class ActiveQuestMinute {
    private static final long WINDOW = 60_000_000_000L;
    private static final long ACTIVE = 45_000_000_000L;
    private static final long GAP = 2_000_000_000L;
    private long last, elapsed, active;

    ActiveQuestMinute(long now) { last = now; }

    boolean sample(long now, boolean moving) {
        // Each gap is clamped to 0 to 2 seconds, so a stall or a backwards clock adds at most two
        // seconds.
        long delta = Math.max(0, Math.min(now - last, GAP));
        last = now;
        elapsed += delta;
        if (moving) active += delta;
        if (elapsed < WINDOW) return false;
        boolean qualifies = active >= ACTIVE;
        // Any overshoot past sixty seconds is dropped rather than carried into the next window.
        elapsed = active = 0;
        return qualifies;
    }
}
