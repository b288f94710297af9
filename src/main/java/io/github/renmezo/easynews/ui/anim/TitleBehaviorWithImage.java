/*
 * CoordinatorLayout behavior that slides a RelativeLayout sideways as a FrameLayout it depends on
 * moves. The constructor reads a target app-bar height from the layout attributes and the toolbar
 * height from NewsDetailAnimation. onDependentViewChanged then maps the dependency's y into an x
 * offset for the child, but only while the child's y stays inside a band.
 */
package io.github.renmezo.easynews.ui.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.github.renmezo.easynews.R;

public class TitleBehaviorWithImage extends CoordinatorLayout.Behavior<RelativeLayout> {
    private float mCustomAppbarLayoutHeight;
    private float mToolbarHeight;
    Context context;

    public TitleBehaviorWithImage(Context context, AttributeSet attrs) {
        this.context = context;
        // Without attrs, both heights keep their default of 0.
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBehaviorWithImage);
            this.mCustomAppbarLayoutHeight = a.getDimension(1, 0);
            a.recycle();
            this.mToolbarHeight = NewsDetailAnimation.getToolbarHeight(this.context);
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // NestedScrollView is itself a FrameLayout, so it has to be excluded explicitly or the
        // scrolling content would also count as a dependency.
        return dependency instanceof FrameLayout && !(dependency instanceof NestedScrollView);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        float childOriginWidth = child.getWidth();

        // Both halvings are integer divisions of view heights, so odd heights round down.
        float mAppbarLayoutChangeFinalHeight = mCustomAppbarLayoutHeight - (dependency.getHeight() / 2);
        float mMinHeight = mToolbarHeight;
        float totalDy = mAppbarLayoutChangeFinalHeight - (child.getHeight() / 2);
        float currentDy = child.getY();
        // Example: an app-bar height of 300 and a dependency height of 200 give a final height of
        // 200. With a 56 toolbar and a 288-wide child the factor is 288 / 144 = 2, so a dependency
        // y of 128 gives x = 2 × (128 − 200) = −144.
        if (currentDy >= 0 && currentDy < totalDy) {
            child.setX(childOriginWidth / (mAppbarLayoutChangeFinalHeight - mMinHeight) * (dependency.getY() - mAppbarLayoutChangeFinalHeight));
        }
        return true;
    }

}
