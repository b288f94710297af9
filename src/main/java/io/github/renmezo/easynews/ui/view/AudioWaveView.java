/*
 * The small "now playing" wave of a playlist row: three bars that rise and fall while animating and
 * stand still otherwise.
 */
package io.github.renmezo.easynews.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

public class AudioWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase = 0.5f;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF4081);
    }

    public void setHeight(int px) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = px;
        setLayoutParams(params);
    }

    public boolean isAnimating() {
        return animator != null;
    }

    public void startAnimation() {
        if (isAnimating()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 5f;
        float[] heights = {phase, 1f - phase, 0.3f + phase * 0.7f};
        for (int i = 0; i < 3; i++) {
            float left = barWidth * (2 * i);
            float top = getHeight() * (1f - Math.max(0.15f, heights[i]));
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
    }
}
