/*
 * Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which Maven Central doesn't serve:
 * the listener for the full-screen lock button (the stand-in player has no lock button).
 */
package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

public interface LockClickListener {

    void onClick(View view, boolean lock);
}
