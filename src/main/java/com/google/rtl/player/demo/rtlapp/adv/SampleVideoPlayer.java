/*
 * A VideoView that forwards its playback events to a list of VideoPlayer callbacks; the paused
 * flag decides whether play reports a first start or a resume.
 */
package com.google.rtl.player.demo.rtlapp.adv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that plays the pre-roll and tells its callbacks of play, pause, resume, errors and
 * the end.
 */
public class SampleVideoPlayer extends VideoView implements VideoPlayer {

    /**
     * Each notification loops over a copy of this list, so a callback that adds or removes
     * callbacks while it runs cannot break the loop.
     */
    private final List<PlayerCallback> callbacks = new ArrayList<>();
    private boolean paused = false;

    public SampleVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(mediaPlayer -> {
            for (PlayerCallback callback : new ArrayList<>(callbacks)) callback.onCompleted();
        });
        setOnErrorListener((mediaPlayer, what, extra) -> {
            for (PlayerCallback callback : new ArrayList<>(callbacks)) callback.onError();
            // Returning true marks the error handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
    }

    @Override
    public void play() {
        start();
        for (PlayerCallback callback : new ArrayList<>(callbacks)) {
            // paused is set only by pause and cleared after the loop, so every callback sees the
            // same value: play, pause, play gives onPlay, onPause, onResume.
            if (paused) callback.onResume();
            else callback.onPlay();
        }
        paused = false;
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
        for (PlayerCallback callback : new ArrayList<>(callbacks)) callback.onPause();
    }

    @Override
    public void disablePlaybackControls() {
        setMediaController(null);
    }

    @Override
    public void enablePlaybackControls() {
        setMediaController(new MediaController(getContext()));
    }

    @Override
    public void addPlayerCallback(PlayerCallback playerCallback) {
        callbacks.add(playerCallback);
    }

    @Override
    public void removePlayerCallback(PlayerCallback playerCallback) {
        callbacks.remove(playerCallback);
    }
}
