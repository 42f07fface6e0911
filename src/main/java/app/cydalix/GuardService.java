/*
 * The guard session. ARM hands an app to the child with the padlock overlay; tapping the padlock
 * locks the screen behind a touch-eating overlay that only the four corners, touched in order,
 * open again. ALARM guards a game without locking it. While locked, the media volume is held,
 * the watchdog brings the guarded app back to the front and a phone call suspends the lock. With
 * Pro, the session timer ends the session behind a "time is up" overlay. STOP, or any other end,
 * clears everything and lets auto-arm watch again.
 */
package app.cydalix;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Everything runs on the main looper. onStartCommand starts or ends a session, the PadlockButton
 * callbacks lock it or end it, and the poll runnable calls tick every second. The session values
 * are kept in LockState's static fields, so other screens such as the status activity show them
 * without binding to the service.
 */
public class GuardService extends Service implements PadlockButton.Listener {

    private static final String CHANNEL_ID = "guard";
    private static final int NOTIF_ID = 1;
    // Volume, watchdog and timer checks run once a second.
    private static final long POLL_MS = 1000;

    /**
     * Bound to the main looper so the polled ticks, the overlay view changes and the window
     * manager calls all run on the UI thread, which view work requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private AudioManager audio;
    private PadlockButton padlock;
    private FrameLayout lockOverlay;
    private FrameLayout timeUpOverlay;
    // The markers of whichever corner overlay is showing, and what completing them does.
    private CornerPointView[] markers;
    /**
     * Index from 0 to 3 of the corner that must be touched next. Reaching 4 runs onCornersDone.
     */
    private int nextCorner;
    private Runnable onCornersDone;
    /**
     * Wall-clock start of the usage-event window that the watchdog scans. It is set when locking
     * and moved one millisecond past each foreground event it reads, so the same event is not
     * counted again on the next tick.
     */
    private long watchdogSince;
    /**
     * Set only when time runs out in alarm mode; clearSession stops and drops it.
     */
    private Ringtone alarm;

    /**
     * A ringing or active call suspends a locked session, and the idle state brings back only a
     * SUSPENDED one, so an idle report while armed or in alarm mode changes nothing. The overlay
     * is hidden rather than removed, so its markers and corner progress are still there when it
     * shows again.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int callState, String number) {
            if (callState != TelephonyManager.CALL_STATE_IDLE && LockState.isLocked()) {
                LockState.set(LockState.SUSPENDED);
                if (lockOverlay != null) lockOverlay.setVisibility(View.GONE);
            } else if (callState == TelephonyManager.CALL_STATE_IDLE
                    && LockState.get() == LockState.SUSPENDED) {
                LockState.set(LockState.LOCKED);
                if (lockOverlay != null) lockOverlay.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A self-rescheduling loop that ticks once a second until clearSession removes the pending
     * post.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Reposting before tick runs means an exception from tick, which is swallowed below,
            // cannot stop the loop.
            handler.postDelayed(this, POLL_MS);
            try {
                tick();
            } catch (Exception ignored) {
            }
        }
    };

    /** Whether usage access (GET_USAGE_STATS) is allowed for this app. */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // unsafeCheckOpNoThrow returns a mode instead of throwing. Any mode other than
        // MODE_ALLOWED, including the default mode, counts as no access.
        return ops != null && ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The channel must exist before startForeground posts on it. Low importance keeps the
            // ongoing notification silent.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.guard_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The service goes to the foreground as soon as it is created, before any command is
        // handled.
        startForeground(NOTIF_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(getString(R.string.guard_notif_title))
                .setContentText(getString(R.string.guard_notif_text))
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (when the system redelivers nothing) or a missing package extra leads to
        // endSession below.
        String action = intent != null ? intent.getAction() : null;
        String pkg = intent != null ? intent.getStringExtra("app.cydalix.TARGET_PACKAGE") : null;
        // Both ARM and ALARM need a target package. ARM starts a lock session and ALARM starts an
        // alarm session. STOP, any other action, or ARM without the extra ends whatever is
        // running.
        if (pkg != null && ("app.cydalix.ARM".equals(action) || "app.cydalix.ALARM".equals(action))) {
            startSession(pkg, "app.cydalix.ALARM".equals(action));
        } else {
            endSession();
        }
        // After killing the service, the system does not recreate it, so a killed session stays
        // ended until a new command arrives.
        return START_NOT_STICKY;
    }

    private void startSession(String pkg, boolean alarmMode) {
        // Clearing first means a second ARM replaces the old padlock, overlays, listener and poll
        // loop instead of stacking a second set.
        clearSession();
        LockState.guardedPackage = pkg;
        LockState.targetLaunchedAt = System.currentTimeMillis();
        LockState.sessionMode = alarmMode ? LockState.MODE_ALARM : LockState.MODE_LOCK;
        // Pro is read once here, so the timer rule holds for the whole session even if the
        // entitlement changes during it.
        LockState.sessionProUnlocked = Entitlements.isProUnlocked(this);
        int minutes = AppSettings.timerMinutes(this);
        // The deadline is in uptime milliseconds, so changes to the wall clock do not move it. For
        // example, 10 minutes gives now + 600000. Without Pro, or with the unlimited setting, it
        // stays 0, which tick reads as no timer.
        if (LockState.sessionProUnlocked && minutes != AppSettings.TIMER_UNLIMITED) {
            LockState.timerDeadlineUptime = SystemClock.uptimeMillis() + minutes * 60_000L;
        }
        // Alarm mode adds no padlock, so that session never reaches LOCKED. Only the timer or
        // another command ends it.
        if (alarmMode) {
            LockState.set(LockState.ALARM);
        } else {
            LockState.set(LockState.ARMED);
            WindowManager.LayoutParams p = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // 200 pixels down from the top-left corner, since overlayParams gives top-start
            // gravity.
            p.y = 200;
            padlock = new PadlockButton(this, wm, p);
            padlock.setListener(this);
            wm.addView(padlock, p);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            if (tm != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException ignored) {
            // Without READ_PHONE_STATE the lock simply is not suspended by calls.
        }
        // Starts the one-second loop. The first tick runs as soon as the main looper is free.
        handler.post(poll);
    }

    @Override
    public void onPadlockTapped() {
        // Taps are ignored unless the session is ARMED, so a tap while locked, suspended or in
        // alarm mode does nothing.
        if (LockState.get() != LockState.ARMED) {
            return;
        }
        // The media volume at the moment of locking becomes the level that tick restores. For
        // example, if it is 5 now, any later level is set back to 5.
        LockState.lockedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        LockState.watchdogActive = true;
        // Foreground events from before the lock, such as the launch of the guarded app, fall
        // outside the watchdog's window.
        watchdogSince = System.currentTimeMillis();
        LockState.set(LockState.LOCKED);
        // A nearly transparent overlay (alpha 0x22) with no message. Completing the corners runs
        // unlock.
        lockOverlay = showCornerOverlay(0x22000000, null, this::unlock);
    }

    @Override
    public void onPadlockLongPressed() {
        endSession();
    }

    /**
     * Goes back from LOCKED to ARMED but keeps the padlock, so the app can be locked again. A
     * lockedVolume of -1 turns off the volume hold in tick.
     */
    private void unlock() {
        removeView(lockOverlay);
        lockOverlay = null;
        LockState.lockedVolume = -1;
        LockState.watchdogActive = false;
        LockState.set(LockState.ARMED);
    }

    private void tick() {
        if (LockState.isLocked()) {
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A value below 0 means no volume was captured. A change from 5 to 12 adds one to each
            // counter and sets the stream back to 5 with no UI flags, so no volume panel is shown.
            if (LockState.lockedVolume >= 0 && volume != LockState.lockedVolume) {
                LockState.volumeChangesDetected++;
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, LockState.lockedVolume, 0);
                LockState.volumeSnapBacks++;
            }
            bounceForeignApp();
        }
        // Fires once per session. timeUpActive stays true until clearSession resets it, and a
        // deadline of 0 means no timer. This check runs in alarm mode as well, not only while
        // locked.
        if (LockState.timerDeadlineUptime != 0 && !LockState.timeUpActive
                && SystemClock.uptimeMillis() >= LockState.timerDeadlineUptime) {
            timeUp();
        }
    }

    /** Brings the guarded app back when another app has come to the front since the last check. */
    private void bounceForeignApp() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The end time passed to queryEvents is exclusive, hence now + 1. Without the usage
        // service, no check is made.
        UsageEvents events = usm != null ? usm.queryEvents(watchdogSince, now + 1) : null;
        if (events == null) {
            return;
        }
        String front = null;
        UsageEvents.Event e = new UsageEvents.Event();
        // The last matching event wins, so only the most recent app to come forward is judged.
        // Each event read moves watchdogSince past itself.
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && e.getTimeStamp() >= watchdogSince) {
                front = e.getPackageName();
                watchdogSince = e.getTimeStamp() + 1;
            }
        }
        // No new event, the guarded app coming forward, or this app's own screens coming forward
        // all leave the front app alone.
        if (front == null || front.equals(LockState.guardedPackage) || front.equals(getPackageName())) {
            return;
        }
        LockState.lastForeignPackage = front;
        LockState.watchdogBounces++;
        // The guarded app is relaunched through its launcher intent as a new task, because a
        // service has no task of its own. An app with no launch intent is still counted but is not
        // relaunched.
        Intent launch = getPackageManager().getLaunchIntentForPackage(LockState.guardedPackage);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    /**
     * Swaps the lock overlay, if one is showing, for a near-opaque overlay whose corners end the
     * whole session instead of unlocking. Because tick is what calls this, it runs in both modes.
     */
    private void timeUp() {
        LockState.timeUpActive = true;
        removeView(lockOverlay);
        lockOverlay = null;
        TextView message = new TextView(this);
        message.setText(R.string.time_up);
        message.setTextColor(Color.WHITE);
        message.setTextSize(24);
        message.setGravity(Gravity.CENTER);
        timeUpOverlay = showCornerOverlay(0xEE000000, message, this::endSession);
        // Only alarm mode plays the default alarm sound. clearSession stops it when the session
        // ends.
        if (LockState.sessionMode == LockState.MODE_ALARM) {
            alarm = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (alarm != null) alarm.play();
        }
    }

    /** A full-screen overlay that takes every touch, with the four corner markers. */
    private FrameLayout showCornerOverlay(int color, View content, Runnable done) {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(color);
        // Consuming every touch keeps it from reaching the app beneath. The markers are children
        // with their own listeners, so they receive touches on their area first.
        overlay.setOnTouchListener((v, ev) -> true);
        if (content != null) overlay.addView(content);
        // Converts dp to pixels. For example, 52 dp at density 2.0 gives 104 px square markers.
        int size = Math.round(AppSettings.cornerPointDp(this) * getResources().getDisplayMetrics().density);
        // The required touch order is top-start, top-end, bottom-end, bottom-start, which is
        // clockwise from the top-left in a left-to-right layout.
        int[] gravities = {Gravity.TOP | Gravity.START, Gravity.TOP | Gravity.END,
                Gravity.BOTTOM | Gravity.END, Gravity.BOTTOM | Gravity.START};
        // A new array replaces the old one, as do onCornersDone and nextCorner, so only the most
        // recently shown overlay drives the corner sequence.
        markers = new CornerPointView[4];
        for (int i = 0; i < 4; i++) {
            final int corner = i;
            markers[i] = new CornerPointView(this, i);
            markers[i].setOnTouchListener((v, ev) -> {
                // Only finger-down counts, so sliding or lifting neither advances nor resets the
                // sequence.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) cornerTouched(corner);
                return true;
            });
            overlay.addView(markers[i], new FrameLayout.LayoutParams(size, size, gravities[i]));
        }
        onCornersDone = done;
        // resetCorners needs every marker to exist, so it runs only after the loop has filled the
        // array.
        resetCorners();
        WindowManager.LayoutParams p = overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Lays the full-screen overlay out against the whole screen, including the status bar
        // area.
        p.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wm.addView(overlay, p);
        return overlay;
    }

    private void cornerTouched(int corner) {
        // Any wrong corner restarts from the first. For example, touching 0, 1 and then 3 resets
        // at 3, and the sequence must begin again at 0.
        if (corner != nextCorner) {
            resetCorners();
            return;
        }
        markers[corner].setMarkerState(CornerPointView.STATE_DONE);
        nextCorner++;
        if (nextCorner == 4) {
            // After the fourth marker, this either removes the lock overlay (unlock) or ends the
            // session (time-up).
            onCornersDone.run();
        } else {
            markers[nextCorner].setMarkerState(CornerPointView.STATE_NEXT);
        }
    }

    private void resetCorners() {
        // The first marker is shown as next and the other three as idle.
        nextCorner = 0;
        for (int i = 0; i < 4; i++) {
            markers[i].setMarkerState(i == 0 ? CornerPointView.STATE_NEXT : CornerPointView.STATE_IDLE);
        }
    }

    /**
     * Application-overlay windows need the draw-over-apps permission. Not being focusable lets key
     * input still go to the app beneath.
     */
    private static WindowManager.LayoutParams overlayParams(int width, int height) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        return p;
    }

    private void removeView(View view) {
        // Skips null and detached views, so clearSession works whichever overlays exist, and
        // removing a view twice is harmless.
        if (view != null && view.getParent() != null) {
            wm.removeView(view);
        }
    }

    /** Removes overlays and listeners and clears the session values; the counters stay. */
    private void clearSession() {
        // Removing the pending poll first means no tick runs after the session is gone.
        handler.removeCallbacks(poll);
        removeView(padlock);
        removeView(lockOverlay);
        removeView(timeUpOverlay);
        padlock = null;
        lockOverlay = null;
        timeUpOverlay = null;
        if (alarm != null) alarm.stop();
        alarm = null;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Listening for nothing unregisters the phone listener that startSession added.
        if (tm != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        LockState.set(LockState.IDLE);
        LockState.guardedPackage = null;
        LockState.targetLaunchedAt = 0L;
        LockState.lockedVolume = -1;
        LockState.watchdogActive = false;
        LockState.sessionMode = LockState.MODE_LOCK;
        LockState.timerDeadlineUptime = 0L;
        LockState.timeUpActive = false;
        LockState.sessionProUnlocked = false;
    }

    /**
     * Reached through STOP, a padlock long press, the time-up corners or an intent without a
     * target. Besides clearing the session, it removes the notification, stops the service and
     * lets AutoArmService start again when enabled.
     */
    private void endSession() {
        clearSession();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        AutoArmService.startIfEnabled(this);
    }

    @Override
    public void onDestroy() {
        // Covers destruction without endSession. If LockState still reports a running session, the
        // overlays, listeners and poll loop are removed here.
        if (LockState.isRunning()) {
            clearSession();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start intents.
        return null;
    }
}
