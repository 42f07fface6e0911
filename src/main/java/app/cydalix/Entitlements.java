/*
 * Decides whether Pro features are unlocked, using a stored purchase flag, a 72-hour trial counted
 * from a first-launch stamp, or debug overrides, all kept in one private SharedPreferences file.
 * ensureTrialStarted writes the first-launch and last-seen stamps once. trialRemainingMs then
 * measures elapsed time against a clock value from effectiveNow that never moves behind the stored
 * last-seen stamp. isProUnlocked combines the three sources. Every write uses apply(), which
 * queues the disk write while later reads in the same process already see the new value.
 */
package app.cydalix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Pro entitlement: one-time purchase of "otete_guard_pro" or a 3-day (72h) trial
 * counted from first launch, with a guard against the device clock being rolled back.
 *
 * All persistence goes through the "entitlements" SharedPreferences.
 */
public final class Entitlements {

    /** One-time (non-consumable) Pro product id. */
    public static final String PRODUCT_ID_PRO = "otete_guard_pro";

    /** 3-day trial, measured from first launch. */
    public static final long TRIAL_MS = 72L * 60L * 60L * 1000L;

    /** Minimum forward step of the wall clock before the last seen time is stored again. */
    private static final long ROLLBACK_TOLERANCE_MS = 60L * 1000L;

    private static final String PREFS = "entitlements";
    private static final String KEY_FIRST_LAUNCH_MS = "first_launch_ms";
    private static final String KEY_LAST_SEEN_MS = "last_seen_ms";
    private static final String KEY_PURCHASED = "purchased";

    // Debug overrides.
    private static final String KEY_DEBUG_FORCE_EXPIRED = "debug_force_expired";
    private static final String KEY_DEBUG_FORCE_PRO = "debug_force_pro";

    private Entitlements() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stamp first launch once. */
    public static void ensureTrialStarted(Context c) {
        SharedPreferences p = prefs(c);
        // The contains check makes repeat calls do nothing, so calling this on every launch keeps
        // the original start. Last-seen is set to the same instant so effectiveNow starts from a
        // matching baseline.
        if (!p.contains(KEY_FIRST_LAUNCH_MS)) {
            long now = System.currentTimeMillis();
            p.edit()
                    .putLong(KEY_FIRST_LAUNCH_MS, now)
                    .putLong(KEY_LAST_SEEN_MS, now)
                    .apply();
        }
    }

    /**
     * Anti clock-rollback. The last seen time is only stored when the wall clock has moved
     * forward past the tolerance window; otherwise the later of the real time and the last
     * seen time is used, so rewinding the device clock cannot regenerate trial time.
     */
    private static long effectiveNow(Context c) {
        SharedPreferences p = prefs(c);
        long realNow = System.currentTimeMillis();
        // A missing last-seen stamp reads as 0, so any real clock passes the check below and is
        // stored.
        long lastSeen = p.getLong(KEY_LAST_SEEN_MS, 0L);
        // Example with last seen 1,000,000 ms: a real time of 1,070,000 is more than 60,000 ahead,
        // so it is stored and returned. A real time of 1,030,000 is returned but not stored. A
        // real time of 900,000 (clock moved back) returns 1,000,000.
        if (realNow > lastSeen + ROLLBACK_TOLERANCE_MS) {
            p.edit().putLong(KEY_LAST_SEEN_MS, realNow).apply();
            return realNow;
        }
        // Within the tolerance or rolled back: never go behind the last seen time.
        return Math.max(realNow, lastSeen);
    }

    /** Remaining trial milliseconds (0 when expired). Honors debug force-expired. */
    public static long trialRemainingMs(Context c) {
        SharedPreferences p = prefs(c);
        // Checked before any clock read, so a forced expiry wins even over an unstamped trial and
        // leaves last-seen untouched.
        if (p.getBoolean(KEY_DEBUG_FORCE_EXPIRED, false)) return 0L;
        long started = p.getLong(KEY_FIRST_LAUNCH_MS, 0L);
        if (started == 0L) return TRIAL_MS; // not yet stamped -> full trial
        long now = effectiveNow(c);
        // Example: with start S and effective now S + 200,000,000, the result is 259,200,000 −
        // 200,000,000 = 59,200,000 ms left. Once now passes S + 259,200,000 the difference goes
        // negative and is clamped to 0.
        long remaining = (started + TRIAL_MS) - now;
        return Math.max(0L, remaining);
    }

    public static boolean isTrialActive(Context c) {
        return trialRemainingMs(c) > 0L;
    }

    public static boolean isPurchased(Context c) {
        return prefs(c).getBoolean(KEY_PURCHASED, false);
    }

    public static void setPurchased(Context c, boolean value) {
        prefs(c).edit().putBoolean(KEY_PURCHASED, value).apply();
    }

    /** Pro is unlocked by debug force-pro, a purchase, or an active trial. */
    public static boolean isProUnlocked(Context c) {
        SharedPreferences p = prefs(c);
        // Checks stop at the first true, so the trial clock, and its possible last-seen write, is
        // consulted only when neither the override nor the purchase applies.
        if (p.getBoolean(KEY_DEBUG_FORCE_PRO, false)) return true;
        if (isPurchased(c)) return true;
        return isTrialActive(c);
    }

    // ---- debug hooks ----

    public static boolean debugForcePro(Context c) {
        return prefs(c).getBoolean(KEY_DEBUG_FORCE_PRO, false);
    }

    public static void setDebugForcePro(Context c, boolean value) {
        prefs(c).edit().putBoolean(KEY_DEBUG_FORCE_PRO, value).apply();
    }

    public static void setDebugForceExpired(Context c, boolean value) {
        prefs(c).edit().putBoolean(KEY_DEBUG_FORCE_EXPIRED, value).apply();
    }

    /** Restart the 3-day trial from now. */
    public static void debugResetTrial(Context c) {
        long now = System.currentTimeMillis();
        // Both stamps move to now and forced expiry is cleared, so trialRemainingMs returns the
        // full 72 hours at once. The forced-Pro and purchase flags are left as they are.
        prefs(c).edit()
                .putLong(KEY_FIRST_LAUNCH_MS, now)
                .putLong(KEY_LAST_SEEN_MS, now)
                .putBoolean(KEY_DEBUG_FORCE_EXPIRED, false)
                .apply();
    }
}
