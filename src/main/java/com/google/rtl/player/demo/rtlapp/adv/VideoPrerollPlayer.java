/*
 * Shows a pre-roll ad. onCreate inflates the layout, takes the view implementing VideoPlayer and
 * the ad container, hands both to a VideoPlayerController and starts it with play(false). The
 * static dismissAndPlay opens HomePhone through the stored application context, so it needs no
 * activity reference.
 */
package com.google.rtl.player.demo.rtlapp.adv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.rtl.player.demo.HomePhone;
import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;

public class VideoPrerollPlayer extends Activity {

    public VideoPlayer adPlayer;
    public ViewGroup mAdUIContainer;

    public VideoPlayerController mVideoPlayerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RTL1025.applicationContext = getApplicationContext();

        setContentView(R.layout.play_video_preroll);

        // The cast needs the layout's view to implement VideoPlayer; otherwise it throws
        // ClassCastException.
        adPlayer = (VideoPlayer) findViewById(R.id.sampleVideoPlayer);
        mAdUIContainer = findViewById(R.id.videoPlayerWithAdPlayback);

        mVideoPlayerController = new VideoPlayerController(this, adPlayer, mAdUIContainer);

        mAdUIContainer.setVisibility(View.VISIBLE);
        mVideoPlayerController.play(false);
    }

    /**
     * Relies on RTL1025.applicationContext having been set, as onCreate does. NEW_TASK is required
     * because an activity is started from a non-activity context.
     */
    public static void dismissAndPlay() {

        Intent intent = new Intent(RTL1025.applicationContext, HomePhone.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        RTL1025.applicationContext.startActivity(intent);
    }
}
