/*
 * Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which Maven Central doesn't serve:
 * the player's callbacks that the app uses.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {

    /** The video is ready and playing; objects holds the title and the player. */
    void onPrepared(String url, Object... objects);

    /** The player has left full screen. */
    void onQuitFullscreen(String url, Object... objects);
}
