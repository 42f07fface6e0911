/*
 * Handles a widget tap by reading the bound package name from the launching intent and running
 * checks in a fixed order: a bound package, no running session, Pro unlocked, overlay permission,
 * usage access, and a launchable app. The first check that fails shows a toast, opens a screen to
 * recover, and stops. Only when every check passes does it start GuardService in the foreground
 * with the target package, then launch that app.
 */
package app.cydalix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Invisible trampoline behind both home-screen widgets. A tap lands here:
 * we check the user can still use the feature, arm the guard for the bound
 * app, open that app, and close ourselves. If anything blocks the launch we
 * route to a recovery destination and say why.
 */
public class WidgetLaunchActivity extends Activity {

    /**
     * Extra key the widgets must set; if it is missing, the tap opens the main screen and nothing
     * is armed.
     */
    public static final String EXTRA_PACKAGE = "app.cydalix.WIDGET_PACKAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Because of the finally block, the activity closes even if a check or a startActivity
            // call throws.
            handleTap();
        } finally {
            // Never linger on screen: the user wanted an app, not this.
            finish();
        }
    }

    private void handleTap() {
        String pkg = getIntent() != null
                ? getIntent().getStringExtra(EXTRA_PACKAGE) : null;
        if (pkg == null) {
            // Widget bound to nothing usable: send them to the main screen.
            openMain(false);
            return;
        }
        // This check comes before the Pro and permission checks, so the status screen appears for
        // a running session whatever those checks would say.
        if (LockState.isRunning()) {
            // One session at a time: don't start another over the active one,
            // show the user where their session lives instead.
            Toast.makeText(this, R.string.session_running,
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, StatusActivity.class));
            return;
        }
        if (!Entitlements.isProUnlocked(this)) {
            // Pro not unlocked: explain and open the main screen with the
            // pro notice instead of arming a guard.
            Toast.makeText(this, R.string.pro_feature_locked,
                    Toast.LENGTH_LONG).show();
            openMain(true);
            return;
        }
        // After opening settings, nothing resumes the launch, so the user must tap the widget
        // again once access is granted.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.need_overlay,
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        if (!GuardService.hasUsageAccess(this)) {
            Toast.makeText(this, R.string.need_usage, Toast.LENGTH_LONG).show();
            startActivity(new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        }
        // This returns null if the package is not installed or has no launcher activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            // No launchable app for this package. Say so and refresh both
            // widgets so they reflect the missing app.
            Toast.makeText(this, R.string.widget_app_missing,
                    Toast.LENGTH_LONG).show();
            GuardWidgetProvider.requestUpdate(this);
            SingleAppWidgetProvider.requestUpdate(this);
            return;
        }
        int category = AppSettings.categoryOf(this, pkg);
        Intent guard = new Intent(this, GuardService.class);
        // The game category selects the ALARM action, and every other value selects ARM.
        if (category == AppSettings.CAT_GAME) {
            guard.setAction("app.cydalix.ALARM");
        } else {
            guard.setAction("app.cydalix.ARM");
        }
        guard.putExtra("app.cydalix.TARGET_PACKAGE", pkg);
        startForegroundService(guard);
        // Needed because the target starts from an activity that is about to finish, and it should
        // run in its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
    }

    private void openMain(boolean lockedNotice) {
        Intent main = new Intent(this, MainActivity.class);
        if (lockedNotice) {
            main.putExtra(MainActivity.EXTRA_SHOW_PRO, true);
        }
        startActivity(main);
    }
}
