package app.ui;

/**
 * Real-time timers 0 to 17: 0 to 14 skill cooldowns, 15 and 16 the buffs of skills 5 and 6, 17
 * the delay before enemies may hit. Time spent paused is left out of elapsed.
 */
class Progress {
    private static final long[] started = new long[18];
    private static final long[] pausedAt = new long[18];

    /**
     * Restarts a running or reset timer, and resumes a paused one where it stopped.
     */
    static void start(int id) {
        long now = System.currentTimeMillis();
        if (pausedAt[id] != 0 && started[id] != 0) {
            started[id] += now - pausedAt[id];
        } else {
            started[id] = now;
        }
        pausedAt[id] = 0;
    }

    static void pause(int id) {
        if (started[id] != 0 && pausedAt[id] == 0) {
            pausedAt[id] = System.currentTimeMillis();
        }
    }

    static void reset(int id) {
        started[id] = 0;
        pausedAt[id] = 0;
    }

    /**
     * Milliseconds since the timer started, 0 while it has not.
     */
    static long elapsed(int id) {
        if (started[id] == 0) {
            return 0;
        }
        return (pausedAt[id] != 0 ? pausedAt[id] : System.currentTimeMillis()) - started[id];
    }
}
