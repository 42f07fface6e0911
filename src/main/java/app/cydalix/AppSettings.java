/*
 * Reads and writes the app's user settings in one private SharedPreferences file named "settings",
 * so every key and default lives in one place. Getters validate or clamp on read, so an
 * out-of-range stored value still yields a usable one: the timer falls back to its default and the
 * corner marker size is forced into 28..64 dp. Registered apps are kept as two string sets, video
 * and game, which setCategory keeps disjoint and categoryOf checks with game first. Widget slots
 * store a package and a label under keys built from a prefix plus the slot number.
 */
package app.cydalix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** ユーザー設定の単一窓口 (SharedPreferences 直触りを集約)。 */
public final class AppSettings {

    private static final String PREFS = "settings";
    private static final String KEY_TIMER_MINUTES = "timer_minutes";
    private static final String KEY_CAT_VIDEO = "cat_video_pkgs";
    private static final String KEY_CAT_GAME = "cat_game_pkgs";
    private static final String KEY_HINT_EXPANDED = "hint_expanded";
    private static final String KEY_AUTO_ARM = "auto_arm";

    // 単発ウィジェットのスロット別の登録先パッケージ名とラベル。
    private static final String KEY_SINGLE_WIDGET_PKG_PREFIX = "single_widget_pkg_";
    /**
     * Keys are the prefix plus the slot number, so slot 3 uses "single_widget_pkg_3" and
     * "single_widget_label_3".
     */
    private static final String KEY_SINGLE_WIDGET_LABEL_PREFIX = "single_widget_label_";

    // 角コーナー座標ボタン (タッチでコーナーをマーク) のアイコンサイズ (dp)。
    private static final String KEY_CORNER_POINT_DP = "corner_point_dp";
    /**
     * Used when nothing is stored; both the getter and the setter clamp to the MIN/MAX bounds
     * below.
     */
    public static final int CORNER_POINT_DEFAULT_DP = 52;
    public static final int CORNER_POINT_MIN_DP = 28;
    public static final int CORNER_POINT_MAX_DP = 64;

    public static final int CAT_NONE = 0;
    public static final int CAT_VIDEO = 1;
    public static final int CAT_GAME = 2;

    public static final int TIMER_UNLIMITED = 0;
    public static final int DEFAULT_TIMER_MINUTES = 30;
    // 選べるロック時間 (分)。
    public static final int[] TIMER_STEPS = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
    // タップ巡回用。末尾に TIMER_UNLIMITED を含む。
    private static final int[] TIMER_CYCLE = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, TIMER_UNLIMITED};

    private AppSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored minutes only if they equal an entry of TIMER_CYCLE, 0 included; any other
     * stored number, such as 7, yields DEFAULT_TIMER_MINUTES.
     */
    public static int timerMinutes(Context context) {
        int m = prefs(context).getInt(KEY_TIMER_MINUTES, DEFAULT_TIMER_MINUTES);
        for (int step : TIMER_CYCLE) {
            if (step == m) {
                return m;
            }
        }
        return DEFAULT_TIMER_MINUTES;
    }

    /**
     * Stores the value unchecked; timerMinutes validates it when reading it back.
     */
    public static void setTimerMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_TIMER_MINUTES, minutes).apply();
    }

    /** ボタン押下時の巡回: 10 -> 15 -> ... -> 60 -> TIMER_UNLIMITED -> 10。未知の値なら既定値。 */
    public static int nextTimerMinutes(int current) {
        for (int i = 0; i < TIMER_CYCLE.length; i++) {
            if (TIMER_CYCLE[i] == current) {
                // The match's index plus one, modulo the length, picks the next entry: 60 at index
                // 10 gives index 11, which is 0, and 0 at index 11 gives (11 + 1) % 12 = 0, which
                // is 10.
                return TIMER_CYCLE[(i + 1) % TIMER_CYCLE.length];
            }
        }
        return DEFAULT_TIMER_MINUTES;
    }

    public static boolean autoArmEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_ARM, false);
    }

    public static void setAutoArmEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AUTO_ARM, enabled).apply();
    }

    /** cat_video_pkgs / cat_game_pkgs のいずれかが非空なら true。 */
    public static boolean hasRegisteredApps(Context context) {
        SharedPreferences sp = prefs(context);
        Set<String> video = sp.getStringSet(KEY_CAT_VIDEO, null);
        if (video != null && !video.isEmpty()) {
            return true;
        }
        Set<String> game = sp.getStringSet(KEY_CAT_GAME, null);
        return game != null && !game.isEmpty();
    }

    public static boolean hintExpanded(Context context) {
        SharedPreferences sp = prefs(context);
        // With no stored value the hint starts expanded.
        if (!sp.contains(KEY_HINT_EXPANDED)) {
            return true;
        }
        return sp.getBoolean(KEY_HINT_EXPANDED, true);
    }

    public static void setHintExpanded(Context context, boolean expanded) {
        prefs(context).edit().putBoolean(KEY_HINT_EXPANDED, expanded).apply();
    }

    public static int cornerPointDp(Context context) {
        int dp = prefs(context).getInt(KEY_CORNER_POINT_DP, CORNER_POINT_DEFAULT_DP);
        // Clamped on read as well as on write, so a stored 80 returns 64 and a stored 10 returns
        // 28.
        return Math.max(CORNER_POINT_MIN_DP, Math.min(CORNER_POINT_MAX_DP, dp));
    }

    public static void setCornerPointDp(Context context, int dp) {
        int clamped = Math.max(CORNER_POINT_MIN_DP, Math.min(CORNER_POINT_MAX_DP, dp));
        prefs(context).edit().putInt(KEY_CORNER_POINT_DP, clamped).apply();
    }

    public static int categoryOf(Context context, String pkg) {
        SharedPreferences sp = prefs(context);
        // 両方に含まれていたらゲームを優先。
        Set<String> game = sp.getStringSet(KEY_CAT_GAME, null);
        if (game != null && game.contains(pkg)) {
            return CAT_GAME;
        }
        Set<String> video = sp.getStringSet(KEY_CAT_VIDEO, null);
        if (video != null && video.contains(pkg)) {
            return CAT_VIDEO;
        }
        // A package found in neither set is unregistered.
        return CAT_NONE;
    }

    public static Set<String> registeredPackages(Context context, int category) {
        SharedPreferences sp = prefs(context);
        // Only CAT_GAME selects the game set; any other value, CAT_NONE included, reads the video
        // set.
        String key = category == CAT_GAME ? KEY_CAT_GAME : KEY_CAT_VIDEO;
        // Returns a copy because the set SharedPreferences hands back must not be modified; an
        // absent key gives an empty set.
        return new HashSet<>(sp.getStringSet(key, new HashSet<>()));
    }

    /** 単発ウィジェットのスロットに登録済みのパッケージ名。未登録なら null。 */
    public static String singleWidgetPackage(Context context, int slot) {
        return prefs(context).getString(KEY_SINGLE_WIDGET_PKG_PREFIX + slot, null);
    }

    public static String singleWidgetLabel(Context context, int slot) {
        return prefs(context).getString(KEY_SINGLE_WIDGET_LABEL_PREFIX + slot, null);
    }

    public static void setSingleWidgetTarget(Context context, int slot, String pkg, String label) {
        // Both keys are written through one editor, so the package and label are applied together.
        prefs(context).edit()
                .putString(KEY_SINGLE_WIDGET_PKG_PREFIX + slot, pkg)
                .putString(KEY_SINGLE_WIDGET_LABEL_PREFIX + slot, label)
                .apply();
    }

    public static void removeSingleWidgetTarget(Context context, int slot) {
        prefs(context).edit()
                .remove(KEY_SINGLE_WIDGET_PKG_PREFIX + slot)
                .remove(KEY_SINGLE_WIDGET_LABEL_PREFIX + slot)
                .apply();
    }

    /**
     * Puts a package in at most one category: it is removed from both sets first, then added to
     * the chosen one, so CAT_NONE or any unknown value just unregisters it.
     */
    public static void setCategory(Context context, String pkg, int category) {
        SharedPreferences sp = prefs(context);
        // Copies are needed because the stored sets must not be changed in place; both sets are
        // written back in one edit.
        Set<String> video = new HashSet<>(sp.getStringSet(KEY_CAT_VIDEO, new HashSet<>()));
        Set<String> game = new HashSet<>(sp.getStringSet(KEY_CAT_GAME, new HashSet<>()));
        video.remove(pkg);
        game.remove(pkg);
        if (category == CAT_VIDEO) {
            video.add(pkg);
        } else if (category == CAT_GAME) {
            game.add(pkg);
        }
        sp.edit().putStringSet(KEY_CAT_VIDEO, video).putStringSet(KEY_CAT_GAME, game).apply();
    }
}
