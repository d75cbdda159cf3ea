/*
 * Runs the audio player screen. onCreate wires up the shared AudioStreamService player, a
 * call-state listener, a Wi-Fi lock and the views, then passes the intent's station to
 * prepareStation. prepareStation starts the stream and, when a metadata URL exists and the stream
 * carries none, a polling timer. Now-on-air data comes from that timer's task or from the player's
 * onMetadataChange callback, and both post updateOnAirBox and an optional notification to the UI
 * thread. A native ad loaded at start supplies the background skin, whose sampled luminance
 * chooses dark or light control icons.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.rtl.player.demo.rtlapp.NowOnAir;
import com.google.rtl.player.demo.rtlapp.OnAirNotification;
import com.google.rtl.player.demo.rtlapp.PlayerViewController;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity  implements View.OnClickListener, AudioPlayer.MetadataListener{


    /**
     * Station now playing; replaced by prepareStation, and onCreate reads the intent extra only
     * while it is still null.
     */
    public Station station;


    /**
     * Same object as RTL1025.audioStreamService.player, captured in onCreate; its isPlaying flag,
     * not this activity's, picks the play/pause icon and decides whether onResume re-prepares.
     */
    public AudioPlayer player;
    public boolean enableBackgroundAudio = true;
    public int currentStationIndex = 0;
    /**
     * Replaced in prepareStation for every audio station, because a cancelled Timer cannot
     * schedule again; cancelled by onDestroy and RTL1025.ShutUp.
     */
    public Timer timer = new Timer();
    private NowOnAir nowOnAir;
    private ImageView showImage;
    private ImageView dsImage;
    private ImageView stationImage;

    private ImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView firstLabel;
    private TextView secondLabel;

    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;

    /**
     * True until the first detected change is shown, so that one waits 1 ms instead of
     * RtlConfig.MetadataDelay.
     */
    private Boolean firstCall = true;
    private RelativeLayout audioplayerView;
    private RelativeLayout playerView;
    private View onAirBox;

    public NativeContentAdView nativeContentAdView;
    public ImageView skinView;

    /**
     * Written only by playPauseButtonClicked.
     */
    public boolean isPlaying;
    /**
     * Above 0.5, every icon choice in this class takes the _black drawable; both skin fallbacks
     * reset it to 0.
     */
    public float skinLuminance;

    private WifiManager.WifiLock wifilock;

    /**
     * One instance per process; ACCEPT_ORIGINAL_SERVER keeps only cookies set by the host that was
     * contacted.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Polling body, run on the timer's background thread so the fetch stays off the UI thread;
     * prepareStation schedules a wrapper that calls this run.
     */
    public TimerTask task = new TimerTask() {
        @Override
        public void run() {
            nowOnAir = PlayerViewController.fetchMetadata(station.MetadataUrl);
            if (PlayerViewController.hasChanged) {
                try {
                    // Sleeping blocks the timer thread; under fixed-rate scheduling, a delay
                    // longer than 5000 ms makes the later runs fire back to back to catch up.
                    Thread.sleep(firstCall ? 1 : RtlConfig.MetadataDelay);
                    // Two posts queued in order, so the box updates before the notification; each
                    // reads the nowOnAir field when it runs, not when it was posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firstCall = false;
                            updateOnAirBox(nowOnAir, 1000.0f);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RtlConfig.IsSongChangeNotified) {
                                OnAirNotification.sendNotification(nowOnAir);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shifts the wide station image on phones when the orientation flips. For example, densityDpi
     * 320 gives a scale of 2.0 and px 120, so landscape lifts the top margin by 120 px and
     * portrait adds it back. The shift is relative to the current margin, so it balances only
     * while the two orientations alternate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        float scale = newConfig.densityDpi / 160f;
        int px = (int)(60*scale);
        if (!RTL1025.isTablet){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stationImage.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                params.topMargin = params.topMargin - px;
            else
                params.topMargin = params.topMargin + px;
            stationImage.setLayoutParams(params);
        }
    }

    /**
     * Only stations of Type 1 are played; any other type clears enableBackgroundAudio and cancels
     * every notification without touching the player.
     */
    public void prepareStation(Station station)
    {
        this.station = station;
        Utils.stopFirebaseSession();
        if (station.Type ==  1)
        {
            Utils.storeFirebaseData(true);
            Utils.traceFirebaseEvent("play", "audio", station.Name);
            RtlConfig.firebaseAnalytics.setUserProperty("station_name", station.Name);
            nowOnAir = new NowOnAir();
            PlayerViewController.lastMetadataFetched = "";

            // Polling is only used when there is a metadata URL and the stream itself does not
            // carry metadata; in-stream metadata arrives through onMetadataChange. A TimerTask can
            // be scheduled only once and a cancelled Timer cannot be reused, so each station gets
            // a fresh timer running the polling task.
            timer.cancel();
            timer = new Timer();
            if (!station.MetadataUrl.equals("") && !station.DataInStream)
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        task.run();
                    }
                }, 0, 5000);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(station.ImageUrl, showImage);
            imageLoader.displayImage(station.ImageWideUrl, stationImage);
            firstLabel.setText(station.Name.toUpperCase());
            secondLabel.setText("");
            // BroadcastType 1 hides dsImage; any other value shows it.
            dsImage.setVisibility(station.BroadcastType == 1 ? View.INVISIBLE : View.VISIBLE);

            // start Thron Analytics
            RtlConfig.ThronAnalytics.trackLoadContentEvent(station.ThronTrackingCode, "LIVEEVENT");
            // The old stream is paused before the new URL is prepared, then this activity is
            // registered for onMetadataChange and playback starts.
            RTL1025.audioStreamService.player.pause();
            RTL1025.audioStreamService.player.prepare(station.StreamUrl, false);

            RTL1025.audioStreamService.player.addListener(this);
            RTL1025.audioStreamService.player.start();
            player.isPlaying = true;
        }
        else
        {
            enableBackgroundAudio = false;
            RTL1025.notifyManager.cancelAll();
        }
    }

    /**
     * Touches views, so it must run on the UI thread; both callers post it through runOnUiThread.
     */
    public void updateOnAirBox(NowOnAir nowOnAir, float animationDuration) {
        if (nowOnAir.CartType.equals("Commercial")){
            // On the UI thread, runOnUiThread runs this body at once, so the ad targeting sees
            // SongTitle before the 30-character cut below. For example, a 45-character title goes
            // to the ad whole and to the events as its first 30 characters.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A 1x1 slot; the targeting carries the spot name, the fixed source APP and
                    // the station's tracking code as the channel.
                    AdSize customAdSize = new AdSize(1, 1);
                    PublisherAdView publisherAdView = PlayerActivity.this.findViewById(R.id.publisherAdView);
                    publisherAdView.setAdSizes(customAdSize);
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .addCustomTargeting("spot-name", nowOnAir.SongTitle)
                            .addCustomTargeting("source", "APP")
                            .addCustomTargeting("channel", station.ThronTrackingCode)
                            .build();
                    publisherAdView.loadAd(adRequest);
                    Log.d("ZZZ", "traced: " + nowOnAir.SongTitle);
                }
            });
        }

        if (nowOnAir.CartType.equals("Commercial")){
            // The cut changes the shared object, the same nowOnAir that the queued notification
            // reads afterwards.
            if (nowOnAir.SongTitle.length() > 30)
                nowOnAir.SongTitle = nowOnAir.SongTitle.substring(0, 30);
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            // The event name buckets the time by hour and 20-minute block: at 14:47, minute / 20
            // is 2, giving Commercial_H14B2, while minutes 0-19 and 20-39 give B0 and B1.
            Utils.traceFirebaseEvent("Commercial_H" + String.valueOf(hour) + "B" + String.valueOf(minute / 20), "title", nowOnAir.SongTitle);
            Utils.traceFirebaseEvent("commercial", "title", nowOnAir.SongTitle);
        }

        onAirBox.setAlpha(1.0f);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Music and Video show the artist, the title and the cover. News shows the station name
        // over the word News. Anything else, including Commercial, shows the show and its
        // speakers. Each image falls back to the station image when its URL is empty.
        switch (nowOnAir.CartType) {
            case "Music":
            case "Video":
                firstLabel.setText(nowOnAir.SongArtistName.toUpperCase());
                secondLabel.setText(nowOnAir.SongTitle);
                if (!nowOnAir.SongCoverUrl.equals(""))
                    imageLoader.displayImage(nowOnAir.SongCoverUrl, showImage);
                else
                    imageLoader.displayImage(station.ImageUrl, showImage);
                break;
            case "News":
                firstLabel.setText(station.Name.toUpperCase());
                secondLabel.setText(nowOnAir.CartType);
                if (!nowOnAir.ShowPictureUrl.equals(""))
                    imageLoader.displayImage(nowOnAir.ShowPictureUrl, showImage);
                else
                    imageLoader.displayImage(station.ImageUrl, showImage);
                break;
            default:
                // An empty show name falls back to the station name; an empty speaker list leaves
                // the second line blank.
                String showNameDisplayed = nowOnAir.ShowName.equals("") ? station.Name : Utils.stripParenthesis(nowOnAir.ShowName);
                firstLabel.setText(showNameDisplayed.toUpperCase());
                secondLabel.setText(nowOnAir.ShowSpeakers.equals("") ? "" : "con " + nowOnAir.ShowSpeakers);
                if (!nowOnAir.ShowPictureUrl.equals(""))
                    imageLoader.displayImage(nowOnAir.ShowPictureUrl, showImage);
                else
                    imageLoader.displayImage(station.ImageUrl, showImage);
                break;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RTL1025.applicationContext = this;
        RTL1025.notifyManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // Silences audio and stops the previous screen's metadata timer before this instance
        // becomes currentAudioPlayerActivity; the next line needs audioStreamService to exist
        // already.
        RTL1025.ShutUp();
        player = RTL1025.audioStreamService.player;
        callStateListener = new CallStateListener();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

// lock wifi
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi at full performance for streaming; onDestroy releases it to pair with this
        // acquire.
        wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLock");
        wifilock.acquire();



        if (station == null)
            station = getIntent().getParcelableExtra("station");

        setContentView(R.layout.player_activity);
        findViewById(R.id.root);
        RTL1025.currentAudioPlayerActivity = this;

        audioplayerView = findViewById(R.id.audio_player_view);

        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true, inflate returns the parent, so playerView is audioplayerView
        // itself with player_view's content added.
        playerView = (RelativeLayout) inflater.inflate(R.layout.player_view, this.audioplayerView, true);

        onAirBox = findViewById(R.id.onAirBox);
        firstLabel = findViewById(R.id.firstLabel);
        secondLabel = findViewById(R.id.secondLabel);
        showImage = findViewById(R.id.showImage);
        dsImage = findViewById(R.id.dsImage);
        stationImage = findViewById(R.id.stationImage);

        playPauseButton = findViewById(R.id.playPauseButton);
        previousButton = findViewById(R.id.previousButton);
        nextButton = findViewById(R.id.nextButton);

        // Must follow the view lookups, since prepareStation writes to the labels and images.
        prepareStation(station);

        nativeContentAdView = findViewById(R.id.nativeContentView);
        skinView = findViewById(R.id.skinView);
        // The skin comes from a native ad. A content ad with images supplies its first image and
        // the luminance at pixel (5, 5). A content ad with no images, or a failed load, falls back
        // to player_background with luminance 0. An app-install ad changes nothing. Every path
        // that sets the skin ends in applyTheme.
        AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), RtlConfig.skinUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        if(ad.getImages().size() > 0) {
                            NativeAd.Image image = ad.getImages().get(0);
                            skinView.setImageDrawable(image.getDrawable());
                            nativeContentAdView.setImageView(skinView);
                            nativeContentAdView.setNativeAd(ad);
                            skinLuminance = Utils.getPixelLuminance(skinView, 5, 5);
                            applyTheme();
                        } else {
                            skinView.setImageDrawable(getDrawable(R.drawable.player_background));
                            skinLuminance = 0.0f;
                            applyTheme();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Fall back to the default background and theme.
                        skinView.setImageDrawable(getDrawable(R.drawable.player_background));
                        Log.e("ZZZ", "skin error");
                        skinLuminance = 0.0f;
                        applyTheme();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader.loadAd(new PublisherAdRequest.Builder().build());


        // The identity check skips the call when the shared manager is already the process-wide
        // default.
        if (CookieHandler.getDefault() != defaultCookieManager)
            CookieHandler.setDefault(defaultCookieManager);

    }

    /**
     * Wraps to the last audio station, so Order 0 with 4 audio stations gives 3; next wraps the
     * other way, so Order 3 gives 0. stationChange looks the index up in RTL1025.stations.
     */
    public void previousButtonClicked(View view){
        int index = station.Order - 1;
        if (index < 0)
            index = RTL1025.audioStations.size() - 1;
        stationChange(index);
    }

    public void nextButtonClicked(View view){
        int index = station.Order + 1;
        if (index >= RTL1025.audioStations.size())
            index = 0;
        stationChange(index);
    }
    /**
     * A stopped player gets the current stream prepared again, but not started.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!player.isPlaying) {
            RTL1025.audioStreamService.player.prepare(station.StreamUrl, false);
        }
    }


    /**
     * Undoes onCreate's setup: clears notifications, stops polling and the analytics session,
     * stops listening for calls and releases the Wi-Fi lock.
     */
    @Override
    public void onDestroy(){
        RTL1025.notifyManager.cancelAll();
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        Utils.stopFirebaseSession();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        wifilock.release();
    }

    /**
     * In car UI mode a toast replaces the change. Otherwise the icon switches to pause first,
     * because prepareStation starts playback.
     */
    public void stationChange(int newStationIndex){

        if (!Utils.isCarUiMode(RTL1025.applicationContext)) {

            enableBackgroundAudio = false;
            Utils.stopFirebaseSession();
            playPauseButton.setImageResource(skinLuminance > 0.5 ? R.drawable.pause_black : R.drawable.pause);
            prepareStation(RTL1025.stations.get(newStationIndex));

        }
        else{
            Toast.makeText(RTL1025.applicationContext, R.string.carplay_connected_audio, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Toggles on player.isPlaying, updating the icon, the accessibility description and the local
     * flag before pausing or starting.
     */
    public void playPauseButtonClicked(View view){
        if (!Utils.isCarUiMode(RTL1025.applicationContext)) {

            if(player.isPlaying)
            {
                playPauseButton.setImageResource(skinLuminance > 0.5 ? R.drawable.play_black : R.drawable.play);
                playPauseButton.setContentDescription("Play");
                isPlaying = false;
                player.pause();
            }
            else
            {
                playPauseButton.setImageResource(skinLuminance > 0.5 ? R.drawable.pause_black : R.drawable.pause);
                playPauseButton.setContentDescription("Pausa");
                isPlaying = true;
                player.start();
            }

        }
        else{
            Toast.makeText(RTL1025.applicationContext, R.string.carplay_connected_audio, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A light skin, such as luminance 0.7, gets the _black drawables; 0.5 or less, including the 0
     * fallback, gets the default ones.
     */
    public void applyTheme(){
        if (skinLuminance > 0.5){
            dsImage.setImageResource(R.drawable.digitalspace_black);
            // The play/pause button shows the player's state.
            playPauseButton.setImageResource(player.isPlaying ? R.drawable.pause_black : R.drawable.play_black);
            previousButton.setImageResource(R.drawable.previous_black);
            nextButton.setImageResource(R.drawable.next_black);
        }
        else{
            dsImage.setImageResource(R.drawable.digitalspace);
            playPauseButton.setImageResource(player.isPlaying ? R.drawable.pause : R.drawable.play);
            previousButton.setImageResource(R.drawable.previous);
            nextButton.setImageResource(R.drawable.next);
        }
    }

    /**
     * Handles metadata carried in the stream, with no delay, unlike polling; runOnUiThread queues
     * the updates when this runs off the UI thread.
     */
    @Override
    public void onMetadataChange(String data){
        nowOnAir = PlayerViewController.processMetadata(data);
        if (PlayerViewController.hasChanged) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOnAirBox(nowOnAir, 1000.0f);
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (RtlConfig.IsSongChangeNotified) {
                            OnAirNotification.sendNotification(nowOnAir);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Pauses while a call rings or is active, and resumes afterwards only if audio was playing
     * when the call began.
     */
    private class CallStateListener extends PhoneStateListener {
        private int lastCallState;
        private boolean wasPlayingOnCall;

        CallStateListener() {
            lastCallState = TelephonyManager.CALL_STATE_IDLE;
            wasPlayingOnCall = false;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Taken only when the call begins, so going from ringing to off-hook keeps
                    // the state from before the ringing.
                    if (lastCallState == TelephonyManager.CALL_STATE_IDLE)
                        wasPlayingOnCall = player.isPlaying;
                    lastCallState = state;
                    playPauseButton.setImageResource(skinLuminance > 0.5 ? R.drawable.play_black : R.drawable.play);
                    player.pause();
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // For example, a ringing call during playback sets wasPlayingOnCall and
                    // pauses; off-hook keeps the flag, and idle resumes. An idle report while
                    // already idle does nothing.
                    if (wasPlayingOnCall && lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                        playPauseButton.setImageResource(skinLuminance > 0.5 ? R.drawable.pause_black : R.drawable.pause);
                        player.start();
                    }
                    lastCallState = state;
                    break;
            }
        }
    }
}
