/*
 * Runs a foreground service that polls recent usage events once a second to find which app came to
 * the front, and hands a registered app over to GuardService. startIfEnabled starts it only when
 * every precondition holds, and tick rechecks the same conditions each cycle, stopping the service
 * as soon as one fails. The package last fired for is kept in the shared
 * LockState.autoArmLastFiredPkg, so staying in the same app does not fire twice, while passing
 * through an unregistered app clears it. After a successful hand-off the service stops itself.
 */
package app.cydalix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

/**
 * 登録アプリの前面化を UsageStatsManager.queryEvents のポーリングで検知し、見つけたら
 * GuardService を起動して自らは終了する短命のフォアグラウンドサービス。
 */
public class AutoArmService extends Service {

    private static final String CHANNEL_ID = "autoarm";
    private static final int NOTIF_ID = 2;
    // 一次判定ポーリング周期。
    private static final long POLL_MS = 1000;
    // 直近 20 秒以内のイベントだけを前面アプリの根拠とする窓。
    private static final long TRAILING_WINDOW_MS = 20_000;

    /**
     * Bound to the main looper, so the poll loop and tick run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onStartCommand and cleared by onDestroy; the poll loop ends at its next run once it
     * is false.
     */
    private boolean running = false;

    /** 開始後、毎秒走る一次判定ループ。 */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The next run is scheduled before tick, so an exception or early return inside tick
            // does not break the loop; stopSelf leads to onDestroy, which removes that pending
            // run.
            handler.postDelayed(this, POLL_MS);
            try {
                tick();
            } catch (Exception ignored) {
                // 例外は飲み込んで次回に継続。
            }
        }
    };

    /** 前提 (opt-in ON / Pro unlock / 登録アプリ有り / ロック中でない / UsageAccess / オーバーレイ) を確認してから起動する。どれか欠けていれば何もしない。 */
    public static void startIfEnabled(Context context) {
        if (!AppSettings.autoArmEnabled(context)) {
            return;
        }
        if (!Entitlements.isProUnlocked(context)) {
            return;
        }
        if (!AppSettings.hasRegisteredApps(context)) {
            return;
        }
        if (LockState.isRunning()) {
            return;
        }
        if (!GuardService.hasUsageAccess(context)) {
            return;
        }
        if (!Settings.canDrawOverlays(context)) {
            return;
        }
        Intent intent = new Intent(context, AutoArmService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception ignored) {
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, AutoArmService.class);
        try {
            context.stopService(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The channel must exist before a notification on it can show; creating it again with
            // the same ID has no effect.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.autoarm_channel), NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        Notification notif = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(getString(R.string.autoarm_notif_title))
                .setContentText(getString(R.string.autoarm_notif_text))
                .setOngoing(true)
                .build();
        // A start through startForegroundService obliges the service to call startForeground
        // within a short time, so it is done here before any polling.
        startForeground(NOTIF_ID, notif);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while running do not start a second poll loop.
        if (!running) {
            running = true;
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance begins with running false, so the loop restarts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 1 秒周期の一次判定。登録アプリの前面化を検知したら GuardService を起動して stopSelf。 */
    private void tick() {
        // 前提条件を毎周期再チェックし、欠けていれば終了する。
        if (!AppSettings.autoArmEnabled(this)
                || !Entitlements.isProUnlocked(this)
                || !AppSettings.hasRegisteredApps(this)
                || LockState.isRunning()
                || !GuardService.hasUsageAccess(this)
                || !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }

        String pkg = queryForegroundPackage();
        // No foreground event in the window leaves the last-fired record unchanged.
        if (pkg == null) {
            return;
        }
        if (pkg.equals(getPackageName())) {
            // 自アプリが前面。次周期で再判定。
            return;
        }
        int category = AppSettings.categoryOf(this, pkg);
        if (category == AppSettings.CAT_NONE) {
            LockState.autoArmLastFiredPkg = null; // 登録外アプリが前面 -> 記録をリセット
            return;
        }
        if (pkg.equals(LockState.autoArmLastFiredPkg)) {
            return; // 発火済みの同一アプリが前面に留まっている -> 再発火しない
        }

        // Recorded before starting GuardService, so a later tick does not fire again for the same
        // package.
        LockState.autoArmLastFiredPkg = pkg;
        Intent svc = new Intent(this, GuardService.class);
        // Game packages start GuardService with the ALARM action and video packages with ARM; the
        // target package goes along as an extra.
        svc.setAction(category == AppSettings.CAT_GAME
                ? "app.cydalix.ALARM" : "app.cydalix.ARM");
        svc.putExtra("app.cydalix.TARGET_PACKAGE", pkg);
        try {
            startForegroundService(svc);
        } catch (Exception ignored) {
            // 起動に失敗したら記録を戻し、次周期で再試行する。
            LockState.autoArmLastFiredPkg = null;
            return;
        }
        stopSelf();
    }

    /**
     * Returns the package of the newest foreground event in the last 20 seconds, or null if the
     * service is missing, the query throws or no such event exists; with foreground events for A
     * at now−15 s and B at now−8 s, B is returned.
     */
    private String queryForegroundPackage() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long from = now - TRAILING_WINDOW_MS;
        UsageEvents events;
        try {
            events = usm.queryEvents(from, now);
        } catch (Exception ignored) {
            return null;
        }
        if (events == null) {
            return null;
        }
        UsageEvents.Event e = new UsageEvents.Event();
        String latestPkg = null;
        long latestTs = -1;
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            int type = e.getEventType();
            // MOVE_TO_FOREGROUND (ACTIVITY_RESUMED と同値) のみを前面遷移の根拠とする。
            if (type != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                continue;
            }
            if (e.getPackageName() == null) {
                continue;
            }
            // 最も新しいイベントのパッケージを採る。
            long ts = e.getTimeStamp();
            // Using >= lets a later-listed event with the same timestamp replace the earlier one.
            if (ts >= latestTs) {
                latestTs = ts;
                latestPkg = e.getPackageName();
            }
        }
        return latestPkg;
    }
}
