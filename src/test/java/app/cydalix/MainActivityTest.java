/*
 * Robolectric tests of the main screen. Each test starts MainActivity, works its list, buttons,
 * slider and dialogs, and checks the texts shown, the values stored by AppSettings and
 * Entitlements, toasts, and the activities and services it starts. Pro-only features are tried
 * twice: during the trial, and after trialStartedHoursAgo(73) has moved the trial past its end,
 * when they are refused with a toast or a dialog.
 */
package app.cydalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A short idle lets work posted during setup run before the checks.
        idle(Duration.ofMillis(10));
        return activity;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void appListHasSectionsAndSearchFilters() {
        install("com.google.android.youtube", "YouTube");
        install("com.example.paint", "Paint");
        install("com.example.puzzle", "Puzzle");
        ListView list = start().findViewById(R.id.app_list);

        // Video apps sit under their own header first, then the rest under a second header. The
        // app itself is not listed.
        assertEquals(0, rowOf(list, "Video apps"));
        assertEquals(1, rowOf(list, "YouTube"));
        assertEquals(2, rowOf(list, "Other apps"));
        assertEquals(3, rowOf(list, "Paint"));
        assertEquals(4, rowOf(list, "Puzzle"));
        assertEquals(-1, rowOf(list, "Cydalix"));

        ((EditText) ((View) list.getParent()).findViewById(R.id.edit_search)).setText("puz");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, rowOf(list, "Other apps"));
        assertEquals(1, rowOf(list, "Puzzle"));
        assertFalse(list.getAdapter().isEnabled(0));
    }

    @Test
    public void hintToggleCollapsesAndIsRemembered() {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_hint_toggle).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_hint).getVisibility());
        assertEquals("Show hint", text(activity, R.id.btn_hint_toggle));

        // A new activity reads the stored choice, so the hints start collapsed and one press
        // expands them.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.txt_hint_emergency).getVisibility());
        again.findViewById(R.id.btn_hint_toggle).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.txt_hint).getVisibility());
    }

    @Test
    public void timerCyclesWithProAndIsRefusedWithout() {
        MainActivity activity = start();
        // The default is 30 minutes, and one press adds 5 to give 35.
        assertEquals("Timer: 30 min", text(activity, R.id.txt_timer));
        activity.findViewById(R.id.btn_timer).performClick();
        assertEquals("Timer: 35 min", text(activity, R.id.txt_timer));
        assertEquals(35, AppSettings.timerMinutes(activity));

        // With the trial over, a press keeps 35 and the label gains a Pro suffix, alongside the
        // toast and dialog.
        trialStartedHoursAgo(73);
        MainActivity expired = start();
        expired.findViewById(R.id.btn_timer).performClick();
        assertEquals(35, AppSettings.timerMinutes(expired));
        assertEquals("Timer: 35 min \uD83D\uDD12Pro", text(expired, R.id.txt_timer));
        assertEquals("This is a Pro feature", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cornerSliderStoresTheSize() {
        MainActivity activity = start();
        SeekBar seek = activity.findViewById(R.id.seek_corner_size);
        assertEquals(52, seek.getProgress());
        seek.setProgress(40);
        // The change listener is called directly as if from the user, which is what stores the
        // value.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40, true);
        assertEquals(40, AppSettings.cornerPointDp(activity));
        assertEquals("Corner size: 40 dp", text(activity, R.id.txt_corner_size));
    }

    @Test
    public void paywallShowsPriceButBuyingStaysUnpaidAndRestoreFindsNothing() {
        MainActivity activity = start();
        // A fresh start shows three trial days left.
        assertEquals("Pro trial: 3 days left", text(activity, R.id.txt_pro_status));
        String buyLabel = text(activity, R.id.btn_pro);
        assertTrue(buyLabel, buyLabel.startsWith("Buy Pro (") && buyLabel.contains("480"));

        activity.findViewById(R.id.btn_pro).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(buyLabel, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Confirming the purchase ends with a failure toast and no purchase recorded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));
        assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
        assertFalse(Entitlements.isPurchased(activity));

        activity.findViewById(R.id.btn_pro).performClick();
        // The neutral button runs a restore, which finds nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(Duration.ofMillis(10));
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast());
        assertFalse(Entitlements.isPurchased(activity));

        trialStartedHoursAgo(73);
        assertEquals("Pro trial ended", text(start(), R.id.txt_pro_status));
    }

    @Test
    public void tappingAnAppChecksPermissionsThenGuardsAndLaunchesIt() {
        install("com.example.paint", "Paint");
        usageAccess(false);
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.app_list);
        int paint = rowOf(list, "Paint");

        // The draw-over-apps check comes first. With it missing, the tap shows a toast and opens
        // the overlay settings.
        list.performItemClick(null, paint, 0);
        assertEquals("Allow drawing over other apps first", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        grantOverlay();
        list.performItemClick(null, paint, 0);
        // Next comes usage access. Each missing permission stops the tap before any service
        // starts.
        assertEquals("Allow usage access first", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        usageAccess(true);
        // With both allowed, the tap sends ARM for the app and launches it.
        list.performItemClick(null, paint, 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("app.cydalix.ARM", service.getAction());
        assertEquals("com.example.paint", service.getStringExtra("app.cydalix.TARGET_PACKAGE"));
        assertEquals("com.example.paint", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // While a session is armed, a tap opens the status screen instead and starts no service.
        LockState.set(LockState.ARMED);
        list.performItemClick(null, paint, 0);
        assertEquals(StatusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void categoryRegistrationPinsTheAppAndIsRefusedWithoutPro() {
        install("com.example.paint", "Paint");
        install("com.example.puzzle", "Puzzle");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.app_list);
        View row = list.getAdapter().getView(rowOf(list, "Puzzle"), null, list);
        row.findViewById(R.id.btn_cat_game).performClick();
        assertEquals(AppSettings.CAT_GAME, AppSettings.categoryOf(activity, "com.example.puzzle"));
        // Registering pins the app under a registered-games header at the top, and its button
        // shows a tick. Pressing it again clears the category.
        assertEquals(0, rowOf(list, "Registered games"));
        assertEquals(1, rowOf(list, "Puzzle"));
        Button game = list.getAdapter().getView(1, null, list).findViewById(R.id.btn_cat_game);
        assertEquals("Game ✓", game.getText().toString());
        game.performClick();
        assertEquals(AppSettings.CAT_NONE, AppSettings.categoryOf(activity, "com.example.puzzle"));

        // Without Pro, the video registration is refused with a toast and no registered section
        // appears.
        trialStartedHoursAgo(73);
        MainActivity expired = start();
        ListView lockedList = expired.findViewById(R.id.app_list);
        lockedList.getAdapter().getView(rowOf(lockedList, "Paint"), null, lockedList)
                .findViewById(R.id.btn_cat_video).performClick();
        assertEquals(AppSettings.CAT_NONE, AppSettings.categoryOf(expired, "com.example.paint"));
        assertEquals("This is a Pro feature", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, rowOf(lockedList, "Registered video apps"));
    }

    @Test
    public void autoArmToggleStartsAndStopsTheWatcherAndNeedsProToTurnOn() {
        grantOverlay();
        usageAccess(true);
        AppSettings.setCategory(app, "com.example.paint", AppSettings.CAT_VIDEO);
        MainActivity activity = start();
        // Turning auto-arm on starts the watcher, and turning it off stops it.
        activity.findViewById(R.id.btn_autoarm).performClick();
        assertTrue(AppSettings.autoArmEnabled(activity));
        assertEquals("Auto-arm: on", text(activity, R.id.txt_autoarm));
        assertEquals(AutoArmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.btn_autoarm).performClick();
        assertFalse(AppSettings.autoArmEnabled(activity));
        assertEquals(AutoArmService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        trialStartedHoursAgo(73);
        MainActivity expired = start();
        // After the trial, auto-arm cannot be turned on; the label gains a Pro suffix and a dialog
        // opens.
        expired.findViewById(R.id.btn_autoarm).performClick();
        assertFalse(AppSettings.autoArmEnabled(expired));
        assertEquals("Auto-arm: off \uD83D\uDD12Pro", text(expired, R.id.txt_autoarm));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
