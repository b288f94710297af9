/*
 * Declares the calls a screen makes on an audio player: setup, preparing a URL, playback, seeking,
 * position queries, binding state and release.
 */
package io.github.renmezo.easynews.utils.interfaces;

public interface SimpleAudioPlayerListener
{

    void initAudioPlayer(int size);

    void cancelPrepare();

    void prepare(String audioUrl);

    void play();

    void stop();

    int getDuration();

    boolean isPlaying();

    int getCurrentPosition();

    void seekTo(int position);

    void pause();

    void release();

    boolean isPlayerNull();

    boolean isBound();
}
