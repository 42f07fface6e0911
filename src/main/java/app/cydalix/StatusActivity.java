/*
 * Shows the guard's current state, the grant status of the permissions it depends on, and live
 * volume and watchdog counters. Buttons open the matching system settings, and another stops
 * GuardService. refresh recomputes everything on resume and after a permission result. While the
 * screen is in the foreground, a main-thread ticker also reruns the volume part every 500 ms, and
 * onPause cancels it. The static applySystemBarInsets is shared with other screens, such as the
 * widget config screen.
 */
package app.cydalix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

public class StatusActivity extends Activity {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself, so one post starts a loop that keeps going until removeCallbacks.
     */
    private final Runnable volumeTicker = new Runnable() {
        @Override public void run() {
            refreshVolume();
            uiHandler.postDelayed(this, 500);
        }
    };

    /**
     * Applies the system bar insets as padding so content is not drawn behind a bar.
     */
    static void applySystemBarInsets(final View root) {
        // The original padding is captured once, so repeated inset dispatches don't stack. With a
        // top padding of 42 and a top inset of 63, the top is always 105, never 168. The insets
        // are returned unconsumed, so child views still receive them.
        final int l = root.getPaddingLeft(), t = root.getPaddingTop(),
                r = root.getPaddingRight(), b = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public android.view.WindowInsets onApplyWindowInsets(
                    View v, android.view.WindowInsets insets) {
                v.setPadding(
                        l + insets.getSystemWindowInsetLeft(),
                        t + insets.getSystemWindowInsetTop(),
                        r + insets.getSystemWindowInsetRight(),
                        b + insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        applySystemBarInsets(findViewById(R.id.root_status));

        findViewById(R.id.btn_overlay).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        });
        findViewById(R.id.btn_usage).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
        findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The 2 is the request code. onRequestPermissionsResult ignores it and simply
                // refreshes, so the phone-state label updates after the dialog closes.
                requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, 2);
            }
        });
        // Ask the OS to exempt this app from battery optimizations.
        findViewById(R.id.btn_battery).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // Fallback to the general list if the direct request isn't allowed
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(StatusActivity.this, GuardService.class);
                i.setAction("app.cydalix.STOP");
                // If starting the service is refused, stop it directly instead.
                try {
                    // The STOP action is sent through startService. The catch handles the platform
                    // refusing the start with IllegalStateException.
                    startService(i);
                } catch (IllegalStateException e) {
                    stopService(new Intent(StatusActivity.this, GuardService.class));
                }
                // Refreshes right away to show the new state, though the service may not have
                // handled STOP yet.
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // Live volume ticker, only while this screen is visible
        uiHandler.removeCallbacks(volumeTicker);
        uiHandler.post(volumeTicker);
    }

    @Override
    protected void onPause() {
        uiHandler.removeCallbacks(volumeTicker);
        super.onPause();
    }

    /** Shows the current media volume and the guard's diagnostic counters. Read only. */
    private void refreshVolume() {
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            ((TextView) findViewById(R.id.txt_volmon_current))
                    .setText(getString(R.string.volmon_current_label, cur, max));
        }
        // A negative lockedVolume is shown as "none".
        int lv = LockState.lockedVolume;
        String locked = lv >= 0
                ? String.valueOf(lv)
                : getString(R.string.volmon_none);
        ((TextView) findViewById(R.id.txt_volmon_captured))
                .setText(getString(R.string.volmon_captured_label, locked));
        ((TextView) findViewById(R.id.txt_volmon_count))
                .setText(getString(R.string.volmon_count_label,
                        LockState.volumeChangesDetected, LockState.volumeSnapBacks));
        // Continuous-watchdog live status
        ((TextView) findViewById(R.id.txt_watchdog))
                .setText(getString(R.string.watchdog_label,
                        getString(LockState.watchdogActive ? R.string.watchdog_on : R.string.watchdog_off),
                        LockState.watchdogBounces,
                        LockState.lastForeignPackage != null
                                ? LockState.lastForeignPackage
                                : getString(R.string.volmon_none)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refresh();
    }

    private void setState(int viewId, boolean granted) {
        TextView tv = findViewById(viewId);
        tv.setText(granted ? R.string.perm_granted : R.string.perm_not_granted);
        // The colors are opaque ARGB values, green for granted and red otherwise.
        tv.setTextColor(granted ? 0xFF2E7D32 : 0xFFC62828);
    }

    private void refresh() {
        String stateStr;
        // Any value other than the four running states, IDLE included, shows as idle.
        switch (LockState.get()) {
            case LockState.ARMED:     stateStr = getString(R.string.state_armed);     break;
            case LockState.LOCKED:    stateStr = getString(R.string.state_locked);    break;
            case LockState.SUSPENDED: stateStr = getString(R.string.state_suspended); break;
            case LockState.ALARM:     stateStr = getString(R.string.state_alarm);     break;
            default:                  stateStr = getString(R.string.state_idle);      break;
        }
        ((TextView) findViewById(R.id.txt_state))
                .setText(getString(R.string.lock_state_label, stateStr));

        setState(R.id.txt_overlay_state, Settings.canDrawOverlays(this));
        setState(R.id.txt_usage_state, GuardService.hasUsageAccess(this));
        setState(R.id.txt_phone_state,
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager counts as not exempt instead of failing.
        setState(R.id.txt_battery_state,
                pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()));
        refreshVolume();
    }
}
