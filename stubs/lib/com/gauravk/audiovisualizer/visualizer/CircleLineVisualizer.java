/*
 * Stand-in for audiovisualizer (com.gauravk.audiovisualizer), which Maven Central doesn't serve:
 * it draws a circle (with lines round it when asked) and takes the audio session id without
 * listening to the audio.
 */
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleLineVisualizer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawLine;
    private int audioSessionId = -1;

    public CircleLineVisualizer(Context context) {
        this(context, null);
    }

    public CircleLineVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    /**
     * Here this only forgets the id; the library's release frees the
     * android.media.audiofx.Visualizer it created for the session.
     */
    public void release() {
        audioSessionId = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
        if (drawLine) {
            for (int i = 0; i < 36; i++) {
                double angle = Math.toRadians(i * 10);
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                canvas.drawLine(cx + cos * radius, cy + sin * radius,
                        cx + cos * radius * 1.2f, cy + sin * radius * 1.2f, paint);
            }
        }
    }
}
