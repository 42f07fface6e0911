/*
 * Creates and resumes the launcher activity under Robolectric, checks that its window is up, and
 * then prints the visible text of every text view under the root layout, depth first.
 */
package app.cydalix;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: the launcher activity created and resumed under Robolectric, its texts printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.hasWindowFocus() || activity.getWindow().getDecorView().isShown());
        print(activity.findViewById(R.id.root_main));
    }

    /**
     * A visible text view is printed. A group recurses into its children in order. Other views,
     * and text views that are not shown because they or an ancestor are hidden, are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
