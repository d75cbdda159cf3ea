/*
 * Runs the phone home screen. It splits the shared audio and video station lists into
 * direct-button stations (BroadcastType 1) and list stations. One set shows in three direct
 * buttons and a horizontal RecyclerView, and an audio/video radio group switches between the sets.
 * A Timer polls the main audio station's metadata URL every 30 seconds on a background thread and
 * posts label and image updates to the UI thread. Play handlers check the network flag refreshed
 * in onResume and the car-connection flag before opening the audio or video player. The audio
 * stream service is started and bound in onCreate, its binder is published in RTL1025, and
 * onDestroy tears everything down and ends the process.
 */
package com.google.rtl.player.demo;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.rtl.player.demo.rtlapp.HomeSelectorAdapter;
import com.google.rtl.player.demo.rtlapp.NowOnAir;
import com.google.rtl.player.demo.rtlapp.PlayerViewController;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.User;
import com.google.rtl.player.demo.rtlapp.VideoStreamPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePhone extends AppCompatActivity
{
    /**
     * Now-on-air views, assigned in onCreate; the timer task changes them only through
     * runOnUiThread.
     */
    public ImageView onAirBoxImage;
    public TextView onAirLabel;
    public TextView onAirShowLabel;
    public TextView onAirSpeakerLabel;

    /**
     * Row holding the three direct buttons; onConfigurationChanged hides it in phone landscape.
     */
    public RelativeLayout homeSelectorDirect;
    public ImageButton directButton1;
    public ImageButton directButton2;
    public ImageButton directButton3;
    public TextView selectorBoxLabel;
    public RecyclerView homeSelector;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Both adapters are built once in onCreate, each over its own list, and the radio group swaps
     * them in and out of homeSelector.
     */
    private RecyclerView.Adapter hsAdapterAudio;
    private RecyclerView.Adapter hsAdapterVideo;
    public RadioGroup homeSelectorGroup;
    public RadioButton homeSelectorAudio;
    public RadioButton homeSelectorVideo;

    /**
     * Kept so onDestroy stops the same service that onCreate started and bound.
     */
    public Intent audioStreamServiceIntent;
    /**
     * Set and cleared only by the service connection callbacks at the bottom of the class.
     */
    public boolean isAudioStreamServiceConnected = false;

    /**
     * Replaced on every timer run from the Timer thread, then read on the UI thread by the posted
     * Runnable.
     */
    private NowOnAir nowOnAir = new NowOnAir();
    /**
     * First audio station, or null when that list is empty; its Name is the show-label fallback
     * and playRtlFM plays it.
     */
    private Station mainStation = null;
    /**
     * Stays empty when there is no main station, and then the timer is never scheduled.
     */
    private String metadataUrl = "";

    //set scheduler
    private Timer metadataTimer = new Timer();
    /**
     * Runs on the Timer's own thread, so it only fetches here; view updates are posted to the UI
     * thread because Android views may only be touched from the thread that created them.
     */
    private TimerTask metadataTimerTask= new TimerTask() {
        @Override
        public void run() {
            nowOnAir = PlayerViewController.fetchMetadata(metadataUrl);
            // Views are refreshed only when PlayerViewController's static hasChanged flag reads
            // true after the fetch, so an unchanged poll does no UI work.
            if (PlayerViewController.hasChanged)
            {
                try
                {
                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    HomePhone.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // An empty show name falls back to the main station's name; either
                                // text is uppercased.
                                onAirShowLabel.setText(((!nowOnAir.ShowName.equals("")) ? Utils.stripParenthesis(nowOnAir.ShowName) : mainStation.Name).toUpperCase());
                                // Speakers render as "con " + speakers + " ", e.g. "A B" gives
                                // "con A B "; an empty value clears the label.
                                onAirSpeakerLabel.setText((!nowOnAir.ShowSpeakers.equals("")) ? "con " + nowOnAir.ShowSpeakers + " " : "");
                                // With no picture URL the placeholder replaces any earlier show
                                // image, so a previous show's picture is not left on screen.
                                if (!nowOnAir.ShowPictureUrl.equals(""))
                                {
                                    imageLoader.displayImage(nowOnAir.ShowPictureUrl, onAirBoxImage);
                                }
                                else {
                                    onAirBoxImage.setImageResource(R.drawable.placeholder);
                                }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * List stations (BroadcastType other than 1) shown in the RecyclerView; the fm lists declared
     * further down hold the direct-button stations.
     */
    public ArrayList<Station> dsAudioStations = new ArrayList<>();
    public ArrayList<Station> dsVideoStations = new ArrayList<>();

    public ImageButton communityButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All field initializers, including fmAudioStations and fmVideoStations declared lower
        // down, run before onCreate, so these lists already exist. Each station lands in exactly
        // one list: BroadcastType 1 goes to the direct-button list, any other value to the list
        // adapter's.
        for (Station station:
          RTL1025.audioStations)
        {
            if (station.BroadcastType == 1)
            {
                fmAudioStations.add(station);
            }
            else
            {
                dsAudioStations.add(station);
            }
        }

        for (Station station:
                RTL1025.videoStations)
        {
            if (station.BroadcastType == 1)
            {
                fmVideoStations.add(station);
            }
            else
            {
                dsVideoStations.add(station);
            }
        }

        // get(0) throws on an empty audio list; the catch shows a toast and leaves mainStation
        // null and metadataUrl empty.
        try
        {
            mainStation = RTL1025.audioStations.get(0);
            metadataUrl = mainStation.MetadataUrl;
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), R.string.noStation, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.home_phone);

        // Stored statically so onDestroy can cancel every notification.
        RTL1025.notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioStreamServiceIntent = new Intent(this, AudioStreamService.class);
        // A started service keeps running after unbind until stopService is called, which is why
        // onDestroy does both.
        startService(audioStreamServiceIntent);
        bindService(audioStreamServiceIntent, audioStreamServiceConnection, BIND_AUTO_CREATE);

        if (!metadataUrl.equals(""))
        {
            // Delay 0 makes the first fetch run at once; after that it repeats every 30*1000 =
            // 30000 ms.
            metadataTimer.scheduleAtFixedRate(metadataTimerTask, 0, 30*1000/*30sec*/);
        }

        onAirBoxImage = findViewById(R.id.onAirBoxImage);
        onAirLabel = findViewById(R.id.onAirLabel);
        onAirShowLabel = findViewById(R.id.onAirShowLabel);
        onAirSpeakerLabel = findViewById(R.id.onAirSpeakerLabel);

        homeSelectorDirect = findViewById(R.id.homeSelectorDirect);
        directButton1 = findViewById(R.id.directButton1);
        directButton2 = findViewById(R.id.directButton2);
        directButton3 = findViewById(R.id.directButton3);
        selectorBoxLabel = findViewById(R.id.selectorBoxLabel);
        homeSelector = findViewById(R.id.homeSelector);
        homeSelector.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Video is the starting set for both the direct buttons and the adapter chosen below; the
        // radio group switches the two together.
        initializeDirectButtonsVideo();
        // set RecyclerView layout manager
        homeSelector.setLayoutManager(layoutManager);

        // set RecyclerView adapter
        hsAdapterAudio = new HomeSelectorAdapter(dsAudioStations);
        hsAdapterVideo = new HomeSelectorAdapter(dsVideoStations);
        homeSelector.setAdapter(hsAdapterVideo);

        // Posted so the scroll runs after the RecyclerView has been attached and laid out.
        homeSelector.post(new Runnable()
        {
            @Override
            public void run() {
                homeSelector.scrollToPosition(0);
            }
        });

        homeSelectorAudio = findViewById(R.id.homeSelectorAudio);
        homeSelectorVideo = findViewById(R.id.homeSelectorVideo);
        homeSelectorGroup = findViewById(R.id.homeSelectorType);
        // Each change swaps the direct buttons and the adapter as a pair. requireNonNull throws if
        // no adapter is set, and that, like any other exception here, is only logged.
        homeSelectorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId)
            {
                try
                {
                    if (checkedId == R.id.homeSelectorAudio)
                    {
                        initializeDirectButtonsAudio();
                        homeSelector.setAdapter(hsAdapterAudio);
                        Objects.requireNonNull(homeSelector.getAdapter()).notifyDataSetChanged();
                    }
                    else
                    {
                        initializeDirectButtonsVideo();
                        homeSelector.setAdapter(hsAdapterVideo);
                        Objects.requireNonNull(homeSelector.getAdapter()).notifyDataSetChanged();
                    }
                    // Both branches reset the list to its first item; posting lets the new adapter
                    // lay out first.
                    homeSelector.post(new Runnable() {
                        @Override
                        public void run() {
                            if (checkedId == R.id.homeSelectorAudio)
                            {
                                homeSelector.scrollToPosition(0);
                            }
                            else
                            {
                                homeSelector.scrollToPosition(0);
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.e("home", e.getMessage());
                }
            }
        });
    }

    /**
     * initialize Direct buttons contents
     */
    public void initializeDirectButtonsAudio()
    {
        // Button i takes fmAudioStations index i. ArrayList.get throws past the end, so with two
        // stations buttons 1 and 2 are set, get(2) throws and the toast shows. Button 3 then keeps
        // whatever image and tag it had before. The null checks only skip null elements.
        try
        {
            if (fmAudioStations.get(0) != null)
            {
                directButton1.setImageBitmap(fmAudioStations.get(0).Image);
                directButton1.setContentDescription(getString(R.string.audio_channel_content_descriptor)+ fmAudioStations.get(0).Name);
                directButton1.setTag(fmAudioStations.get(0));
            }

            if (fmAudioStations.get(1) != null)
            {
                directButton2.setImageBitmap(fmAudioStations.get(1).Image);
                directButton2.setContentDescription(getString(R.string.audio_channel_content_descriptor)+ fmAudioStations.get(1).Name);
                directButton2.setTag(fmAudioStations.get(1));
            }

            if (fmAudioStations.get(2) != null)
            {
                directButton3.setImageBitmap(fmAudioStations.get(2).Image);
                directButton3.setContentDescription(getString(R.string.audio_channel_content_descriptor)+ fmAudioStations.get(2).Name);
                directButton3.setTag(fmAudioStations.get(2));
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), R.string.errorLoadingStations, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as the audio version, reading fmVideoStations and using the video content
     * description.
     */
    public void initializeDirectButtonsVideo()
    {
        try
        {
            if (fmVideoStations.get(0) != null)
            {
                directButton1.setImageBitmap(fmVideoStations.get(0).Image);
                directButton1.setContentDescription(getString(R.string.video_channel_content_descriptor)+ fmVideoStations.get(0).Name);
                directButton1.setTag(fmVideoStations.get(0));
            }

            if (fmVideoStations.get(1) != null)
            {
                directButton2.setImageBitmap(fmVideoStations.get(1).Image);
                directButton2.setContentDescription(getString(R.string.video_channel_content_descriptor)+ fmVideoStations.get(1).Name);
                directButton2.setTag(fmVideoStations.get(1));
            }

            if (fmVideoStations.get(2) != null)
            {
                directButton3.setImageBitmap(fmVideoStations.get(2).Image);
                directButton3.setContentDescription(getString(R.string.video_channel_content_descriptor)+ fmVideoStations.get(2).Name);
                directButton3.setTag(fmVideoStations.get(2));
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), R.string.errorLoadingStations, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Android calls this only for changes the activity is declared to handle itself. Tablets keep
     * the direct row in every orientation, and an undefined orientation leaves visibility
     * unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (!RTL1025.isTablet)
        {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                homeSelectorDirect.setVisibility(View.GONE);
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                homeSelectorDirect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // check whether user is logged or not
        communityButton = findViewById(R.id.communityButton);
        // The icon is reset on every resume so it follows changes to User.isUserLogged made while
        // this screen was paused.
        if (User.isUserLogged) communityButton.setImageResource(R.drawable.user_logged);
        else communityButton.setImageResource(R.drawable.user);

        // home screen tracing with Nielsen SDK
        if (!RtlConfig.nielsenHomeTraced && RtlConfig.nielsenAppSdk != null)
        {
            // The static flag makes the home screen report once per process. It is set only after
            // loadMetadata returns, so a JSONException leaves it false and the next resume tries
            // again.
            try
            {
                JSONObject nielsenMetadata = new JSONObject()
                        .put("type", "static")
                        .put("section", "home_RTL_Android")
                        .put("assetid", "home");
                RtlConfig.nielsenAppSdk.loadMetadata(nielsenMetadata);
                RtlConfig.nielsenHomeTraced = true;
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        // check network status
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // hasNetwork is refreshed on each resume and read by the play handlers.
        RTL1025.hasNetwork = networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onDestroy()
    {
        // Teardown releases the service and stops the timer thread, then clears notifications,
        // closes the Nielsen SDK and ends the process with System.exit(0), so static state in
        // RTL1025 and RtlConfig does not outlive this screen.
        unbindService(audioStreamServiceConnection);
        stopService(audioStreamServiceIntent);
        metadataTimer.cancel();
        super.onDestroy();
        RTL1025.notifyManager.cancelAll();
        finishAffinity();
        if (RtlConfig.nielsenAppSdk != null)
        {
            RtlConfig.nielsenAppSdk.close();
            RtlConfig.nielsenAppSdk = null;
        }
        System.exit(0);
    }

    /**
     * The three lists are passed as their toString() text, not as objects.
     */
    public void showMainMenu(View view)
    {
        Intent mainMenu = new Intent(this, MainMenuList.class);
        mainMenu.putExtra("MainMenuList", RTL1025.mainMenuList.toString());
        mainMenu.putExtra("ExtraList", RTL1025.extraList.toString());
        mainMenu.putExtra("EventList", RTL1025.eventList.toString());
        startActivity(mainMenu);
    }

    public void showCommunityView(View view){
        Intent communityView = new Intent(this, CommunityView.class);
        startActivity(communityView);
    }


    // Audio player start
    public ArrayList<Station> fmAudioStations = new ArrayList<>();

    /**
     * Hands the whole station to PlayerActivity as the "station" extra; playback itself happens in
     * that activity.
     */
    public void playAudioStation(Station station)
    {
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("station", station);
        startActivity(player);
    }
    // Audio player end


    public ArrayList<Station> fmVideoStations = new ArrayList<>();

    /**
     * Audio playback is paused before video starts, once the stream service is bound:
     * audioStreamService is set only in onServiceConnected, and before that nothing plays.
     */
    public void playVideoStation(Station station)
    {
        // Guarded because the static service field is null until onServiceConnected runs and again
        // after a disconnect.
        if (RTL1025.audioStreamService != null)
            RTL1025.audioStreamService.player.pause();
        // The video player receives name, stream URL and tracking code as three separate extras
        // rather than the Station itself.
        Intent videoPlayer = new Intent(this, VideoStreamPlayer.class);
        videoPlayer.putExtra("station_name", station.Name);
        videoPlayer.putExtra("streamUri", station.StreamUrl);
        videoPlayer.putExtra("thron_tracking_code", station.ThronTrackingCode);
        startActivity(videoPlayer);
    }

    /**
     * Plays mainStation; any exception while starting the player shows the noStation toast
     * instead.
     */
    public void playRtlFM(View view)
    {
        // hasNetwork is a nullable Boolean, so it is null-checked here.
        if (RTL1025.hasNetwork!=null && RTL1025.hasNetwork)
        {
            // check if any carplay is connected
            if (!RtlConfig.isCarConnected)
            {
                try
                {
                    playAudioStation(mainStation);
                }
                catch (Exception ex)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.noStation), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_audio), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.needNetwork), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the first video station; as in the other handlers, the network is checked before the
     * car connection.
     */
    public void playRadiovisione(View view)
    {
        if (!RTL1025.hasNetwork)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.needNetwork), Toast.LENGTH_LONG).show();
        }
        else
        {
            // check if any carplay is connected
            if (!RtlConfig.isCarConnected)
            {
                playVideoStation(RTL1025.videoStations.get(0));
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_video), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void directButtonClicked(View view)
    {
        // The tag is the Station set by initializeDirectButtonsAudio or
        // initializeDirectButtonsVideo. A button left without one, when there are fewer than three
        // stations, does nothing.
        Station station = (Station)view.getTag();
        if (station == null)
            return;

        if (!RTL1025.hasNetwork)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.needNetwork), Toast.LENGTH_LONG).show();
        }
        else
        {
            // check if any carplay is connected
            if (!RtlConfig.isCarConnected)
            {
                // Type 1 opens the audio player; every other value opens the video player.
                if (station.Type == 1)
                    playAudioStation(station);
                else
                    playVideoStation(station);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_audio), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same routing as directButtonClicked, for the station taken from the tapped list item's tag;
     * the network check treats a null flag as offline.
     */
    public void homeSelectorTapped(View view)
    {
        Station station = (Station)view.getTag();

        if (!(RTL1025.hasNetwork != null && RTL1025.hasNetwork))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.needNetwork), Toast.LENGTH_LONG).show();
        }
        else
        {
            // check if any carplay is connected
            if (!RtlConfig.isCarConnected)
            {
                if (station.Type == 1)
                    playAudioStation(station);
                else
                    playVideoStation(station);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_audio), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callbacks run on the main thread. The cast works only for the local binder of an in-process
     * AudioStreamService. The service is stored statically so playVideoStation can pause it.
     */
    private ServiceConnection audioStreamServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioStreamService.AudioStreamServiceBinder asBinder = (AudioStreamService.AudioStreamServiceBinder)service;
            RTL1025.audioStreamService = asBinder.getService();
            isAudioStreamServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this when the service's process ends unexpectedly, not on
            // unbindService; clearing the field makes playVideoStation skip the pause.
            RTL1025.audioStreamService = null;
            isAudioStreamServiceConnected = false;
        }
    };
}
