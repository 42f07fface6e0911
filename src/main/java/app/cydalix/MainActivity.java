package app.cydalix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {

    private final List<Row> rows = new ArrayList<>();
    private final List<Row> visibleRows = new ArrayList<>();
    private AppAdapter adapter;
    private String searchQuery = "";
    private TextView txtTimer;
    private TextView txtAutoArm;
    private TextView txtCornerSize;
    private TextView txtProStatus;
    private Button btnPro;
    private AlertDialog proDialog;
    private BillingManager billing;
    private Boolean listBuiltUnlocked = null;

    /** Boolean intent extra asking MainActivity to surface the "Upgrade to Pro"
     * dialog. The extra is consumed once when the intent is handled. */
    public static final String EXTRA_SHOW_PRO = "app.cydalix.SHOW_PRO";

    // Statically-known video-streaming packages we surface in the "動画" section so
    // they don't get buried in the flat alphabetical list. Users can override per-
    // package via the video / game buttons in the row.
    private static final String[][] VIDEO_APPS = {
        {"com.google.android.youtube",        "YouTube"},
        {"com.google.android.apps.youtube.kids", "YouTube Kids"},
        {"com.netflix.mediaclient",           "Netflix"},
        {"jp.unext.mediaplayer",              "U-NEXT"},
        {"com.amazon.avod.thirdpartyclient",  "Prime Video"},
        {"com.disney.disneyplus",             "Disney+"},
        {"com.hulu.plus",                     "Hulu"},
        {"jp.hulu.android",                   "Hulu"},
        {"jp.co.tver",                        "TVer"},
        {"tv.abema",                          "ABEMA"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusActivity.applySystemBarInsets(findViewById(R.id.root_main));

        // Initialize the trial on first launch — independent of billing.
        Entitlements.ensureTrialStarted(this);

        requestRuntimePermissions();
        buildAppList();

        ListView list = findViewById(R.id.app_list);
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> {
            Row r = visibleRows.get(pos);
            if (r.section) return;          // section header — not tappable
            onAppChosen(r.pkg);
        });

        // How-to-use hint panel (collapsible).
        TextView hint = findViewById(R.id.txt_hint);
        TextView hintEmergency = findViewById(R.id.txt_hint_emergency);
        Button hintToggle = findViewById(R.id.btn_hint_toggle);
        applyHintState(hint, hintEmergency, hintToggle, AppSettings.hintExpanded(this));
        hintToggle.setOnClickListener(v -> {
            boolean newState = hint.getVisibility() != View.VISIBLE;
            AppSettings.setHintExpanded(this, newState);
            applyHintState(hint, hintEmergency, hintToggle, newState);
        });

        EditText search = findViewById(R.id.edit_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                searchQuery = s == null ? "" : s.toString();
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        Button status = findViewById(R.id.btn_status);
        status.setOnClickListener(v ->
                startActivity(new Intent(this, StatusActivity.class)));

        // Session-timer preset (0 = unlimited). Tapping cycles through the options
        // and persists immediately. The label shows the currently-selected value.
        // Pro-gated: free users who tap see the Pro dialog, but the value cannot
        // be changed.
        txtTimer = findViewById(R.id.txt_timer);
        refreshTimerLabel();
        findViewById(R.id.btn_timer).setOnClickListener(v -> {
            if (!requirePro()) return;
            int cur = AppSettings.timerMinutes(this);
            int next = AppSettings.nextTimerMinutes(cur);
            AppSettings.setTimerMinutes(this, next);
            refreshTimerLabel();
        });

        // Auto-arm toggle. Pro-gated for turning ON; turning OFF is always allowed.
        txtAutoArm = findViewById(R.id.txt_autoarm);
        refreshAutoArmLabel();
        findViewById(R.id.btn_autoarm).setOnClickListener(v -> {
            boolean nowOn = AppSettings.autoArmEnabled(this);
            boolean wantOn = !nowOn;
            if (wantOn && !requirePro()) return;
            AppSettings.setAutoArmEnabled(this, wantOn);
            refreshAutoArmLabel();
            if (wantOn) {
                // Nudge the user to the overlay / Usage Access settings if either
                // permission is still missing.
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.need_overlay, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } else if (!GuardService.hasUsageAccess(this)) {
                    Toast.makeText(this, R.string.need_usage, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
                AutoArmService.startIfEnabled(this);
            } else {
                AutoArmService.stop(this);
            }
        });

        // Corner-point size slider, 28–64 dp.
        txtCornerSize = findViewById(R.id.txt_corner_size);
        SeekBar cornerSeek = findViewById(R.id.seek_corner_size);
        cornerSeek.setMin(AppSettings.CORNER_POINT_MIN_DP);
        cornerSeek.setMax(AppSettings.CORNER_POINT_MAX_DP);
        cornerSeek.setProgress(AppSettings.cornerPointDp(this));
        refreshCornerSizeLabel();
        cornerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
                if (!user) return;
                AppSettings.setCornerPointDp(MainActivity.this, v);
                refreshCornerSizeLabel();
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b)  {}
        });

        // Pro / trial / upgrade row. Tapping btn_pro opens the paywall;
        // long-press txt_pro_status opens a test menu.
        txtProStatus = findViewById(R.id.txt_pro_status);
        btnPro = findViewById(R.id.btn_pro);
        btnPro.setOnClickListener(v -> showProDialog());
        txtProStatus.setOnLongClickListener(v -> {
            showDebugMenu();
            return true;
        });

        billing = new BillingManager(this, new BillingManager.Listener() {
            @Override public void onBillingStateChanged() { refreshProUi(); }
            @Override public void onPurchaseCompleted() {
                Toast.makeText(MainActivity.this, R.string.pro_purchase_success, Toast.LENGTH_LONG).show();
                refreshProUi();
            }
            @Override public void onPurchasePending() {
                Toast.makeText(MainActivity.this, R.string.pro_purchase_pending, Toast.LENGTH_LONG).show();
            }
            @Override public void onPurchaseFailed(int code) {
                // Don't bother the user with the "cancelled" case — it's intentional.
                if (code == BillingClient.BillingResponseCode.USER_CANCELED) return;
                Toast.makeText(MainActivity.this, R.string.pro_purchase_failed, Toast.LENGTH_LONG).show();
            }
            @Override public void onRestoreFinished(boolean wasPurchased) {
                Toast.makeText(MainActivity.this,
                        wasPurchased ? R.string.pro_restore_done : R.string.pro_restore_none,
                        Toast.LENGTH_LONG).show();
                refreshProUi();
            }
        });
        refreshProUi();
        billing.connect();
        // If a caller asked us to surface the Pro dialog, show it now.
        maybeShowProFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        maybeShowProFromIntent(intent);
    }

    private void maybeShowProFromIntent(Intent intent) {
        if (intent == null) return;
        if (!intent.getBooleanExtra(EXTRA_SHOW_PRO, false)) return;
        intent.removeExtra(EXTRA_SHOW_PRO);
        if (Entitlements.isProUnlocked(this)) return;     // already Pro — silently no-op
        showProDialog();
    }

    @Override
    protected void onDestroy() {
        if (billing != null) { billing.disconnect(); }
        super.onDestroy();
    }

    /** Update the Pro-status line + button label and (if open) the dialog buttons. */
    private void refreshProUi() {
        boolean pro = Entitlements.isProUnlocked(this);
        if (txtProStatus != null) {
            if (Entitlements.isPurchased(this) || Entitlements.debugForcePro(this)) {
                txtProStatus.setText(R.string.pro_status_active);
            } else if (Entitlements.isTrialActive(this)) {
                long msLeft = Entitlements.trialRemainingMs(this);
                long hoursLeft = (msLeft + MS_PER_HOUR - 1) / MS_PER_HOUR;   // round-up
                if (hoursLeft >= 24) {
                    int days = (int) ((hoursLeft + 23) / 24);
                    txtProStatus.setText(getString(R.string.pro_status_trial_days, days));
                } else {
                    txtProStatus.setText(getString(R.string.pro_status_trial_hours,
                                                   (int) Math.max(1, hoursLeft)));
                }
            } else {
                txtProStatus.setText(R.string.pro_status_expired);
            }
        }
        if (btnPro != null) {
            // Once purchased (or forced Pro), the button is irrelevant — hide it.
            boolean showUpgrade = !Entitlements.isPurchased(this) && !Entitlements.debugForcePro(this);
            btnPro.setVisibility(showUpgrade ? View.VISIBLE : View.GONE);
            String price = billing != null ? billing.formattedPrice() : null;
            btnPro.setText(price != null
                    ? getString(R.string.pro_buy_button_price, price)
                    : getString(R.string.pro_buy_button));
        }
        if (proDialog != null && proDialog.isShowing()) {
            Button buy = proDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            String price = billing != null ? billing.formattedPrice() : null;
            buy.setText(price != null
                    ? getString(R.string.pro_buy_button_price, price)
                    : getString(R.string.pro_buy_button));
        }
        // A purchase or debug-flip changes which "locked" markers we render.
        // Re-render the dynamic labels.
        refreshTimerLabel();
        refreshAutoArmLabel();
        // Re-build the app list only when the Pro state flipped since the last build,
        // since pinned sections depend on it.
        if (listBuiltUnlocked != null && listBuiltUnlocked != pro) {
            buildAppList();
            if (adapter != null) adapter.notifyDataSetChanged();
            GuardWidgetProvider.requestUpdate(this);
            SingleAppWidgetProvider.requestUpdate(this);
        }
    }

    private static final long MS_PER_HOUR = 3600_000L;

    private void showProDialog() {
        String price = billing != null ? billing.formattedPrice() : null;
        proDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pro_dialog_title)
                .setMessage(R.string.pro_dialog_message)
                .setPositiveButton(price != null
                                        ? getString(R.string.pro_buy_button_price, price)
                                        : getString(R.string.pro_buy_button),
                        (d, w) -> {
                            if (billing == null || !billing.launchPurchase(this)) {
                                Toast.makeText(this, R.string.pro_purchase_unavailable,
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                .setNeutralButton(R.string.pro_restore_button,
                        (d, w) -> { if (billing != null) billing.restorePurchases(); })
                .setNegativeButton(R.string.pro_close_button, null)
                .show();
    }

    /**
     * Gate a Pro-only feature. If the user is on Pro/trial, returns true so the caller
     * can proceed; otherwise shows the Pro dialog and returns false (caller bails out).
     * Used for tap handlers, where we want immediate visual feedback on locked usage.
     */
    private boolean requirePro() {
        if (Entitlements.isProUnlocked(this)) return true;
        Toast.makeText(this, R.string.pro_feature_locked, Toast.LENGTH_LONG).show();
        showProDialog();
        return false;
    }

    /** Test menu opened by long-pressing the Pro status line: expire trial,
     *  reset trial, toggle forced Pro, clear purchase. */
    private void showDebugMenu() {
        CharSequence[] items = new CharSequence[] {
            getString(R.string.debug_expire_trial),
            getString(R.string.debug_reset_trial),
            getString(R.string.debug_toggle_pro),
            getString(R.string.debug_clear_purchase),
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.debug_menu_title)
                .setItems(items, (d, w) -> {
                    switch (w) {
                        case 0: Entitlements.setDebugForcePro(this, false);
                                Entitlements.setDebugForceExpired(this, true); break;
                        case 1: Entitlements.setDebugForcePro(this, false);
                                Entitlements.debugResetTrial(this); break;
                        case 2: Entitlements.setDebugForcePro(this, !Entitlements.debugForcePro(this)); break;
                        default: Entitlements.setDebugForcePro(this, false);
                                Entitlements.setPurchased(this, false); break;
                    }
                    Toast.makeText(this, R.string.debug_applied, Toast.LENGTH_SHORT).show();
                    refreshProUi();
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAutoArmLabel();
        refreshProUi();
        if (billing != null) { billing.connect(); }
        AutoArmService.startIfEnabled(this);
    }

    /**
     * Toggle the in-card hint panel's visibility + update the toggle button copy.
     * Called once on onCreate and again on every tap of btn_hint_toggle.
     */
    private void applyHintState(TextView hint, TextView hintEmergency, Button toggle, boolean expanded) {
        int v = expanded ? View.VISIBLE : View.GONE;
        hint.setVisibility(v);
        hintEmergency.setVisibility(v);
        toggle.setText(expanded ? R.string.hint_hide : R.string.hint_show);
    }

    /**
     * Rebuild {@link #visibleRows} from the master {@link #rows} list given the
     * current {@link #searchQuery}. Empty query → all rows visible. Section
     * headers stay visible only if at least one of their children matches.
     */
    private void applyFilter() {
        visibleRows.clear();
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase();
        if (q.isEmpty()) {
            visibleRows.addAll(rows);
        } else {
            // Single pass in original order: a section header is added just before
            // its first matching app row, which preserves the grouping.
            Row pendingSection = null;
            boolean pendingHasMatch = false;
            for (Row r : rows) {
                if (r.section) {
                    pendingSection = r;
                    pendingHasMatch = false;
                } else if (r.label != null && r.label.toLowerCase().contains(q)) {
                    if (pendingSection != null && !pendingHasMatch) {
                        visibleRows.add(pendingSection);
                        pendingHasMatch = true;
                    }
                    visibleRows.add(r);
                }
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Update the session-timer button's label so the user sees the current
     * setting at a glance. Free users see the value + a 🔒 marker so it's
     * clear the feature is Pro-only.
     */
    private void refreshTimerLabel() {
        if (txtTimer == null) return;
        int m = AppSettings.timerMinutes(this);
        String base = (m == AppSettings.TIMER_UNLIMITED)
                ? getString(R.string.timer_label_unlimited)
                : getString(R.string.timer_label, m);
        String text = Entitlements.isProUnlocked(this)
                ? base
                : base + " \uD83D\uDD12Pro";
        txtTimer.setText(text);
    }

    /** Reflect the current corner-point size in the caption. */
    private void refreshCornerSizeLabel() {
        if (txtCornerSize == null) return;
        int dp  = AppSettings.cornerPointDp(this);
        txtCornerSize.setText(getString(R.string.corner_size_label, dp));
    }

    /** Reflect the current auto-arm state on the toggle button's label. */
    private void refreshAutoArmLabel() {
        if (txtAutoArm == null) return;
        // Without Pro the label always reads "off", even if the stored setting
        // is on; the stored value itself is left untouched.
        boolean userOn = AppSettings.autoArmEnabled(this);
        boolean effectiveOn = userOn && Entitlements.isProUnlocked(this);
        String base = getString(effectiveOn
                ? R.string.autoarm_label_on
                : R.string.autoarm_label_off);
        String text = Entitlements.isProUnlocked(this)
                ? base
                : base + " \uD83D\uDD12Pro";
        txtAutoArm.setText(text);
    }

    private void requestRuntimePermissions() {
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    private void buildAppList() {
        // Snapshot the Pro entitlement used to build pinned-app sections. The flag
        // is also stashed in listBuiltUnlocked so refreshProUi can tell if a later
        // entitlement flip invalidates the rendered list.
        boolean isPro = Entitlements.isProUnlocked(this);
        listBuiltUnlocked = isPro;
        rows.clear();
        PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = pm.queryIntentActivities(i, 0);

        // De-duplicate by package while preserving the order of first seen,
        // skipping this app's own package.
        Map<String, ResolveInfo> seen = new LinkedHashMap<>();
        for (ResolveInfo ri : launchers) {
            String p = ri.activityInfo.packageName;
            if (p.equals(getPackageName()) || seen.containsKey(p)) continue;
            seen.put(p, ri);
        }

        // ----- Pinned sections -----
        // Apps the user explicitly tagged as video (1) / game (2) live at the TOP
        // under distinct headers. For free users nothing is pinned.
        List<Row> pinnedVideo = new ArrayList<>();
        List<Row> pinnedGame  = new ArrayList<>();
        Map<String, ResolveInfo> unpinned = new LinkedHashMap<>();
        for (Map.Entry<String, ResolveInfo> e : seen.entrySet()) {
            int cat = isPro ? AppSettings.categoryOf(this, e.getKey()) : AppSettings.CAT_NONE;
            if (cat == AppSettings.CAT_VIDEO) pinnedVideo.add(appRow(pm, e.getValue()));
            else if (cat == AppSettings.CAT_GAME) pinnedGame.add(appRow(pm, e.getValue()));
            else unpinned.put(e.getKey(), e.getValue());
        }
        // Sort pinned sections alphabetically by label for stable ordering.
        Comparator<Row> rowCmp = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.label, b.label);
        Collections.sort(pinnedVideo, rowCmp);
        Collections.sort(pinnedGame,  rowCmp);

        if (!pinnedVideo.isEmpty()) {
            rows.add(sectionRow(getString(R.string.section_pinned_video)));
            rows.addAll(pinnedVideo);
        }
        if (!pinnedGame.isEmpty()) {
            rows.add(sectionRow(getString(R.string.section_pinned_game)));
            rows.addAll(pinnedGame);
        }

        // ----- Hardcoded known video apps that aren't separately pinned -----
        // (If the user already pinned YouTube as 動画, we don't duplicate it here.)
        Set<String> videoSeen = new HashSet<>();
        List<Row> videoRows = new ArrayList<>();
        for (String[] known : VIDEO_APPS) {
            ResolveInfo ri = unpinned.get(known[0]);
            if (ri == null) continue;
            if (videoSeen.contains(known[0])) continue;
            videoSeen.add(known[0]);
            videoRows.add(appRow(pm, ri));
        }

        // ----- Remaining unpinned apps -----
        List<Row> otherRows = new ArrayList<>();
        for (Map.Entry<String, ResolveInfo> e : unpinned.entrySet()) {
            if (videoSeen.contains(e.getKey())) continue;
            otherRows.add(appRow(pm, e.getValue()));
        }
        Collections.sort(otherRows, rowCmp);

        if (!videoRows.isEmpty()) {
            rows.add(sectionRow(getString(R.string.section_video)));
            rows.addAll(videoRows);
        }
        rows.add(sectionRow(getString(R.string.section_others)));
        rows.addAll(otherRows);
        // Re-apply any active search filter so the freshly-built list respects
        // the user's current query.
        applyFilter();
    }

    private Row sectionRow(String title) {
        Row r = new Row();
        r.section = true;
        r.title = title;
        return r;
    }

    private Row appRow(PackageManager pm, ResolveInfo ri) {
        Row r = new Row();
        r.pkg = ri.activityInfo.packageName;
        // Zero the category for users without Pro so the row looks uncategorized,
        // even if a stored value exists from a previous Pro period.
        r.category = Entitlements.isProUnlocked(this)
                ? AppSettings.categoryOf(this, r.pkg) : AppSettings.CAT_NONE;
        CharSequence lab = ri.loadLabel(pm);
        r.label = lab != null ? lab.toString() : r.pkg;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(r.pkg, 0);
            r.icon = pm.getApplicationIcon(ai);
        } catch (PackageManager.NameNotFoundException e) {
            r.icon = ri.loadIcon(pm);
        }
        return r;
    }

    private void onAppChosen(String pkg) {
        if (LockState.isRunning()) {
            Toast.makeText(this, R.string.session_running, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, StatusActivity.class));
            return;
        }
        // Tap-routing: apps registered as game (2) start in alarm mode for Pro users;
        // everything else starts in lock mode.
        int cat = AppSettings.categoryOf(this, pkg);
        if (cat == AppSettings.CAT_GAME && Entitlements.isProUnlocked(this)) {
            startAlarmApp(pkg);
        } else {
            startLockApp(pkg);
        }
    }

    private void onCategoryButton(String pkg, int newCategory) {
        // Category registration is Pro-gated. The dialog explains the feature value;
        // it's not silently no-op'd (which would let free users believe the button
        // was broken).
        if (!requirePro()) return;
        // Toggle: tapping the same category again removes registration.
        int cur = AppSettings.categoryOf(this, pkg);
        int next = (cur == newCategory) ? AppSettings.CAT_NONE : newCategory;
        AppSettings.setCategory(this, pkg, next);
        // Re-build list so the pinned sections reflect the change, then refresh
        // ListView + widgets so they mirror the new state.
        buildAppList();
        if (adapter != null) adapter.notifyDataSetChanged();
        GuardWidgetProvider.requestUpdate(this);
        SingleAppWidgetProvider.requestUpdate(this);
        // Let auto-arm re-evaluate right away with the new registration.
        AutoArmService.startIfEnabled(this);
    }

    private void startLockApp(String pkg) {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.need_overlay, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        if (!GuardService.hasUsageAccess(this)) {
            Toast.makeText(this, R.string.need_usage, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        }
        Intent svc = new Intent(this, GuardService.class);
        svc.setAction("app.cydalix.ARM");
        svc.putExtra("app.cydalix.TARGET_PACKAGE", pkg);
        startForegroundService(svc);

        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    /**
     * Starts the guard service in alarm mode for the chosen app, then launches it.
     */
    private void startAlarmApp(String pkg) {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.need_overlay, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        if (!GuardService.hasUsageAccess(this)) {
            Toast.makeText(this, R.string.need_usage, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        }
        Intent svc = new Intent(this, GuardService.class);
        svc.setAction("app.cydalix.ALARM");
        svc.putExtra("app.cydalix.TARGET_PACKAGE", pkg);
        startForegroundService(svc);

        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    private static final class Row {
        String pkg;
        String label;
        Drawable icon;
        int category = AppSettings.CAT_NONE;
        boolean section;     // true → header row (icon/label/category unused)
        String title;        // header text when section == true
    }

    /** Two view types: 0 = section header, 1 = app row. Headers can't be tapped. */
    private class AppAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleRows.size(); }
        @Override public Object getItem(int p) { return visibleRows.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int p) { return visibleRows.get(p).section ? 0 : 1; }
        @Override public boolean isEnabled(int p) { return !visibleRows.get(p).section; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Row row = visibleRows.get(position);
            LayoutInflater inf = LayoutInflater.from(MainActivity.this);

            if (row.section) {
                TextView header = (view != null)
                        ? (TextView) view
                        : (TextView) inf.inflate(R.layout.item_section, parent, false);
                header.setText(row.title);
                return header;
            }

            if (view == null) {
                view = inf.inflate(R.layout.item_app, parent, false);
            }
            ImageView icon = view.findViewById(R.id.item_icon);
            TextView label = view.findViewById(R.id.item_label);
            Button catVideo = view.findViewById(R.id.btn_cat_video);
            Button catGame = view.findViewById(R.id.btn_cat_game);
            icon.setImageDrawable(row.icon);
            label.setText(row.label);
            catVideo.setText(row.category == AppSettings.CAT_VIDEO
                    ? R.string.register_video_on : R.string.register_video);
            catGame.setText(row.category == AppSettings.CAT_GAME
                    ? R.string.register_game_on : R.string.register_game);
            final String pkg = row.pkg;
            catVideo.setOnClickListener(c -> onCategoryButton(pkg, AppSettings.CAT_VIDEO));
            catGame.setOnClickListener(c -> onCategoryButton(pkg, AppSettings.CAT_GAME));
            return view;
        }
    }
}
