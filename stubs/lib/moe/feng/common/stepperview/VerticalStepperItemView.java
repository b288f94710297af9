/*
 * Stand-in for MaterialStepperView (moe.feng:MaterialStepperView), which Maven Central doesn't serve:
 * one step of a vertical stepper. It shows a numbered point coloured by state (a tick when done), the
 * title (app:step_title) and summary (app:step_summary), and under them the views the layout puts
 * inside it, shown only while the step is selected. The first state comes from app:step_state.
 */
package moe.feng.common.stepperview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.renmezo.easynews.R;

public class VerticalStepperItemView extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SELECTED = 1;
    public static final int STATE_DONE = 2;

    private static final int[] POINT_COLORS = {
            Color.rgb(0x9E, 0x9E, 0x9E), Color.rgb(0x67, 0x3A, 0xB7), Color.rgb(0x4C, 0xAF, 0x50)};

    private final TextView point;
    private final GradientDrawable pointBackground = new GradientDrawable();
    private final TextView summary;
    private LinearLayout customView;
    private VerticalStepperItemView nextStep;
    private int index = 1;
    private int state;

    public VerticalStepperItemView(Context context) {
        this(context, null);
    }

    public VerticalStepperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        point = new TextView(context);
        point.setGravity(Gravity.CENTER);
        point.setTextColor(Color.WHITE);
        pointBackground.setShape(GradientDrawable.OVAL);
        point.setBackground(pointBackground);
        int pointSize = (int) (24 * density);
        header.addView(point, new LayoutParams(pointSize, pointSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        summary = new TextView(context);
        texts.addView(title);
        texts.addView(summary);
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textsParams.leftMargin = (int) (12 * density);
        header.addView(texts, textsParams);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.leftMargin = (int) (36 * density);
        addView(content, contentParams);
        customView = content;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalStepperItemView);
        title.setText(a.getText(R.styleable.VerticalStepperItemView_step_title));
        CharSequence summaryText = a.getText(R.styleable.VerticalStepperItemView_step_summary);
        summary.setText(summaryText);
        summary.setVisibility(TextUtils.isEmpty(summaryText) ? GONE : VISIBLE);
        state = a.getInt(R.styleable.VerticalStepperItemView_step_state, STATE_NORMAL);
        a.recycle();
        updateViews();
    }

    /** The layout's children of this view go under the title, into the step's own content. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (customView == null) {
            super.addView(child, index, params);
        } else {
            customView.addView(child, index, params);
        }
    }

    /** Numbers the steps in order and links each one to the next (null entries are left out). */
    public static void bindSteppers(VerticalStepperItemView... items) {
        VerticalStepperItemView previous = null;
        int index = 1;
        for (VerticalStepperItemView item : items) {
            if (item == null) {
                continue;
            }
            item.index = index++;
            item.updateViews();
            if (previous != null) {
                previous.nextStep = item;
            }
            previous = item;
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        updateViews();
    }

    /** Marks this step done and selects the next one; false when this is the last step. */
    public boolean nextStep() {
        if (nextStep == null) {
            return false;
        }
        setState(STATE_DONE);
        nextStep.setState(STATE_SELECTED);
        return true;
    }

    private void updateViews() {
        point.setText(state == STATE_DONE ? "\u2713" : String.valueOf(index));
        pointBackground.setColor(POINT_COLORS[state]);
        customView.setVisibility(state == STATE_SELECTED ? VISIBLE : GONE);
    }
}
