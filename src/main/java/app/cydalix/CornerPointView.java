/*
 * Draws a corner marker: a hollow square with a dark and a light outline and a disc centred on one
 * of its corners, coloured by the marker state. The view holds a corner number and a state and
 * redraws only when setMarkerState changes the state; the static drawMarker does the drawing and
 * can paint a marker onto any canvas at a given position and size. Paints are static and shared by
 * all instances, so drawMarker sets every colour and width it uses on each call.
 */
package app.cydalix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 角コーナーを「タッチ」で指定するためのマーカー ("座標ボタン")。
 *
 * 明暗 2 色の二重線の中空の四角形を描き、コーナーに応じた角に 14dp の円を置く。
 *
 *   - {@link #STATE_IDLE} : まだ押していない / 薄い円。
 *   - {@link #STATE_NEXT} : いま押すべき次のコーナー / より濃い円。
 *   - {@link #STATE_DONE} : マーク済み / 緑色の円。
 */
public class CornerPointView extends View {

    public static final int STATE_IDLE = 0;
    public static final int STATE_NEXT = 1;
    public static final int STATE_DONE = 2;

    private final int corner;
    private int state = STATE_IDLE;

    /**
     * Kept out of focus traversal and hidden from accessibility services.
     */
    public CornerPointView(Context context, int corner) {
        super(context);
        this.corner = corner;
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setMarkerState(int newState) {
        // An unchanged state skips invalidate, so repeated calls cause no redraw.
        if (state == newState) {
            return;
        }
        state = newState;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is passed as the size, so the marker is a square sized by the view's width;
        // the height is not used.
        drawMarker(canvas, corner, state, 0f, 0f, getWidth(), getResources().getDisplayMetrics().density);
    }

    // 描画ごとの確保を避けるため Paint を共有する。
    private static final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint discStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint squareDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint squareLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF tmpRect = new RectF();

    static {
        discPaint.setStyle(Paint.Style.FILL);
        discStrokePaint.setStyle(Paint.Style.STROKE);
        squareDarkPaint.setStyle(Paint.Style.STROKE);
        squareLightPaint.setStyle(Paint.Style.STROKE);
        squareDarkPaint.setColor(Color.argb(45, 0, 0, 0));
        squareLightPaint.setColor(Color.argb(70, 255, 255, 255));
    }
    // 円の半径 (dp)。
    private static final float DISC_RADIUS_DP = 14f;

    /**
     * マーカーを指定位置のキャンバスに描く。{@code onDraw} からも使う。
     *
     * @param canvas  描画先
     * @param corner  コーナー番号 (1, 2 は右側、2, 3 は下側の角に円を置く)
     * @param state   STATE_IDLE / STATE_NEXT / STATE_DONE
     * @param x       左上の Canvas X
     * @param y       左上の Canvas Y
     * @param size    マーカーの 1 辺の長さ (px)
     * @param density 画面密度
     */
    public static void drawMarker(Canvas canvas, int corner, int state, float x, float y, float size, float density) {
        float right = x + size;
        float bottom = y + size;

        // 中空の四角形: 暗い外枠と、その内側に明るい枠。
        float sw = Math.max(1f, 1.25f * density);
        squareDarkPaint.setStrokeWidth(sw);
        squareLightPaint.setStrokeWidth(sw);
        // Strokes are centred on their path, so the dark rectangle is inset by half a stroke to
        // stay inside the bounds and the light one by a further full stroke to sit just inside it;
        // at density 2 the stroke is 2.5 px and the insets are 1.25 px and 3.75 px.
        tmpRect.set(x + sw / 2f, y + sw / 2f, right - sw / 2f, bottom - sw / 2f);
        canvas.drawRect(tmpRect, squareDarkPaint);
        tmpRect.inset(sw, sw);
        canvas.drawRect(tmpRect, squareLightPaint);

        // 円の中心はコーナーに応じた四角形の角。
        float dotX = (corner == 1 || corner == 2) ? right : x;
        // Corner 0 maps to top-left, 1 to top-right, 2 to bottom-right and 3 to bottom-left; any
        // other number falls back to top-left.
        float dotY = (corner == 2 || corner == 3) ? bottom : y;
        // At density 3 the radius is 42 px; centred on a corner, three quarters of the disc lie
        // outside the square.
        float r = DISC_RADIUS_DP * density;

        // 状態に合わせた塗りと縁取りの色。
        switch (state) {
            case STATE_DONE:
                discPaint.setColor(Color.argb(235, 0, 191, 165)); // #00BFA5
                discStrokePaint.setColor(Color.argb(220, 255, 255, 255));
                break;
            case STATE_NEXT:
                discPaint.setColor(Color.argb(195, 255, 255, 255));
                discStrokePaint.setColor(Color.argb(150, 0, 0, 0));
                break;
            case STATE_IDLE:
            default:
                discPaint.setColor(Color.argb(110, 255, 255, 255));
                discStrokePaint.setColor(Color.argb(110, 0, 0, 0));
                break;
        }
        discStrokePaint.setStrokeWidth(Math.max(1f, 1.5f * density));
        canvas.drawCircle(dotX, dotY, r, discPaint);
        // The outline radius is reduced by half its stroke width so its outer edge lines up with
        // the filled disc.
        canvas.drawCircle(dotX, dotY, r - discStrokePaint.getStrokeWidth() / 2f, discStrokePaint);
    }
}
