/*
 * Robolectric tests that drive the guard session the way the app does. tapApp taps an app row on
 * the main screen and feeds the service intent it sent into a built GuardService. The tests then
 * touch the padlock and corner markers, let time pass with idle, and check LockState, the status
 * screen and the started intents. overlays picks the service's own windows out of everything the
 * shadow window manager holds. The inherited helpers install apps, grant access and move the trial
 * start back.
 */
package app.cydalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest extends TestSupport {
    private static final String PAINT = "com.example.paint";
    private ServiceController<GuardService> controller;

    /** Taps the app in MainActivity and runs the guard service with the intent that the tap sent. */
    private GuardService tapApp(String pkg, String label) {
        install(pkg, label);
        grantOverlay();
        usageAccess(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.app_list);
        list.performItemClick(null, rowOf(list, label), 0);
        // Drops the launch of the tapped app itself, so later checks of started activities see
        // only what the session starts.
        shadowOf(main).getNextStartedActivity();
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips any AutoArmService start that was queued before the guard intent.
        while (intent.getComponent().getClassName().equals(AutoArmService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return run(intent);
    }

    private GuardService run(Intent intent) {
        assertEquals(GuardService.class.getName(), intent.getComponent().getClassName());
        // create and startCommand run onCreate and then onStartCommand with start id 1. The
        // controller is kept so later steps can send STOP to the same instance.
        controller = Robolectric.buildService(GuardService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** The service's overlays: the padlock and the corner screens (activity windows left out). */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> found = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // A corner overlay is recognised by its last child being a marker, because
            // showCornerOverlay adds the markers after any message view.
            if (v instanceof PadlockButton || (v instanceof ViewGroup
                    && ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1) instanceof CornerPointView)) {
                found.add(v);
            }
        }
        return found;
    }

    private <T extends View> List<T> overlaysOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View v : overlays()) if (type.isInstance(v)) found.add(type.cast(v));
        return found;
    }

    private ViewGroup cornerOverlay() {
        List<ViewGroup> groups = overlaysOf(ViewGroup.class);
        // Fails unless exactly one corner overlay is present, which also shows that the previous
        // one was removed.
        assertEquals(1, groups.size());
        return groups.get(0);
    }

    private void touchCorners(ViewGroup overlay, int... corners) {
        List<CornerPointView> markers = new ArrayList<>();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof CornerPointView) markers.add((CornerPointView) overlay.getChildAt(i));
        }
        assertEquals(4, markers.size());
        // Markers are collected in child order, which is the required touch order. Only
        // finger-down events are sent, which is all the markers react to.
        for (int c : corners) touch(markers.get(c), MotionEvent.ACTION_DOWN);
    }

    private void lock() {
        PadlockButton padlock = overlaysOf(PadlockButton.class).get(0);
        // A quick down and up is a tap; the assertion confirms that it locked.
        touch(padlock, MotionEvent.ACTION_DOWN);
        touch(padlock, MotionEvent.ACTION_UP);
        assertEquals(LockState.LOCKED, LockState.get());
    }

    @Test
    public void padlockLocksAndTheCornersInOrderUnlock() {
        tapApp(PAINT, "Paint");
        assertEquals(LockState.ARMED, LockState.get());
        assertEquals(PAINT, LockState.guardedPackage);
        assertEquals(LockState.MODE_LOCK, LockState.sessionMode);
        assertEquals(1, overlaysOf(PadlockButton.class).size());

        lock();
        ViewGroup overlay = cornerOverlay();
        // A touch in the middle of the screen is consumed by the overlay instead of passing
        // through.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
        // The second touch of 3 and the touch of 2 are each wrong and reset, and the trailing 3 is
        // wrong again because 0 is expected, so the lock holds.
        touchCorners(overlay, 0, 1, 3, 2, 3);
        assertEquals(LockState.LOCKED, LockState.get());
        touchCorners(overlay, 0, 1, 2, 3);
        assertEquals(LockState.ARMED, LockState.get());
        assertTrue(overlaysOf(ViewGroup.class).isEmpty());

        // Holding the padlock down for 900 ms without lifting acts as the long press that ends the
        // session.
        touch(overlaysOf(PadlockButton.class).get(0), MotionEvent.ACTION_DOWN);
        idle(Duration.ofMillis(900));
        assertEquals(LockState.IDLE, LockState.get());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void lockedSessionHoldsTheVolumeAndBringsTheAppBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is 5 before locking, so 5 is the captured level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tapApp(PAINT, "Paint");
        lock();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // One second lets one tick run and set 12 back to 5.
        idle(Duration.ofSeconds(1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, LockState.volumeChangesDetected);
        assertEquals(1, LockState.volumeSnapBacks);

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreign app coming forward after the lock is what the watchdog reacts to.
        shadowOf(usage).addEvent("com.example.chat", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(Duration.ofSeconds(1));
        assertEquals("com.example.chat", LockState.lastForeignPackage);
        assertEquals(1, LockState.watchdogBounces);
        assertEquals(PAINT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Two more ticks find no new event, because watchdogSince has moved past the chat event,
        // so there is still only one bounce.
        idle(Duration.ofSeconds(2));
        assertEquals(1, LockState.watchdogBounces);

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals("State: locked", ((TextView) status.findViewById(R.id.txt_state)).getText().toString());
        assertEquals("Locked volume: 5", ((TextView) status.findViewById(R.id.txt_volmon_captured)).getText().toString());
        assertEquals("Volume changes: 1, snapped back: 1", ((TextView) status.findViewById(R.id.txt_volmon_count)).getText().toString());
        assertEquals("Watchdog: on, bounces: 1, last app: com.example.chat",
                ((TextView) status.findViewById(R.id.txt_watchdog)).getText().toString());
    }

    @Test
    public void phoneCallSuspendsTheLockUntilItEnds() {
        // With the phone-state permission granted, listener registration succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tapApp(PAINT, "Paint");
        lock();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow delivers the call state to the registered listener straight away, so no
        // idling is needed before the assertions.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(LockState.SUSPENDED, LockState.get());
        assertEquals(View.GONE, cornerOverlay().getVisibility());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(LockState.LOCKED, LockState.get());
        assertEquals(View.VISIBLE, cornerOverlay().getVisibility());
    }

    @Test
    public void timerEndsAnAlarmSessionBehindTheTimeUpScreenOnlyWithPro() {
        // Registered as a game, the tapped app is guarded in alarm mode with no padlock overlay.
        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_GAME);
        AppSettings.setTimerMinutes(app, 10);
        tapApp("com.example.puzzle", "Puzzle");
        assertEquals(LockState.ALARM, LockState.get());
        assertTrue(overlays().isEmpty());
        // Nine minutes is short of the 10-minute deadline; the tenth minute reaches it.
        idle(Duration.ofMinutes(9));
        assertFalse(LockState.timeUpActive);
        idle(Duration.ofMinutes(1));
        assertTrue(LockState.timeUpActive);
        ViewGroup timeUp = cornerOverlay();
        assertEquals("Time is up. Touch the four corners in order.",
                ((TextView) timeUp.getChildAt(0)).getText().toString());
        touchCorners(timeUp, 0, 1, 2, 3);
        assertEquals(LockState.IDLE, LockState.get());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // At 73 hours, more than the three days (72 hours) of the trial have passed, so Pro is off
        // and the new session gets no deadline.
        trialStartedHoursAgo(73);
        tapApp(PAINT, "Paint");
        assertEquals(LockState.ARMED, LockState.get());
        assertEquals(0L, LockState.timerDeadlineUptime);
    }

    @Test
    public void statusScreenStopEndsTheSessionAndAutoArmWatchesAgain() {
        AppSettings.setCategory(app, PAINT, AppSettings.CAT_VIDEO);
        AppSettings.setAutoArmEnabled(app, true);
        tapApp(PAINT, "Paint");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals("State: armed", ((TextView) status.findViewById(R.id.txt_state)).getText().toString());
        assertEquals("granted", ((TextView) status.findViewById(R.id.txt_overlay_state)).getText().toString());

        status.findViewById(R.id.btn_stop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("app.cydalix.STOP", stop.getAction());
        // STOP goes to the same service instance as a second command, with start id 2.
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals(LockState.IDLE, LockState.get());
        assertEquals(null, LockState.guardedPackage);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Because auto-arm is enabled, ending the session started the watcher again.
        assertEquals(AutoArmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void autoArmHandsARegisteredAppInFrontToTheGuard() {
        grantOverlay();
        usageAccess(true);
        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_GAME);
        AppSettings.setAutoArmEnabled(app, true);
        Entitlements.ensureTrialStarted(app);
        AutoArmService.startIfEnabled(app);
        Intent watch = shadowOf(app).getNextStartedService();
        AutoArmService watcher = Robolectric.buildService(AutoArmService.class, watch).create().startCommand(0, 1).get();

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // An unregistered app in front 5 seconds ago makes the watcher start nothing.
        shadowOf(usage).addEvent("com.example.chat", System.currentTimeMillis() - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // A registered game in front makes the watcher send ALARM for it and then stop itself.
        shadowOf(usage).addEvent("com.example.puzzle", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(Duration.ofSeconds(1));
        Intent guard = shadowOf(app).getNextStartedService();
        assertEquals("app.cydalix.ALARM", guard.getAction());
        assertEquals("com.example.puzzle", guard.getStringExtra("app.cydalix.TARGET_PACKAGE"));
        assertTrue(shadowOf(watcher).isStoppedBySelf());
        assertNotEquals(null, LockState.autoArmLastFiredPkg);
    }
}
