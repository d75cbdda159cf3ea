/*
 * Plays one live video station full width. onCreate stops music, picks the station whose stream
 * URL matches the "streamUri" intent extra, records analytics, sizes the video view to a 16:9 box
 * and loads the stream. The view's listeners start playback once it is prepared, and close the
 * activity when the stream completes or fails. A phone-call listener pauses the video during a
 * ringing or active call and resumes it afterwards only if it was playing when the call began.
 * onDestroy unregisters that listener.
 */
package com.google.rtl.player.demo.rtlapp;

import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.Toast;

import com.google.rtl.player.demo.AdjustedRatioVideoView;
import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Station;
import com.google.rtl.player.demo.Utils;

public class VideoStreamPlayer extends Activity  {

    // station being played
    public Station station;

    public AdjustedRatioVideoView videoView;

    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start with music stopped
        RTL1025.ShutUp();

        // listen for call state changes
        callStateListener = new CallStateListener();
        // The listener is registered for call-state events only; onDestroy removes it with
        // LISTEN_NONE, so these two calls must stay paired.
        telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // by default the first video station is used
        station = RTL1025.videoStations.get(0);

        String url = getIntent().getStringExtra("streamUri");

        // Scans every station without stopping, so if several share the URL the last match wins;
        // with no match the first station remains.
        for (int i = 0; i < RTL1025.videoStations.size(); i++) {

            if (RTL1025.videoStations.get(i).StreamUrl.equals(url)) {
                station = RTL1025.videoStations.get(i);
            }
        }

        // register this activity as the current player activity
        RTL1025.currentVideoPlayerActivity = this;

        Utils.storeFirebaseData(false);

        // track the live stream on Thron analytics; failures are ignored
        try {
            RtlConfig.ThronAnalytics.trackLoadContentEvent(station.ThronTrackingCode, "LIVEEVENT");
        } catch (Exception ex) {
        }

        //Firebase code
        RTL1025.currentVideoPlayerActivity = this;
        Utils.storeFirebaseData(false);
        Utils.traceFirebaseEvent("play", "video", station.Name);
        RtlConfig.firebaseAnalytics.setUserProperty("station_name", station.Name);

        // The layout must be set before findViewById below, which would otherwise find no view.
        setContentView(R.layout.video_stream_player);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Height is derived for a 16:9 frame using integer division: a width of 1080 gives
        // 1080*9/16 = 607.
        int height = width * 9 / 16;

        videoView = findViewById(R.id.streamVideoView);
        videoView.setVideoSize(width, height);

        videoView.setVideoURI(Uri.parse(station.StreamUrl));

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                exitNicely();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Guarded so a view that is already playing is not started a second time.
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(getApplicationContext(), "Errore nella riproduzione del file", Toast.LENGTH_SHORT).show();

                // Any playback error closes the activity after a short toast, and false reports
                // the error to the player as not handled.
                exitNicely();
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Ends the analytics session and unregisters the call listener, so it no longer pauses or
        // starts a view that is being destroyed.
        Utils.stopFirebaseSession();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private class CallStateListener extends PhoneStateListener {

        /**
         * Records whether video was playing when the current call began, which decides whether to
         * resume once the phone is idle again.
         */
        private boolean wasPlayingOnCall = false;
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only when a real call ends, meaning the last state was not idle, and
                    // the video was playing before it; a repeated idle report starts nothing.
                    if (wasPlayingOnCall && (lastCallState != TelephonyManager.CALL_STATE_IDLE)) {
                        videoView.start();
                    }
                    lastCallState = state;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Read before pause(), which would otherwise always report not playing, and
                    // only when the call begins, so going from ringing to off-hook keeps the state
                    // from before the ringing.
                    if (lastCallState == TelephonyManager.CALL_STATE_IDLE)
                        wasPlayingOnCall = videoView.isPlaying();
                    lastCallState = state;
                    videoView.pause();
                    break;
            }
        }
    }

    private void exitNicely() {

        Utils.stopFirebaseSession();
        finish();

    }
}
