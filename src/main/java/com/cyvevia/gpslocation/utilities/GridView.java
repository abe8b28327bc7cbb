/*
 * Each setter stores one flag and invalidates, so onDraw repaints from the flags alone; the 3D
 * flag changes nothing while the grid is off. One translucent white paint, one density pixel wide,
 * strokes every line and the target.
 */
package com.cyvevia.gpslocation.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the map: an optional grid, flat or in perspective while the map is tilted, and a
 * centre target mark unless dontShowTarget() was called.
 */
public class GridView extends View {

    private static final int LINES = 6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The target starts on, and no method turns it back on once dontShowTarget has run.
     */
    private boolean grid, in3D, target = true;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void showGrid(boolean show) {
        grid = show;
        invalidate();
    }

    public void showin3D(boolean show) {
        in3D = show;
        invalidate();
    }

    public void dontShowTarget() {
        target = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (grid && in3D) {
            // Lines converge on a vanishing point above the top; rows get closer toward the top.
            float vy = -h / 2;
            // i from -6 to 12 gives 19 lines whose lower ends are w/6 apart from -w to 2w, so the
            // fan still covers both bottom corners.
            for (int i = -LINES; i <= 2 * LINES; i++)
                canvas.drawLine(w / 2, vy, w * i / LINES, h, paint);
            for (int i = 1; i <= 2 * LINES; i++) {
                // Row i sits at h - 1.25h(1 - 1/(1 + 0.25i)): i = 1 gives 0.75h and i = 12 gives
                // 0.0625h, each gap smaller than the one below it.
                float y = h - h * (1 - 1f / (1 + i * 0.25f)) * 1.25f;
                canvas.drawLine(0, y, w, y, paint);
            }
        } else if (grid) {
            // Cells are square, sized from the shorter side, and start at half the size modulo the
            // step so a line runs through the centre; w = 1080, h = 1920 gives step 180 and a
            // first line at x = 0.
            float step = Math.min(w, h) / LINES;
            for (float x = w / 2 % step; x < w; x += step)
                canvas.drawLine(x, 0, x, h, paint);
            for (float y = h / 2 % step; y < h; y += step)
                canvas.drawLine(0, y, w, y, paint);
        }
        if (target) {
            // The ring radius is a twentieth of the shorter side; the cross arms reach twice that
            // either way.
            float r = Math.min(w, h) / 20;
            canvas.drawCircle(w / 2, h / 2, r, paint);
            canvas.drawLine(w / 2 - 2 * r, h / 2, w / 2 + 2 * r, h / 2, paint);
            canvas.drawLine(w / 2, h / 2 - 2 * r, w / 2, h / 2 + 2 * r, paint);
        }
    }
}
