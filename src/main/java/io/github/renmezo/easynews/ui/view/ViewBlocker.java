package io.github.renmezo.easynews.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * A transparent cover laid over a list row's RubyWebView once its page has loaded: it keeps the web
 * view from taking the row's touches, and hands a tap to the nearest enclosing view that listens for
 * clicks (the row).
 */
public class ViewBlocker extends View {

    public ViewBlocker(Context context) {
        super(context);
        setClickable(true);
    }

    public ViewBlocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            if (((View) parent).hasOnClickListeners()) {
                return ((View) parent).performClick();
            }
        }
        return false;
    }
}
