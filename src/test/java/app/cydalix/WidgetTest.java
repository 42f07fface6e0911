/*
 * Tests the widget paths end to end under Robolectric. The providers are created through
 * ShadowAppWidgetManager and their views are read back by id, SingleWidgetConfigActivity is built
 * from the intent that a widget tap starts, and WidgetLaunchActivity is run with tap intents to
 * see what it starts next. Each test first starts the trial so Pro is unlocked, then ages it with
 * trialStartedHoursAgo(73) to check the locked path.
 */
package app.cydalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends TestSupport {

    /**
     * createWidget runs the provider's update for a new widget id, and getViewFor returns the view
     * built from the RemoteViews it set.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs WidgetLaunchActivity with the intent a widget tap sends and returns what it started next. */
    private Intent launch(Intent tap) {
        // setup takes the activity through create, start and resume. The activity must already be
        // finishing by then, and getNextStartedActivity removes and returns the intent it started,
        // or null if it started none.
        Activity activity = Robolectric.buildActivity(WidgetLaunchActivity.class, tap).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void guardWidgetListsRegisteredAppsAndNeedsPro() {
        Entitlements.ensureTrialStarted(app);
        install("com.google.android.youtube", "YouTube");
        install("com.example.puzzle", "Puzzle");
        // Before any app is registered, only the message shows; installed apps with no category do
        // not count.
        int id = widgets().createWidget(GuardWidgetProvider.class, R.layout.widget_guard);
        assertEquals("No registered apps yet", text(widgets().getViewFor(id), R.id.widget_message));

        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_GAME);
        AppSettings.setCategory(app, "com.google.android.youtube", AppSettings.CAT_VIDEO);
        // A new widget is created so that its first update runs after both categories are set.
        View view = widgets().getViewFor(widgets().createWidget(GuardWidgetProvider.class, R.layout.widget_guard));
        assertEquals(View.GONE, view.findViewById(R.id.widget_message).getVisibility());
        // YouTube takes slot 0 although Puzzle was registered first. Only the two registered apps
        // fill slots, and slot 2 stays hidden.
        assertEquals("YouTube", text(view, R.id.widget_label0));
        assertEquals("Puzzle", text(view, R.id.widget_label1));
        assertEquals(View.GONE, view.findViewById(R.id.widget_slot2).getVisibility());

        // A slot's click starts an activity with the slot's package in EXTRA_PACKAGE; intents of
        // this shape are what the last test feeds to WidgetLaunchActivity.
        view.findViewById(R.id.widget_slot1).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.puzzle", tap.getStringExtra(WidgetLaunchActivity.EXTRA_PACKAGE));

        // 73 hours puts the trial start past the 72-hour limit, so a newly created widget shows
        // the Pro message in place of apps.
        trialStartedHoursAgo(73);
        id = widgets().createWidget(GuardWidgetProvider.class, R.layout.widget_guard);
        assertEquals("Widgets need Pro", text(widgets().getViewFor(id), R.id.widget_message));
    }

    @Test
    public void twoRowGuardWidgetFillsBothRowsBeforeCountingTheRest() {
        Entitlements.ensureTrialStarted(app);
        // Twelve video apps, labelled App A to App L, with packages com.example.appa to
        // com.example.appl.
        for (int i = 0; i < 12; i++) {
            String pkg = "com.example.app" + (char) ('a' + i);
            install(pkg, "App " + (char) ('A' + i));
            AppSettings.setCategory(app, pkg, AppSettings.CAT_VIDEO);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = widgets().createWidget(GuardWidgetProvider.class, R.layout.widget_guard);
        Bundle options = new Bundle();
        // With a minimum width of 210 and a maximum height of 110, the second row is shown. The
        // eighth app, App H, sits in slot 11 with slot 12 hidden, and the remaining 12 − 8 = 4
        // apps appear as the "+4" count.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 210);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        new GuardWidgetProvider().onAppWidgetOptionsChanged(app, manager, id, options);
        View view = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_row2).getVisibility());
        assertEquals("App H", text(view, R.id.widget_label11));
        assertEquals(View.GONE, view.findViewById(R.id.widget_slot12).getVisibility());
        assertEquals("+4", text(view, R.id.widget_more));
    }

    @Test
    public void singleWidgetIsConfiguredWithARegisteredApp() {
        Entitlements.ensureTrialStarted(app);
        install("com.example.paint", "Paint");
        install("com.example.puzzle", "Puzzle");
        int id = widgets().createWidget(SingleAppWidgetProvider.class, R.layout.widget_single);
        // Until an app is chosen, the single widget shows a prompt, and tapping its root starts
        // the configure activity. That intent is reused further down to open the activity a second
        // time.
        assertEquals("Choose an app", text(widgets().getViewFor(id), R.id.widget_single_label));
        widgets().getViewFor(id).findViewById(R.id.widget_single_root).performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();

        Activity config = Robolectric.buildActivity(SingleWidgetConfigActivity.class, configure).setup().get();
        // The content view's root holds the app list as its last child and, on the locked path,
        // the Pro message as its second child.
        ViewGroup root = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
        // Puzzle is installed but has no category, so picking it only raises a toast and leaves
        // the activity open.
        list.performItemClick(null, rowOf(list, "Puzzle"), 0);
        assertEquals("Register it as video or game", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());

        // Tapping the row's video button both registers Paint as video and finishes configuration:
        // RESULT_OK is set, the activity finishes, and the widget is redrawn with the app's label
        // and a badge.
        list.getAdapter().getView(rowOf(list, "Paint"), null, list).findViewById(R.id.btn_cat_video).performClick();
        assertEquals(AppSettings.CAT_VIDEO, AppSettings.categoryOf(app, "com.example.paint"));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        View widget = widgets().getViewFor(id);
        assertEquals("Paint", text(widget, R.id.widget_single_label));
        assertEquals("★", text(widget, R.id.widget_single_badge));

        trialStartedHoursAgo(73);
        // The same configure intent, opened after the trial has lapsed, shows the Pro message
        // instead of the list.
        Activity locked = Robolectric.buildActivity(SingleWidgetConfigActivity.class, configure).setup().get();
        ViewGroup lockedRoot = (ViewGroup) ((ViewGroup) locked.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Widgets need Pro", ((TextView) lockedRoot.getChildAt(1)).getText().toString());
    }

    @Test
    public void widgetTapChecksSessionProAndPermissionsBeforeGuarding() {
        Entitlements.ensureTrialStarted(app);
        install("com.example.puzzle", "Puzzle");
        AppSettings.setCategory(app, "com.example.puzzle", AppSettings.CAT_GAME);
        Intent tap = new Intent(app, WidgetLaunchActivity.class)
                .putExtra(WidgetLaunchActivity.EXTRA_PACKAGE, "com.example.puzzle");

        // A tap intent with no EXTRA_PACKAGE opens MainActivity. Once usage access is granted but
        // overlay permission is not, a tap opens the system overlay-permission screen.
        assertEquals(MainActivity.class.getName(),
                launch(new Intent(app, WidgetLaunchActivity.class)).getComponent().getClassName());
        usageAccess(true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, launch(tap).getAction());
        grantOverlay();
        // With both permissions granted, a package that is not installed only raises a toast, and
        // whatever that launch started is not inspected.
        launch(new Intent(tap).putExtra(WidgetLaunchActivity.EXTRA_PACKAGE, "com.example.gone"));
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());

        // With every check passed, the tap starts the target app itself and also starts the guard
        // service, with action app.cydalix.ALARM and the package in TARGET_PACKAGE.
        assertEquals("com.example.puzzle", launch(tap).getComponent().getPackageName());
        Intent guard = shadowOf(app).getNextStartedService();
        assertEquals("app.cydalix.ALARM", guard.getAction());
        assertEquals("com.example.puzzle", guard.getStringExtra("app.cydalix.TARGET_PACKAGE"));

        // While LockState is ALARM, a tap opens StatusActivity instead of the app. The state is
        // set back to IDLE so that the Pro check below is tested on its own.
        LockState.set(LockState.ALARM);
        assertEquals(StatusActivity.class.getName(), launch(tap).getComponent().getClassName());
        LockState.set(LockState.IDLE);

        trialStartedHoursAgo(73);
        // After the trial lapses, the tap raises a toast and sends MainActivity with
        // EXTRA_SHOW_PRO set; building MainActivity from that intent leaves a dialog showing.
        Intent main = launch(tap);
        assertEquals("This is a Pro feature", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getBooleanExtra(MainActivity.EXTRA_SHOW_PRO, false));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
