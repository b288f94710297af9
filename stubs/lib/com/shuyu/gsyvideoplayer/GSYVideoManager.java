/*
 * Stand-in for GSYVideoPlayer (com.shuyu:GSYVideoPlayer), which Maven Central doesn't serve:
 * the manager that knows the player playing now.
 */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {

    private static StandardGSYVideoPlayer current;

    /** Called by the stand-in player when it starts playing. */
    public static void setCurrentPlayer(StandardGSYVideoPlayer player) {
        current = player;
    }

    public static void releaseAllVideos() {
        if (current != null) {
            current.release();
        }
    }
}
