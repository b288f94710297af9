/*
 * RecyclerView decoration that draws the theme's list divider between items: under each row in
 * vertical mode, or to the right of each column in horizontal mode. getItemOffsets reserves the
 * space and onDraw paints into it, and both branch on the orientation validated by setOrientation.
 * In vertical mode the adapter's view type decides which rows get a divider line.
 */
package io.github.renmezo.easynews.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import io.github.renmezo.easynews.api.message.UiUtils;

public class HomePageItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Resolved against the context theme in the constructor to obtain the platform list-divider
     * drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;

    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private Drawable mDivider;

    private int mOrientation;

    public HomePageItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Each divider spans the parent's padded height. It starts just past the child's right margin
     * and is as wide as the drawable's intrinsic width, which matches the right offset from
     * getItemOffsets.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The line is inset 24 from both edges of the parent. These are raw pixels passed to
        // setBounds, not dp.
        final int left = 24;
        final int right = parent.getWidth() - left;



        final int childCount = parent.getChildCount();


        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // The view itself carries no type, so the type is taken from the adapter through the
            // child's adapter position.
            int childAdapterPos = parent.getChildAdapterPosition(child);
            int type = parent.getAdapter().getItemViewType(childAdapterPos);

            // No divider below item view types 2, 3 and 4
            if (type != 3 && type != 4 && type != 2) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // The divider sits below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }

        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int type = parent.getAdapter().getItemViewType(pos);

        // In vertical mode every item gets a 2 dp bottom gap, whichever type branch runs. In
        // horizontal mode the right gap equals the divider width.
        if (mOrientation == VERTICAL_LIST) {
            if (type == 3 || type == 4 || type == 2) {
                outRect.set(0, 0, 0, UiUtils.dpToPx(2));
            } else {
                outRect.set(0, 0, 0, UiUtils.dpToPx(2));

            }
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }


    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Only the two LinearLayoutManager orientations are accepted. Any other value throws before
     * mOrientation changes, so the constructor fails on a bad value too.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }
}
