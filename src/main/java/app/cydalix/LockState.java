/*
 * Holds process-wide guard session values in static volatile fields with no locking. Each single
 * read or write is visible across threads, but compound updates, such as incrementing one of the
 * counters, are not atomic. The current state changes only through set() and is read through
 * get(), isLocked() and isRunning().
 */
package app.cydalix;

/**
 * Shared guard state: the current state (IDLE, ARMED, LOCKED, SUSPENDED, ALARM),
 * the session mode (MODE_LOCK or MODE_ALARM) and related session values.
 */
public final class LockState {
    // All fields static and volatile so they can be read from any thread.
    public static final int IDLE = 0;
    public static final int ARMED = 1;
    public static final int LOCKED = 2;
    public static final int SUSPENDED = 3;
    public static final int ALARM = 4;

    /** Session mode. */
    public static final int MODE_LOCK = 0;
    public static final int MODE_ALARM = 1;

    /**
     * Changed only through set(), which accepts any int without checking for a valid state or
     * transition.
     */
    private static volatile int state = IDLE;
    public static volatile String guardedPackage;
    public static volatile String lastForeignPackage;

    /** Launch time of the target app; 0 = unknown. */
    public static volatile long targetLaunchedAt = 0L;

    /** Volume diagnostics. */
    public static volatile int lockedVolume = -1;
    /**
     * These counters start at zero, and nothing in this class resets them.
     */
    public static volatile int volumeChangesDetected = 0;
    public static volatile int volumeSnapBacks = 0;
    /** Watchdog toggle (default off). */
    public static volatile boolean watchdogActive = false;
    public static volatile int watchdogBounces = 0;

    /** Session mode. */
    public static volatile int sessionMode = MODE_LOCK;

    /** Timer deadline; 0 = no timer. */
    public static volatile long timerDeadlineUptime = 0L;

    public static volatile boolean timeUpActive = false;

    public static volatile boolean sessionProUnlocked = false;

    /** Package of the last auto-arm fire. */
    public static volatile String autoArmLastFiredPkg = null;

    private LockState() {
    }

    public static int get() {
        return state;
    }

    public static void set(int newState) {
        state = newState;
    }

    public static boolean isLocked() {
        return state == LOCKED;
    }

    /**
     * True for every state but IDLE, including SUSPENDED and ALARM; isLocked is true only for
     * LOCKED.
     */
    public static boolean isRunning() {
        return state != IDLE;
    }
}
