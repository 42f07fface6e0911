/*
 * Base for the Robolectric tests in this package: a @Before hook puts every static LockState field
 * back to its idle value before each test, since static state would otherwise carry from one test
 * to the next. Its helpers fake device state through Robolectric shadows (launcher apps, overlay
 * and usage-access grants, a shifted trial start) and drive the UI synchronously (idling the main
 * looper, finding a list row by text, dispatching a touch).
 */
package app.cydalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Shared set-up: a fresh LockState, installed launcher apps, granted permissions, the trial clock. */
public abstract class TestSupport {
    protected Application app;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        // Each static LockState field is reset by hand, so a field added to LockState needs a line
        // here too or its value leaks between tests.
        LockState.set(LockState.IDLE);
        LockState.guardedPackage = null;
        LockState.lastForeignPackage = null;
        LockState.lockedVolume = -1;
        LockState.volumeChangesDetected = 0;
        LockState.volumeSnapBacks = 0;
        LockState.watchdogActive = false;
        LockState.watchdogBounces = 0;
        LockState.timerDeadlineUptime = 0L;
        LockState.timeUpActive = false;
        LockState.autoArmLastFiredPkg = null;
    }

    /** Installs an app with a launcher activity under the given label. */
    protected void install(String pkg, String label) {
        // The label is set on both the ApplicationInfo and the Main activity, and a MAIN/LAUNCHER
        // filter is added so that queries for launcher activities find the app.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity can throw a checked exception; rethrowing it as an
            // AssertionError fails the test at the install call.
            throw new AssertionError(e);
        }
    }

    protected void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    protected void usageAccess(boolean allowed) {
        // Sets the GET_USAGE_STATS app-op for this app's own uid; false records it as
        // MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The trial started on first launch; this moves that launch more than 72 hours into the past. */
    protected void trialStartedHoursAgo(long hours) {
        // Both timestamps get the same past moment, so last_seen never lies ahead of now and the
        // clock-rollback rule stays out of play. Any hours value works: 71 leaves one hour of
        // trial, and 73 ends it.
        long then = System.currentTimeMillis() - hours * 3_600_000L;
        app.getSharedPreferences("entitlements", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_ms", then).putLong("last_seen_ms", then).commit();
    }

    protected static void idle(Duration duration) {
        // Runs the main-looper tasks that fall due within the duration and advances Robolectric's
        // clock by that much, so posted and delayed callbacks fire before the test goes on.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Position of the list row whose label (or section title) reads {@code text}, or -1. */
    protected static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a fresh row each time. Rows that are plain
            // TextViews, such as section titles, are matched directly; other rows are matched
            // through item_label.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.item_label);
            // contentEquals compares the CharSequence contents, so spanned or styled labels still
            // match the plain string.
            if (text.contentEquals(label.getText())) return i;
        }
        return -1;
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1), with its down time and event time both set to now; it
        // is recycled after dispatch because obtain draws events from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1f, 1f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
