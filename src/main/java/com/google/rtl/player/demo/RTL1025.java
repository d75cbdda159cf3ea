/*
 * Process-wide holder of public static state that other classes read and write directly:
 * typefaces, JSON lists, station lists, the shared AudioStreamService, notification objects and
 * the current player screens. onCreate registers this object with the process lifecycle. ShutUp
 * silences the shared player and stops the current audio screen's metadata timer.
 * initializeNotificationChannel creates a silent, minimum-importance notification channel on
 * Android O and later.
 */
package com.google.rtl.player.demo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class RTL1025 extends Application implements LifecycleObserver{


    /**
     * Compared with VERSION_CODES.O in initializeNotificationChannel; while it is still 0, that
     * method creates nothing.
     */
    public static int currentApiVersion;
    public static Typeface futuraBook = null;
    public static Typeface futuraBold = null;
    public static Typeface futuraBlack = null;
    public static Typeface futuraBlackItalic = null;
    /**
     * Set by PlayerActivity.onCreate to the activity itself; PodcastProgram and
     * initializeNotificationChannel dereference it.
     */
    public static Context applicationContext = null;
    public static String LOGINPARAMS = "rtlapp.login.params";
    public static JSONArray weeklySchedule = null;
    public static JSONArray extraList = new JSONArray();
    public static JSONArray highlistsList = new JSONArray();
    public static JSONArray breakingList = new JSONArray();
    public static JSONArray extraContestList = new JSONArray();
    public static JSONArray contestList = new JSONArray();
    public static JSONArray mainMenuList = new JSONArray();
    public static JSONArray eventList = new JSONArray();
    /**
     * Starts with the entries -1 and 3.
     */
    public static ArrayList<Integer> skipEventCategories = new ArrayList<Integer>(Arrays.asList(-1, 3));
    public static String version = "";
    public static int versionAsInteger = 0;
    public static String packageName;
    public static int versionCode = 0;
    public static Boolean isTablet = false;
    public static int currentVolume = 0;
    public static NotificationManager notifyManager;
    public static Boolean hasNetwork = false;
    public static VideoStreamPlayer currentVideoPlayerActivity;
    /**
     * Set by PlayerActivity.onCreate and used by ShutUp to reach the screen's timer.
     */
    public static PlayerActivity currentAudioPlayerActivity;
    public static MediaRouter.RouteInfo selectedRoute;
    public static CastDevice selectedDevice;
    public static Boolean isPrerollEnabled = true;
    /**
     * PlayerActivity bounds station indices by audioStations but fetches them from stations.
     */
    public static List<Station> stations = new ArrayList<>();
    public static List<Station> audioStations = new ArrayList<>();
    public static List<Station> videoStations = new ArrayList<>();
    /**
     * Its player must exist before PlayerActivity.onCreate, which reads it directly.
     */
    public static AudioStreamService audioStreamService;
    public static NotificationChannelGroup notificationChannelGroup = null;
    public static NotificationChannel notificationChannel = null;
    public static RemoteViews notificationView;
    public static Notification.Builder notificationBuilder;


    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static void ShutUp(){

        // Does nothing until both the service and its player exist. Otherwise it pauses playback
        // and, when a player screen is registered, cancels that screen's timer, which stays
        // unusable until prepareStation makes a new one.
        if (audioStreamService != null && audioStreamService.player != null) {
            audioStreamService.player.pause();
            if (RTL1025.currentAudioPlayerActivity != null) {
                if (RTL1025.currentAudioPlayerActivity.timer != null)
                    RTL1025.currentAudioPlayerActivity.timer.cancel();
                RTL1025.currentAudioPlayerActivity.enableBackgroundAudio = false;
            }
        }
    }

    public static void initializeNotificationChannel(){
        // Notification channels exist only from Android O onwards.
        if(currentApiVersion >= android.os.Build.VERSION_CODES.O) {


            NotificationManager notifyManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);

            // The group and the channel share one id, and that id also serves as their display
            // name.
            CharSequence name = RtlConfig.notificationChannelId;
            notifyManager.createNotificationChannelGroup((new NotificationChannelGroup(RtlConfig.notificationChannelId, name)));
            // Minimum importance, together with a zero vibration pattern, no sound and no badge,
            // keeps the stream service's notification silent.
            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel notificationChannel = new NotificationChannel(RtlConfig.notificationChannelId, name, importance);
            notificationChannel.setGroup(RtlConfig.notificationChannelId);
            notificationChannel.setDescription("audio-stream-service");
            notificationChannel.setVibrationPattern(new long[]{ 0 });
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notifyManager.createNotificationChannel(notificationChannel);
        }
    }







}
