package com.calnefen.rydrawing.ble;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts wrong board passwords per kind of check and locks that check for a while once too many
 * came in a row. The kinds are the callers' own numbers: 1 password change, 2 public mode, 3
 * disconnect (VerifyDevPwdActivity), 1 &lt;&lt; 2 connecting as a guest (PasswordPopupWindow).
 * A right password clears its kind.
 */
public class BoardConnectionController {

    /** Wrong passwords in a row that lock the check. */
    static final int MAX_FAILURES = 5;

    /** How long the check stays locked after the last wrong password, in ms. */
    static final long LOCK_MS = 60 * 1000L;

    private static volatile BoardConnectionController instance;

    private final Map<Integer, Integer> failures = new HashMap<>();
    private final Map<Integer, Long> lastFailureTimes = new HashMap<>();

    private BoardConnectionController() {
    }

    public static BoardConnectionController getInstance() {
        if (instance == null) {
            synchronized (BoardConnectionController.class) {
                if (instance == null) {
                    instance = new BoardConnectionController();
                }
            }
        }
        return instance;
    }

    public synchronized void recordFailure(int type) {
        Integer count = failures.get(type);
        failures.put(type, count == null ? 1 : count + 1);
        lastFailureTimes.put(type, SystemClock.elapsedRealtime());
    }

    public synchronized void clearFailures(int type) {
        failures.remove(type);
        lastFailureTimes.remove(type);
    }

    /**
     * Milliseconds until this check may be tried again; 0 while it is not locked. Each wrong
     * password at or past the limit locks it again for LOCK_MS.
     */
    public synchronized long getRetryDelay(int type) {
        Integer count = failures.get(type);
        if (count == null || count < MAX_FAILURES) {
            return 0;
        }
        long remaining = lastFailureTimes.get(type) + LOCK_MS - SystemClock.elapsedRealtime();
        return Math.max(0, remaining);
    }
}
