/*
 * Declares a video player that loads a video by code, controls playback and seek position, toggles
 * its controls, and reports play, pause, resume, error and completion events to registered
 * callbacks.
 */
package com.google.rtl.player.demo.rtlapp.adv;

/**
 * Interface for video players.
 */
public interface VideoPlayer {

    void setVideoPath(String videoCode);

    void play();
    void pause();
    void stopPlayback();

    void seekTo(int currentTime);
    int getCurrentPosition();
    int getDuration();

    void disablePlaybackControls();
    void enablePlaybackControls();

    void addPlayerCallback(PlayerCallback playerCallback);
    void removePlayerCallback(PlayerCallback playerCallback);

    interface PlayerCallback {
        void onPlay();
        void onPause();
        void onResume();
        void onError();
        void onCompleted();
    }
}
