/*
 * An Activity that builds its VideoView in code, with no layout, and lets the VideoView's
 * listeners drive it: play once prepared, close on completion or on error.
 */
package com.google.rtl.player.demo.rtlapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays one clip (extras "clipTitle" and "clipUrl") full screen and closes when it ends or fails.
 */
public class VideoOnDemandPlayer extends Activity {

    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("clipTitle"));

        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        videoView.setOnCompletionListener(mediaPlayer -> finish());
        // Returning true tells VideoView the error is handled, so it shows no dialog of its own
        // and the toast is the only message.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Toast.makeText(getApplicationContext(), "Errore nella riproduzione del file", Toast.LENGTH_SHORT).show();
            finish();
            return true;
        });
        // Loading starts only here, after every listener is in place.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("clipUrl")));
    }
}
