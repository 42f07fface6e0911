/*
 * Renders a home-screen widget as a grid of shortcut tiles for apps registered in categories 1 and
 * 2, or as a single message tile when no app qualifies or Pro is locked. Every update path ends in
 * buildViews: onUpdate, onAppWidgetOptionsChanged, and package-change broadcasts routed through
 * requestUpdate. buildViews reads the widget's size options to choose columns and rows, fills up
 * to 12 of 16 fixed slots and adds a "+N" count for the rest. collectEntries gathers launchable
 * packages with labels and rasterized icons. Each tile's PendingIntent passes its package to
 * WidgetLaunchActivity.
 */
package app.cydalix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Home screen widget with one-tap shortcuts for the registered apps, each with
 * its icon, label and category badge. When nothing is registered, or Pro is
 * locked, a single message tile opening the main activity is shown instead.
 *
 * Tap → {@link WidgetLaunchActivity} trampoline, which starts the app.
 */
public class GuardWidgetProvider extends AppWidgetProvider {

    /** Width of one slot in dp. */
    private static final int SLOT_DP = 34;
    /**
     * Widths in dp used for fitting: chrome is subtracted from the widget width before dividing by
     * SLOT_DP, and MORE_DP is reserved whenever a "+N" label must be shown.
     */
    private static final int CHROME_DP = 36;  // horizontal paddings
    private static final int MORE_DP = 20;    // "+N" label
    /**
     * Caps the tiles drawn at 12 even though the layout has 16 slots; two rows of 8 columns would
     * otherwise allow 16.
     */
    private static final int MAX_SLOTS = 12;
    private static final int COLS_MAX = 8;    // slots per row in the layout
    private static final int TWO_ROW_MIN_HEIGHT_DP = 102;
    /** Rendered icon resolution. */
    private static final int ICON_PX = 144;

    /**
     * The four id arrays below are parallel: index s in each names the container, icon, badge and
     * label of slot s. Slots 0–7 form the first row and 8–15 the second, matching COLS_MAX.
     */
    private static final int SLOT_COUNT = 16;
    private static final int[] SLOT_IDS = {
            R.id.widget_slot0, R.id.widget_slot1, R.id.widget_slot2, R.id.widget_slot3,
            R.id.widget_slot4, R.id.widget_slot5, R.id.widget_slot6, R.id.widget_slot7,
            R.id.widget_slot8, R.id.widget_slot9, R.id.widget_slot10, R.id.widget_slot11,
            R.id.widget_slot12, R.id.widget_slot13, R.id.widget_slot14, R.id.widget_slot15};
    private static final int[] ICON_IDS = {
            R.id.widget_icon0, R.id.widget_icon1, R.id.widget_icon2, R.id.widget_icon3,
            R.id.widget_icon4, R.id.widget_icon5, R.id.widget_icon6, R.id.widget_icon7,
            R.id.widget_icon8, R.id.widget_icon9, R.id.widget_icon10, R.id.widget_icon11,
            R.id.widget_icon12, R.id.widget_icon13, R.id.widget_icon14, R.id.widget_icon15};
    private static final int[] BADGE_IDS = {
            R.id.widget_badge0, R.id.widget_badge1, R.id.widget_badge2, R.id.widget_badge3,
            R.id.widget_badge4, R.id.widget_badge5, R.id.widget_badge6, R.id.widget_badge7,
            R.id.widget_badge8, R.id.widget_badge9, R.id.widget_badge10, R.id.widget_badge11,
            R.id.widget_badge12, R.id.widget_badge13, R.id.widget_badge14, R.id.widget_badge15};
    private static final int[] LABEL_IDS = {
            R.id.widget_label0, R.id.widget_label1, R.id.widget_label2, R.id.widget_label3,
            R.id.widget_label4, R.id.widget_label5, R.id.widget_label6, R.id.widget_label7,
            R.id.widget_label8, R.id.widget_label9, R.id.widget_label10, R.id.widget_label11,
            R.id.widget_label12, R.id.widget_label13, R.id.widget_label14, R.id.widget_label15};

    /** Push a refresh to every placed widget. */
    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        // Sending ACTION_APPWIDGET_UPDATE with the current ids to this provider leads to onUpdate
        // for them. Returning early when no widget is placed skips the broadcast.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, GuardWidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        Intent intent = new Intent(context, GuardWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is built from its own options bundle, so copies of different sizes get their
        // own column and row counts.
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context,
                    appWidgetManager.getAppWidgetOptions(id)));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        // Resize → relayout for the new size.
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, newOptions));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget actions first. The package actions only trigger a
        // fresh update broadcast, so the next onUpdate rechecks which registered apps are still
        // launchable.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            requestUpdate(context);
        }
    }

    /** Build the layout for the given size options. */
    private RemoteViews buildViews(Context context, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_guard);

        // Brand button and background open the main activity.
        Intent open = new Intent(context, MainActivity.class);
        // Request codes 100–103 stay apart from the slot codes 0–15, so these PendingIntents never
        // replace a tile's launch intent.
        views.setOnClickPendingIntent(R.id.widget_free_btn,
                activityPendingIntent(context, 100, open));
        views.setOnClickPendingIntent(R.id.widget_root,
                activityPendingIntent(context, 101, new Intent(context, MainActivity.class)));

        List<Entry> entries = collectEntries(context);

        // The lock message appears only when there is something to lock; with no entries, the
        // empty message is shown even without Pro. Both message paths hide the "+N" label and
        // return before any slot is touched.
        if (!Entitlements.isProUnlocked(context) && !entries.isEmpty()) {
            showMessage(views, context.getString(R.string.widget_pro_locked));
            Intent pro = new Intent(context, MainActivity.class);
            pro.putExtra(MainActivity.EXTRA_SHOW_PRO, true);
            views.setOnClickPendingIntent(R.id.widget_message,
                    activityPendingIntent(context, 102, pro));
            views.setViewVisibility(R.id.widget_more, View.GONE);
            return views;
        }
        if (entries.isEmpty()) {
            showMessage(views, context.getString(R.string.widget_empty));
            views.setOnClickPendingIntent(R.id.widget_message,
                    activityPendingIntent(context, 103, new Intent(context, MainActivity.class)));
            views.setViewVisibility(R.id.widget_more, View.GONE);
            return views;
        }

        views.setViewVisibility(R.id.widget_message, View.GONE);
        views.setViewVisibility(R.id.widget_rows, View.VISIBLE);

        // Example with the default 210dp width: (210 − 36) / 34 = 5 columns. A height of 102dp or
        // more gives 2 rows, so capacity is min(12, 10) = 10.
        int widthDp = widthFor(options);
        int columns = columnsFor(widthDp);
        int rowCount = rowsFor(options);        // 1 or 2
        int capacity = Math.min(MAX_SLOTS, columns * rowCount);
        int visible = Math.min(entries.size(), capacity);

        // When not all apps fit, reserve room for the "+N" label by dropping a column from each row.
        while (entries.size() > visible && columns > 1
                && columns * SLOT_DP + CHROME_DP + MORE_DP > widthDp) {
            // Continuing the example with 12 entries: 5 × 34 + 36 + 20 = 226 exceeds 210, so the
            // rows step down to 4 columns, where 4 × 34 + 56 = 192 fits. That shows 8 tiles in two
            // rows and "+4". The loop stops at one column.
            columns--;
            visible = Math.min(visible, columns * rowCount);
        }

        // Second row only when it has apps to show.
        views.setViewVisibility(R.id.widget_row2,
                rowCount > 1 && visible > columns ? View.VISIBLE : View.GONE);

        boolean[] filled = new boolean[SLOT_COUNT];
        for (int i = 0; i < visible; i++) {
            // Row 1 uses slots 0..columns-1, row 2 starts at slot COLS_MAX.
            int slot = i < columns ? i : (i - columns + COLS_MAX);
            // Example with 5 columns: entries 0–4 go to slots 0–4, and entry 5 goes to slot 8, the
            // first slot of row 2. filled records which slots to keep.
            filled[slot] = true;
            Entry e = entries.get(i);
            views.setViewVisibility(SLOT_IDS[slot], View.VISIBLE);
            // A null icon leaves the slot's image as it already is in the layout.
            if (e.icon != null) views.setImageViewBitmap(ICON_IDS[slot], e.icon);
            views.setTextViewText(LABEL_IDS[slot], e.label);
            // Category 2 gets the game badge background; every other category gets the video one.
            views.setInt(BADGE_IDS[slot], "setBackgroundResource",
                    e.category == AppSettings.CAT_GAME
                            ? R.drawable.widget_badge_game
                            : R.drawable.widget_badge_video);
            Intent launch = new Intent(context, WidgetLaunchActivity.class);
            launch.putExtra(WidgetLaunchActivity.EXTRA_PACKAGE, e.pkg);
            // Distinct data per app so PendingIntents never collapse together.
            launch.setData(Uri.parse("cydalix://widget/" + e.pkg));
            views.setOnClickPendingIntent(SLOT_IDS[slot],
                    activityPendingIntent(context, slot, launch));
        }
        // Hide unused slots.
        for (int s = 0; s < SLOT_COUNT; s++) {
            // Every slot not filled in this pass is set GONE, including row-1 slots beyond the
            // column count and row-2 slots beyond the shown count.
            if (!filled[s]) views.setViewVisibility(SLOT_IDS[s], View.GONE);
        }

        // The "+N" text receives the number of entries left out, e.g. 12 − 4 = 8.
        if (entries.size() > visible) {
            views.setViewVisibility(R.id.widget_more, View.VISIBLE);
            views.setTextViewText(R.id.widget_more,
                    context.getString(R.string.widget_more, entries.size() - visible));
        } else {
            views.setViewVisibility(R.id.widget_more, View.GONE);
        }
        return views;
    }

    /** Hide the app rows and show a single message instead. */
    private void showMessage(RemoteViews views, String text) {
        views.setViewVisibility(R.id.widget_rows, View.GONE);
        views.setViewVisibility(R.id.widget_message, View.VISIBLE);
        views.setTextViewText(R.id.widget_message, text);
    }

    private static int widthFor(Bundle options) {
        // Fall back to 210dp when the launcher reports no width.
        int dp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        return dp > 0 ? dp : 210;
    }

    private static int columnsFor(int widthDp) {
        // Clamped to 3–8 columns: a 100dp width gives (100 − 36) / 34 = 1, raised to 3; a 400dp
        // width gives 10, cut to 8.
        return Math.max(3, Math.min(COLS_MAX, (widthDp - CHROME_DP) / SLOT_DP));
    }

    private static int rowsFor(Bundle options) {
        if (options == null) return 1;
        // Prefer the max height; fall back to the min height when it is not reported.
        int h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (h <= 0) h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        // Example: a reported height of 110dp gives 2 rows, and 90dp gives 1. A missing height
        // reads as 0 and gives 1.
        return h >= TWO_ROW_MIN_HEIGHT_DP ? 2 : 1;
    }

    /**
     * Per-app tile data: category is the registry category (1 or 2) the package came from, and
     * icon may be null.
     */
    private static final class Entry {
        String pkg;
        String label;
        int category;
        Bitmap icon;
    }

    private List<Entry> collectEntries(Context context) {
        PackageManager pm = context.getPackageManager();
        List<Entry> all = new ArrayList<>();
        int[] categories = {AppSettings.CAT_VIDEO, AppSettings.CAT_GAME};
        for (int category : categories) {
            List<Entry> bucket = new ArrayList<>();
            // A package is kept only if it is not this app, has a launch intent and its info
            // resolves. One that disappears between these checks is skipped by the catch. A
            // package registered in both categories yields two entries.
            for (String pkg : AppSettings.registeredPackages(context, category)) {
                if (pkg.equals(context.getPackageName())) continue; // never surface ourselves
                if (pm.getLaunchIntentForPackage(pkg) == null) continue; // not launchable
                Entry e = new Entry();
                e.pkg = pkg;
                e.category = category;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    CharSequence label = pm.getApplicationLabel(ai);
                    e.label = label != null ? label.toString() : pkg;
                    e.icon = drawableToBitmap(pm.getApplicationIcon(ai));
                } catch (PackageManager.NameNotFoundException gone) {
                    continue;
                }
                bucket.add(e);
            }
            // Sorting is done per category, so tiles are ordered alphabetically, ignoring case,
            // within each category, and category 1 tiles always come before category 2 tiles.
            Collections.sort(bucket, new Comparator<Entry>() {
                @Override public int compare(Entry a, Entry b) {
                    return String.CASE_INSENSITIVE_ORDER.compare(a.label, b.label);
                }
            });
            all.addAll(bucket); // category 1 first, then category 2
        }
        return all;
    }

    /** Rasterize any drawable to a fixed-size bitmap. */
    static Bitmap drawableToBitmap(Drawable d) {
        if (d == null) return null;
        // The drawable is scaled to fill a square 144×144 ARGB bitmap whatever its intrinsic size
        // or aspect ratio.
        Bitmap bmp = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, ICON_PX, ICON_PX);
        d.draw(canvas);
        return bmp;
    }

    /** Immutable activity PendingIntent starting in a new task with CLEAR_TOP. */
    static PendingIntent activityPendingIntent(Context context, int requestCode, Intent intent) {
        // The flags are added to the caller's Intent object itself. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing matching PendingIntent, and FLAG_IMMUTABLE stops the receiver
        // from altering it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
