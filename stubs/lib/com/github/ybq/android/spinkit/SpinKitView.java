/*
 * Stand-in for SpinKit (com.github.ybq:Android-SpinKit), which Maven Central doesn't serve:
 * an indeterminate spinner, the platform's own ProgressBar spinning.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
