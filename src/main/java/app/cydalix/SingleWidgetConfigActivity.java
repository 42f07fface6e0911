/*
 * Lets the user pick which app a newly placed single-app widget launches, and optionally assign
 * that app a video or game category on the same screen. onCreate checks the widget id and the Pro
 * state, then builds the list of launcher apps into rows. A search box narrows rows into
 * visibleRows, and the adapter draws from visibleRows. Picking goes through choose, which saves
 * the category and target, redraws the widgets and returns RESULT_OK. Leaving any other way keeps
 * the RESULT_CANCELED that was set up front.
 */
package app.cydalix;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingleWidgetConfigActivity extends Activity {

    /**
     * One launcher app in the picker. Category 0 means uncategorized, 1 video and 2 game, matching
     * the values stored in AppSettings.
     */
    private static final class Row {
        String pkg;
        String label;
        Drawable icon;
        int category = AppSettings.CAT_NONE;
    }

    /**
     * rows holds every app in display order, and visibleRows is the filtered subset the adapter
     * and click handler index into.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private final List<Row> visibleRows = new ArrayList<Row>();
    private AppAdapter adapter;
    private String searchQuery = "";
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to canceled before anything else, so backing out, a missing id or the
        // Pro screen all tell the widget host that setup failed.
        setResult(Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent != null) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        Entitlements.ensureTrialStarted(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.widget_single_config_title);
        title.setTextSize(20);
        root.addView(title);

        // Without Pro, only a notice and a buy button are shown and no list is built. The button
        // opens MainActivity with the Pro flag and closes this screen, leaving the result
        // canceled.
        if (!Entitlements.isProUnlocked(this)) {
            TextView locked = new TextView(this);
            locked.setText(R.string.widget_pro_locked);
            locked.setTextSize(15);
            locked.setPadding(0, dp(12), 0, dp(12));
            root.addView(locked);
            Button buy = new Button(this);
            buy.setText(R.string.pro_buy_button);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(SingleWidgetConfigActivity.this, MainActivity.class);
                    i.putExtra(MainActivity.EXTRA_SHOW_PRO, true);
                    startActivity(i);
                    finish();
                }
            });
            root.addView(buy);
            setContentView(root);
            StatusActivity.applySystemBarInsets(root);
            return;
        }

        TextView hint = new TextView(this);
        hint.setText(R.string.widget_single_config_hint);
        hint.setTextSize(14);
        hint.setPadding(0, dp(8), 0, dp(8));
        root.addView(hint);

        final EditText search = new EditText(this);
        search.setHint(R.string.search_hint);
        search.setSingleLine(true);
        root.addView(search);

        buildRows();
        ListView list = new ListView(this);
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes visibleRows, not rows, because the adapter shows the
                // filtered list.
                Row row = visibleRows.get(position);
                // Tapping an uncategorized app does nothing but show a toast. The user must press
                // the video or game button in that row, which passes the category explicitly.
                if (row.category == AppSettings.CAT_NONE) {
                    Toast.makeText(SingleWidgetConfigActivity.this, R.string.widget_single_choose_category, Toast.LENGTH_SHORT).show();
                    return;
                }
                choose(row, row.category);
            }
        });
        // A height of 0 with weight 1 lets the list take all the vertical space left under the
        // title, hint and search box.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s == null ? "" : s.toString();
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        setContentView(root);
        StatusActivity.applySystemBarInsets(root);
    }

    /**
     * Converts dp to pixels with rounding. At density 2.625, dp(16) gives 42.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Apps with several launcher activities appear once, keeping the first ResolveInfo found; this
     * app itself is excluded. Rows are grouped videos, then games, then others (any category other
     * than 1 or 2), and each group is sorted by label ignoring case.
     */
    private void buildRows() {
        rows.clear();
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        Map<String, ResolveInfo> uniq = new LinkedHashMap<String, ResolveInfo>();
        for (ResolveInfo info : apps) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            if (!uniq.containsKey(pkg)) uniq.put(pkg, info);
        }
        List<Row> videos = new ArrayList<Row>();
        List<Row> games = new ArrayList<Row>();
        List<Row> others = new ArrayList<Row>();
        for (Map.Entry<String, ResolveInfo> e : uniq.entrySet()) {
            Row r = new Row();
            r.pkg = e.getKey();
            r.category = AppSettings.categoryOf(this, r.pkg);
            CharSequence lb = e.getValue().loadLabel(pm);
            r.label = lb != null ? lb.toString() : r.pkg;
            r.icon = e.getValue().loadIcon(pm);
            if (r.category == AppSettings.CAT_VIDEO) videos.add(r);
            else if (r.category == AppSettings.CAT_GAME) games.add(r);
            else others.add(r);
        }
        Comparator<Row> byLabel = new Comparator<Row>() {
            @Override public int compare(Row a, Row b) {
                return String.CASE_INSENSITIVE_ORDER.compare(a.label, b.label);
            }
        };
        Collections.sort(videos, byLabel);
        Collections.sort(games, byLabel);
        Collections.sort(others, byLabel);
        rows.addAll(videos);
        rows.addAll(games);
        rows.addAll(others);
        // Here adapter is still null on the first call from onCreate, so only visibleRows is
        // filled and no redraw is requested.
        applyFilter();
    }

    /**
     * The match is a case-insensitive substring test on the trimmed query. For example, " yo "
     * becomes "yo" and matches "YouTube". An empty or blank query shows every row.
     */
    private void applyFilter() {
        visibleRows.clear();
        String q = searchQuery.trim().toLowerCase();
        for (Row row : rows) {
            if (!q.isEmpty() && row.label.toLowerCase().indexOf(q) < 0) continue;
            visibleRows.add(row);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The category is written only when it changes. The target is saved before updateOne, because
     * buildViews reads it back from AppSettings. The guard widgets are refreshed too, and auto-arm
     * is started if enabled, since a newly categorized app can affect them.
     */
    private void choose(Row row, int category) {
        if (AppSettings.categoryOf(this, row.pkg) != category) {
            AppSettings.setCategory(this, row.pkg, category);
        }
        AppSettings.setSingleWidgetTarget(this, appWidgetId, row.pkg, row.label);
        SingleAppWidgetProvider.updateOne(this, AppWidgetManager.getInstance(this), appWidgetId);
        GuardWidgetProvider.requestUpdate(this);
        AutoArmService.startIfEnabled(this);
        Intent result = new Intent();
        // The widget id is echoed back in the OK result, as the widget host expects on successful
        // configuration.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private class AppAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleRows.size(); }
        @Override public Object getItem(int position) { return visibleRows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Recycled views are rebound fully, and the button listeners are replaced each time.
         * Without that, a reused row's buttons would still call choose for the app it showed
         * before.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final Row row = visibleRows.get(position);
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(SingleWidgetConfigActivity.this)
                        .inflate(R.layout.item_app, parent, false);
            }
            ImageView icon = v.findViewById(R.id.item_icon);
            TextView label = v.findViewById(R.id.item_label);
            Button btnVideo = v.findViewById(R.id.btn_cat_video);
            Button btnGame = v.findViewById(R.id.btn_cat_game);
            icon.setImageDrawable(row.icon);
            label.setText(row.label);
            // Each button shows its "on" text when the row already has that category.
            btnVideo.setText(row.category == AppSettings.CAT_VIDEO
                    ? R.string.register_video_on : R.string.register_video);
            btnGame.setText(row.category == AppSettings.CAT_GAME
                    ? R.string.register_game_on : R.string.register_game);
            btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { choose(row, AppSettings.CAT_VIDEO); }
            });
            btnGame.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { choose(row, AppSettings.CAT_GAME); }
            });
            return v;
        }
    }
}
