/*
 * Sets the navigation drawer's width on every measure pass from the width the parent offers, then
 * lets DrawerLayout measure as usual. The drawer view is looked up by its id each time.
 */
package io.github.renmezo.easynews.ui.layout;

import android.content.Context;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

/**
 * Drawer layout whose navigation drawer width follows the total screen width:
 * the drawer takes the screen width minus 56dp, but never more than 6 * 56dp.
 * [+---------+--------------]
 * |         |              |
 * | Drawer  | 56dp         |
 * |         | Remained     |
 * |         |              |
 * |         |              |
 * [+---------+--------------+]
 */
public class AdaptiveWidthDrawerLayout extends DrawerLayout {
    public AdaptiveWidthDrawerLayout(Context context) {
        super(context);
    }

    public AdaptiveWidthDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveWidthDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        View drawer = findViewById(R.id.nav_view);

        // The drawer leaves a 56dp strip and is capped at 336dp. On a 360dp-wide screen,
        // 360−56=304 is less than 336, so it gets 304dp. On a 600dp screen, 544 exceeds 336, so it
        // gets 336dp.
        int drawerWidth = Math.min(width - UiUtils.dpToPx(56), UiUtils.dpToPx(56) * 6);
        if (drawer.getLayoutParams().width != drawerWidth) {

            drawer.getLayoutParams().width = drawerWidth;
        }
        // The new width is written into the layout params before super.onMeasure, so the drawer is
        // measured at that width in the same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
