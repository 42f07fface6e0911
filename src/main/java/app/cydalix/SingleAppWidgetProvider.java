/*
 * Renders home-screen widgets that each launch one chosen app, reading the widget-to-package
 * mapping and the app's category from AppSettings. Every redraw goes through buildViews, which
 * picks one of three looks: a "choose app" prompt, a "missing" card, or the app's icon and label
 * with a badge. The prompt and missing looks open the config screen on tap, and the normal look
 * opens WidgetLaunchActivity. Redraws are triggered by the system's update callback, by package
 * add, remove or replace broadcasts, and by other code calling requestUpdate or updateOne.
 */
package app.cydalix;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Configurable per-app launcher widget. Without Pro the app is shown with a lock badge;
 * apps that are gone, not launchable or not categorized render as "missing".
 */
public class SingleAppWidgetProvider extends AppWidgetProvider {

    /**
     * Redraws every placed instance of this widget. It returns quietly when the manager or the id
     * list is null, so callers need no checks.
     */
    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, SingleAppWidgetProvider.class));
        if (ids == null) return;
        for (int id : ids) updateOne(context, manager, id);
    }

    static void updateOne(Context context, AppWidgetManager manager, int appWidgetId) {
        manager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) updateOne(context, appWidgetManager, id);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) AppSettings.removeSingleWidgetTarget(context, id);
    }

    /**
     * On restore the widget ids change, so each saved target is re-keyed by position: oldIds[i]
     * maps to newIds[i]. For example, old 5 with new 12 moves widget 5's package and label to 12.
     * Extra ids in the longer array are ignored.
     */
    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        int n = Math.min(oldIds.length, newIds.length);
        String[] pkgs = new String[n];
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            // Every old target is read and cleared before any new one is written, so a new id
            // that equals an old id is neither removed nor read as another widget's target.
            pkgs[i] = AppSettings.singleWidgetPackage(context, oldIds[i]);
            labels[i] = AppSettings.singleWidgetLabel(context, oldIds[i]);
            AppSettings.removeSingleWidgetTarget(context, oldIds[i]);
        }
        for (int i = 0; i < n; i++) {
            // Old ids with no saved package are only cleared, so no stale key is left behind.
            if (pkgs[i] != null) {
                AppSettings.setSingleWidgetTarget(context, newIds[i], pkgs[i], labels[i]);
            }
        }
        requestUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call runs first so the standard update, delete and restore broadcasts still
        // reach the callbacks above. Package changes then redraw every widget, since any of them
        // may now point at an app that appeared or vanished.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            requestUpdate(context);
        }
    }

    /**
     * The result depends on saved settings, the installed packages and the Pro state, and
     * buildViews writes nothing itself. The label falls back from the live app label to the saved
     * label and then to the package name.
     */
    static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_single);
        String pkg = AppSettings.singleWidgetPackage(context, appWidgetId);
        String savedLabel = AppSettings.singleWidgetLabel(context, appWidgetId);
        PackageManager pm = context.getPackageManager();

        String label = null;
        Bitmap icon = null;
        int category = AppSettings.CAT_NONE;
        boolean launchable = false;
        if (pkg != null) {
            category = AppSettings.categoryOf(context, pkg);
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                CharSequence l = pm.getApplicationLabel(ai);
                label = l != null ? l.toString() : pkg;
                icon = GuardWidgetProvider.drawableToBitmap(pm.getApplicationIcon(ai));
                launchable = pm.getLaunchIntentForPackage(pkg) != null;
            } catch (PackageManager.NameNotFoundException e) {
                label = null;
            }
        }

        if (pkg == null) {
            setOwnIcon(context, views);
            views.setViewVisibility(R.id.widget_single_badge, View.GONE);
            views.setTextViewText(R.id.widget_single_label,
                    context.getString(R.string.widget_single_choose_app));
            views.setOnClickPendingIntent(R.id.widget_single_root,
                    GuardWidgetProvider.activityPendingIntent(context, 20000 + appWidgetId, configIntent(context, appWidgetId)));
            return views;
        }

        // Both cases count as missing: an app with no launcher entry and an uncategorized app
        // (category 0). The card shows "!" and the best available name, and a tap reopens the
        // config screen so the user can pick again.
        if (!launchable || category == AppSettings.CAT_NONE) {
            setOwnIcon(context, views);
            views.setViewVisibility(R.id.widget_single_badge, View.VISIBLE);
            views.setInt(R.id.widget_single_badge, "setBackgroundResource", R.drawable.widget_badge_missing);
            views.setTextViewText(R.id.widget_single_badge, "!");
            views.setTextViewText(R.id.widget_single_label, (label != null ? label : savedLabel != null ? savedLabel : pkg) + "\n" + context.getString(R.string.widget_single_missing));
            views.setOnClickPendingIntent(R.id.widget_single_root,
                    GuardWidgetProvider.activityPendingIntent(context, 20000 + appWidgetId, configIntent(context, appWidgetId)));
            return views;
        }

        if (icon != null) views.setImageViewBitmap(R.id.widget_single_icon, icon);
        views.setTextViewText(R.id.widget_single_label, label);
        views.setViewVisibility(R.id.widget_single_badge, View.VISIBLE);
        // Without Pro the app still shows and the tap still launches, but the badge shows a lock
        // on the missing background. With Pro, category 2 gets the game badge and any other
        // non-zero category gets the video badge.
        if (!Entitlements.isProUnlocked(context)) {
            views.setInt(R.id.widget_single_badge, "setBackgroundResource", R.drawable.widget_badge_missing);
            views.setTextViewText(R.id.widget_single_badge, "🔒");
        } else {
            views.setInt(R.id.widget_single_badge, "setBackgroundResource",
                    category == AppSettings.CAT_GAME ? R.drawable.widget_badge_game : R.drawable.widget_badge_video);
            views.setTextViewText(R.id.widget_single_badge, "★");
        }

        Intent launch = new Intent(context, WidgetLaunchActivity.class);
        launch.putExtra(WidgetLaunchActivity.EXTRA_PACKAGE, pkg);
        // The per-widget, per-package data URI makes each launch Intent differ under
        // Intent.filterEquals. Extras alone would not do that.
        launch.setData(Uri.parse("cydalix://widget-single/" + appWidgetId + "/" + pkg));
        views.setOnClickPendingIntent(R.id.widget_single_root,
                GuardWidgetProvider.activityPendingIntent(context, 10000 + appWidgetId, launch));
        return views;
    }

    private static Intent configIntent(Context context, int appWidgetId) {
        Intent i = new Intent(context, SingleWidgetConfigActivity.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.setData(Uri.parse("cydalix://widget-single-config/" + appWidgetId));
        return i;
    }

    /**
     * Falls back to this app's own icon. If the lookup fails, the layout's default image stays.
     */
    private static void setOwnIcon(Context context, RemoteViews views) {
        try {
            Bitmap b = GuardWidgetProvider.drawableToBitmap(
                    context.getPackageManager().getApplicationIcon(context.getPackageName()));
            if (b != null) views.setImageViewBitmap(R.id.widget_single_icon, b);
        } catch (PackageManager.NameNotFoundException ignored) { }
    }
}
