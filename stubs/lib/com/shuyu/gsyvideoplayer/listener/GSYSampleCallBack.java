/*
 * Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which Maven Central doesn't serve:
 * the callback base that does nothing, for callers to override what they need.
 */
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack implements VideoAllCallBack {

    @Override
    public void onPrepared(String url, Object... objects) {
    }

    @Override
    public void onQuitFullscreen(String url, Object... objects) {
    }
}
