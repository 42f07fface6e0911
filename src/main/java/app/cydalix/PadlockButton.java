/*
 * Shows a padlock glyph as a view attached through a WindowManager and turns touch gestures into
 * taps, long presses or drags. onTouchEvent records where the press started and schedules
 * longPressRunnable. While dragging it moves the button through the shared LayoutParams. On
 * release it either snaps the button to the nearest side edge or reports a tap. The params object
 * passed in is changed in place and applied again with updateViewLayout.
 */
package app.cydalix;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Draggable padlock button. Tap and long-press are reported to the listener;
 * drag repositions the button with edge snap.
 */
public class PadlockButton extends TextView {

    public interface Listener {
        void onPadlockTapped();
        void onPadlockLongPressed();
    }

    private static final long LONG_PRESS_MS = 800L;
    private static final int TOUCH_SLOP = 24;

    private final WindowManager wm;
    private final WindowManager.LayoutParams params;
    private Listener listener;

    private float downRawX, downRawY;
    private int startX, startY;
    private boolean dragged;
    private long downTime;
    private boolean longPressFired;
    /**
     * Runs 800 ms after the press unless a drag or a release removed it first. Setting
     * longPressFired keeps the later release from also reporting a tap.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!dragged) {
                longPressFired = true;
                performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                if (listener != null) listener.onPadlockLongPressed();
            }
        }
    };

    public PadlockButton(Context context, WindowManager wm, WindowManager.LayoutParams params) {
        super(context);
        this.wm = wm;
        this.params = params;
        setText("🔒");
        setTextSize(26);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.padlock_bg);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The start position is saved so each move places the button at the press origin
                // plus the total finger offset, rather than adding up per-event deltas.
                startX = params.x;
                startY = params.y;
                downTime = event.getEventTime();
                dragged = false;
                longPressFired = false;
                postDelayed(longPressRunnable, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Movement of more than 24 raw pixels on either axis turns the press into a drag
                // and cancels the pending long press. Once dragging, every move event updates the
                // position.
                if (!dragged && (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP)) {
                    dragged = true;
                    removeCallbacks(longPressRunnable);
                }
                if (dragged) {
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    updatePosition();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (dragged) {
                    snapToEdge();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !longPressFired
                        && (event.getEventTime() - downTime) < LONG_PRESS_MS) {
                    // A tap needs a release, no drag, no fired long press and a press shorter than
                    // 800 ms. A cancelled press reports nothing.
                    if (listener != null) listener.onPadlockTapped();
                }
                return true;
            default:
                return true;
        }
    }

    private void updatePosition() {
        try {
            // IllegalArgumentException is ignored, so a position update for a view that the window
            // manager no longer holds does not crash.
            wm.updateViewLayout(this, params);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void snapToEdge() {
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int centerX = params.x + getWidth() / 2;
        // Example on a 1080-pixel-wide screen with a 120-pixel button: x = 400 puts the center at
        // 460, left of 540, so x becomes 0. x = 500 puts it at 560, so x becomes 960.
        params.x = centerX < screenW / 2 ? 0 : screenW - getWidth();
        // Keep vertically on-screen
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // y is clamped between 0 and the screen height minus the button height, so the whole
        // button stays within the display vertically.
        if (params.y < 0) params.y = 0;
        if (params.y > screenH - getHeight()) params.y = screenH - getHeight();
        updatePosition();
    }
}
