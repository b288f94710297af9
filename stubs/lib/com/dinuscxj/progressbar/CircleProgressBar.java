/*
 * Stand-in for CircleProgressBar (com.dinuscxj:circleprogressbar), which Maven Central doesn't serve:
 * a ring whose arc shows progress out of max, with the percentage in its middle.
 */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Colours, stroke width and text size are fixed here and attrs only reach View; the library
     * reads these from its XML attributes and also offers other drawing styles.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.rgb(0x67, 0x3A, 0xB7));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** May be called from any thread. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.rgb(0x67, 0x3A, 0xB7));
        canvas.drawArc(bounds, -90, max > 0 ? 360f * progress / max : 0, false, ringPaint);
        int percent = max > 0 ? progress * 100 / max : 0;
        canvas.drawText(percent + "%", size / 2, size / 2 - (textPaint.ascent() + textPaint.descent()) / 2,
                textPaint);
    }
}
