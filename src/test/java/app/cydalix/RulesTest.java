/*
 * Checks the trial clock in Entitlements and the stored rules of AppSettings under Robolectric.
 * The trial tests write first_launch_ms and last_seen_ms straight into the entitlements
 * preferences rather than moving the system clock, then read the result back through the public
 * methods.
 */
package app.cydalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {
    /**
     * One hour in milliseconds, the unit of both stored trial timestamps.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * These are the same preferences file and keys that trialStartedHoursAgo writes, so a test can
     * plant any pair of timestamps.
     */
    private SharedPreferences entitlements() {
        return app.getSharedPreferences("entitlements", Context.MODE_PRIVATE);
    }

    @Test
    public void trialRunsSeventyTwoHoursFromTheFirstLaunchOnly() {
        Entitlements.ensureTrialStarted(app);
        long remaining = Entitlements.trialRemainingMs(app);
        // Right after the first start, nearly all 72 hours remain; the lower bound of 71 leaves
        // slack for time that passes between the two calls.
        assertTrue(remaining > 71 * HOUR && remaining <= 72 * HOUR);

        trialStartedHoursAgo(71);
        // A second ensureTrialStarted must not restart the clock: with the launch moved 71 hours
        // back, at most one hour may remain.
        Entitlements.ensureTrialStarted(app);
        assertTrue(Entitlements.isProUnlocked(app));
        assertTrue(Entitlements.trialRemainingMs(app) <= HOUR);

        // At 72 hours the trial is over, and the remaining time reads 0 rather than going
        // negative.
        trialStartedHoursAgo(72);
        assertFalse(Entitlements.isTrialActive(app));
        assertFalse(Entitlements.isProUnlocked(app));
        assertEquals(0L, Entitlements.trialRemainingMs(app));
    }

    @Test
    public void rollingTheClockBackGivesNoTrialTimeBack() {
        long now = System.currentTimeMillis();
        // A last_seen_ms two hours ahead of now stands for a clock set back since the last run.
        // Counting from that mark, 71 + 2 = 73 hours have passed, which is over 72, so Pro stays
        // locked, and the later mark is kept rather than lowered.
        entitlements().edit()
                .putLong("first_launch_ms", now - 71 * HOUR)
                .putLong("last_seen_ms", now + 2 * HOUR).commit();
        assertFalse(Entitlements.isProUnlocked(app));
        assertEquals(now + 2 * HOUR, entitlements().getLong("last_seen_ms", 0));

        // Once last_seen is behind now, the real clock counts again: 71 hours have passed, so the
        // trial is still active, and last_seen is moved up to at least now.
        entitlements().edit().putLong("last_seen_ms", now - 10 * HOUR).commit();
        assertTrue(Entitlements.isTrialActive(app));
        assertTrue(entitlements().getLong("last_seen_ms", 0) >= now);
    }

    @Test
    public void settingsClampTheCornerSizeAndValidateTheTimer() {
        // 80 is above the range and reads back as 64. A raw 10, written past the setter, reads
        // back as 28, so the getter clamps as well as the setter.
        AppSettings.setCornerPointDp(app, 80);
        assertEquals(64, AppSettings.cornerPointDp(app));
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("corner_point_dp", 10).commit();
        assertEquals(28, AppSettings.cornerPointDp(app));

        // 7 is not an allowed timer value, so the stored setting falls back to the default.
        // nextTimerMinutes cycles 60 to unlimited and unlimited back to 10, and maps an unknown
        // value to the default.
        AppSettings.setTimerMinutes(app, 7);
        assertEquals(AppSettings.DEFAULT_TIMER_MINUTES, AppSettings.timerMinutes(app));
        AppSettings.setTimerMinutes(app, AppSettings.TIMER_UNLIMITED);
        assertEquals(AppSettings.TIMER_UNLIMITED, AppSettings.timerMinutes(app));

        assertEquals(AppSettings.TIMER_UNLIMITED, AppSettings.nextTimerMinutes(60));
        assertEquals(10, AppSettings.nextTimerMinutes(AppSettings.TIMER_UNLIMITED));
        assertEquals(AppSettings.DEFAULT_TIMER_MINUTES, AppSettings.nextTimerMinutes(7));
    }

    @Test
    public void anAppBelongsToOneCategoryAtMost() {
        assertFalse(AppSettings.hasRegisteredApps(app));
        // Setting a second category moves the app rather than adding it to both sets; CAT_NONE
        // then removes it, leaving no registered apps.
        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_VIDEO);
        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_GAME);
        assertEquals(AppSettings.CAT_GAME, AppSettings.categoryOf(app, "com.example.puzzle"));
        assertEquals(Collections.emptySet(), AppSettings.registeredPackages(app, AppSettings.CAT_VIDEO));
        assertEquals(Collections.singleton("com.example.puzzle"),
                AppSettings.registeredPackages(app, AppSettings.CAT_GAME));
        assertTrue(AppSettings.hasRegisteredApps(app));

        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_NONE);
        assertEquals(AppSettings.CAT_NONE, AppSettings.categoryOf(app, "com.example.puzzle"));
        assertFalse(AppSettings.hasRegisteredApps(app));
    }
}
