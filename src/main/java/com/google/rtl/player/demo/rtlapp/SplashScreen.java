/*
 * Launch activity that fills the shared static state in RTL1025 and RtlConfig, then opens
 * VideoPrerollPlayer once a station list has been parsed. onCreate starts a chain of CallAPI
 * requests that onLoadedArray continues tag by tag, reads package and device details and, when a
 * network is present, applies remote config before getChannels downloads the station list.
 * getChannels saves the raw response in shared preferences and falls back to that saved copy when
 * the download fails; parseChannels splits and orders the stations and then calls startApp, which
 * leaves after two seconds. Alongside this it fetches and stores the two Thron ids when either is
 * missing, and sets up analytics, fonts, anonymous sign-in and the stored user login. With no
 * network only a toast is shown, so getChannels and startApp are not reached from this class.
 */
package com.google.rtl.player.demo.rtlapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Station;
import com.google.rtl.player.demo.Utils;
import com.google.rtl.player.demo.rtlapp.adv.VideoPrerollPlayer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements CallAPI.Listener {
    /**
     * Assigned only on the network branch of onCreate, so it stays null when the device starts
     * offline.
     */
    public FirebaseRemoteConfig remoteConfig;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * A single instance carries all four chained requests; onLoadedArray starts each next one with
     * a new tag.
     */
    public CallAPI callAPI = new CallAPI();
    /**
     * The "default" preferences file holds thronContactId, thronDeviceId and the cached station
     * JSON under stationJsonResponse.
     */
    public SharedPreferences sharedPref = null;
    public ProgressBar progressBar;
    /**
     * Set once when the class is initialised, so every URL that appends it as "?_=" gets the same
     * value for the rest of the process.
     */
    public static String randomNumber = Long.toString(System.currentTimeMillis());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: sharedPref, and the toast in the remote config failure listener, read
        // this static context.
        RTL1025.applicationContext = getApplicationContext();
        sharedPref = RTL1025.applicationContext.getSharedPreferences("default", Context.MODE_PRIVATE);

        // The listener is added before execute so the "extra" result reaches onLoadedArray, which
        // starts the rest of the chain.
        callAPI.addListener(this);
        callAPI.execute(RtlConfig.ExtraList, "extra");

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Sets up the shared ImageLoader singleton that other screens then use without configuring
        // it again.
        ImageLoader.getInstance().init(config);

        setContentView(R.layout.splash_screen);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        sharedPref = RTL1025.applicationContext.getSharedPreferences("default", Context.MODE_PRIVATE);

        // An empty default here makes the check further down request new ids.
        RtlConfig.ThronContactId = sharedPref.getString("thronContactId", "");
        RtlConfig.ThronDeviceId = sharedPref.getString("thronDeviceId", "");

        //close any previous Nielsen sdk instance before initializing it again
        RtlConfig.IsSongChangeNotified = true;
        if(RtlConfig.nielsenAppSdk != null) {
            RtlConfig.nielsenAppSdk.close();
            RtlConfig.nielsenAppSdk = null;
        }

        //Nielsen analytics
        NielsenSdk nielsenSdk = new NielsenSdk();
        nielsenSdk.initialize();

        //android specific properties
        RTL1025.packageName = this.getPackageName();
        try {
            RTL1025.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Pads with zeros, drops the dots and keeps four digits, e.g. "2.3.1" becomes
            // "2.3.10000", then "2310000", then 2310.
            RTL1025.versionAsInteger = Integer.parseInt((RTL1025.version + "0000").replace(".","").substring(0, 4));
            RTL1025.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            RTL1025.currentApiVersion = android.os.Build.VERSION.SDK_INT;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // True for the large and xlarge size classes, because these compare at or above
        // SCREENLAYOUT_SIZE_LARGE.
        RTL1025.isTablet = ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // A snapshot of the music stream volume taken once at launch.
        RTL1025.currentVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Checked only here at startup; a connection that comes up later does not rerun the remote
        // config and channel steps.
        RTL1025.hasNetwork = (activeNetwork != null && activeNetwork.isConnected());

        if(!RTL1025.hasNetwork) {
            Toast.makeText(getApplicationContext(),getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
        } else {
            //Remote config
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // Default settings with no custom fetch interval.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

            // The fetch only starts once the settings are applied. Values taken in the success
            // callback overwrite RtlConfig, and the channels are fetched once the fetch has ended,
            // so getChannels uses the remote StreamingChannelList, or the built-in one if it failed.
            remoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(
                    task -> remoteConfig.fetchAndActivate().addOnSuccessListener(
                            activated -> {
                                String streamingChannelList = remoteConfig.getString("streamingChannelList");
                                // Empty remote values keep the built-in RtlConfig value for this
                                // and the other keys guarded the same way.
                                if(!streamingChannelList.equals(""))RtlConfig.StreamingChannelList = streamingChannelList;

                                // Any positive value enables the button; zero or a missing key
                                // disables it.
                                RtlConfig.ContestButtonEnabled = remoteConfig.getLong("contestButtonEnabled")>0;
                                RtlConfig.ContestEnabledVersion = (int)remoteConfig.getLong("contestEnabledVersion");
                                // The contest keys and the station metadata keys are overwritten
                                // even when the remote value is empty, unlike the guarded keys.
                                RtlConfig.ContestTermsUrl = remoteConfig.getString("contestTermsUrl") + "?_="+randomNumber;
                                RtlConfig.ContestUploadUrl = remoteConfig.getString("contestUploadUrl");
                                RtlConfig.ContestButtonIconUrl = remoteConfig.getString("contestButtonIconUrl") + "?_="+randomNumber;

                                String vastUrl = remoteConfig.getString("vastUrl");
                                if(!vastUrl.equals(""))RtlConfig.vastUrl = vastUrl;

                                String whUrl = remoteConfig.getString("whUrl");
                                if(!whUrl.equals(""))RtlConfig.whUrl = whUrl;

                                RtlConfig.StationMetadataUrl = remoteConfig.getString("stationMetadataUrl");
                                RtlConfig.MetadataDelay = (int)remoteConfig.getLong("metadataDelay");

                                String thronHookDeviceUrl = remoteConfig.getString("thronHookDeviceUrl");
                                if(!thronHookDeviceUrl.equals(""))RtlConfig.ThronHookDeviceUrl = thronHookDeviceUrl;

                                String thronEmitterUrl = remoteConfig.getString("thronEmitterUrl");
                                if(!thronEmitterUrl.equals(""))RtlConfig.ThronEmitterUrl = thronEmitterUrl;

                                String thronClientId = remoteConfig.getString("thronClientId");
                                if(!thronClientId.equals(""))RtlConfig.ThronClientId = thronClientId;


                                String overrideCarplayLabels = remoteConfig.getString("overrideCarplayLabels");
                                if(!overrideCarplayLabels.equals(""))RtlConfig.carplayLabels = overrideCarplayLabels;

                                String eventCategoriesToSkip = remoteConfig.getString("eventCategoriesToSkip");
                                if(!eventCategoriesToSkip.equals("")) {
                                    // Expects comma-separated integers, e.g. "3,7" or "3, 7" gives
                                    // {3, 7}. A non-numeric entry is passed over.
                                    String[] eventCategoriesToSkipArray = eventCategoriesToSkip.split(",");
                                    // Cleared only when the remote string is non-empty, so an
                                    // empty value keeps the current list.
                                    RTL1025.skipEventCategories.clear();
                                    for (int i = 0; i < eventCategoriesToSkipArray.length; i++) {
                                        try {
                                            RTL1025.skipEventCategories.add(Integer.valueOf(eventCategoriesToSkipArray[i].trim()));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                    ).addOnFailureListener(e -> {
                        // Only the error is reported here; the complete listener below still calls
                        // getChannels with the built-in list.
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(RTL1025.applicationContext, R.string.remote_config_fetch_error, Toast.LENGTH_LONG).show();
                    }).addOnCompleteListener(
                            //Get channels info
                            fetched -> getChannels())
            );
        }

        // Either id missing is enough to request both again.
        if("".equals(RtlConfig.ThronContactId) || "".equals(RtlConfig.ThronDeviceId)) {
            AsyncHttpClient client = new AsyncHttpClient();
            // Ten second connect timeout for the id request.
            client.setConnectTimeout(10000);

            client.get(RtlConfig.ThronHookDeviceUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String strResponse = new String(response, "UTF-8");
                        JSONObject call = new JSONObject(strResponse);
                        // Ids are stored only for an "OK" result; optString gives an empty string
                        // for a missing key, so such ids are requested again on the next launch.
                        if (call.optString("resultCode").equals("OK")) {
                            RtlConfig.ThronContactId = call.optString("contactId");
                            RtlConfig.ThronDeviceId = call.optString("deviceId");

                            //update shared preferences
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("thronContactId", RtlConfig.ThronContactId);
                            editor.putString("thronDeviceId", RtlConfig.ThronDeviceId);
                            editor.apply();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Nothing is written to preferences on failure, so the next launch retries.
                    RtlConfig.ThronContactId = "";
                    RtlConfig.ThronDeviceId = "";
                }
            });

        }

        // Built right away, before the id request above can answer, so it takes the stored ids or
        // empty ones.
        RtlConfig.ThronAnalytics = new Thron(getApplicationContext());

        // Typefaces are loaded once and kept in static fields for the other screens.
        RTL1025.futuraBlack = ResourcesCompat.getFont(SplashScreen.this,R.font.futuraextrabold);
        RTL1025.futuraBlackItalic = ResourcesCompat.getFont(SplashScreen.this,R.font.futuraextraboldoblique);
        RTL1025.futuraBold = ResourcesCompat.getFont(SplashScreen.this,R.font.futurabold);
        RTL1025.futuraBook = ResourcesCompat.getFont(SplashScreen.this,R.font.futurabook);

        //user analytics
        RtlConfig.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        RtlConfig.isCarConnected = Utils.isCarUiMode(RTL1025.applicationContext);
        // A phone outside car UI mode gives "phone"; car mode appends a suffix to either value.
        String deviceType = (RTL1025.isTablet?"tablet":"phone")+(RtlConfig.isCarConnected?"+carplay":"");
        RtlConfig.firebaseAnalytics.setUserProperty("device_type", deviceType);

        firebaseAuth = FirebaseAuth.getInstance();
        // The listener also runs when it is registered; with no user it signs in anonymously, and
        // the next call after sign-in stores the new user.
        authStateListener = auth -> {
            FirebaseUser user = auth.getCurrentUser();
            if (user != null){
                //user is already connected
                RtlConfig.firebaseUser = user;
            }else{
                //no user yet, sign in anonymously
                auth.signInAnonymously();
            }
        };
        firebaseAuth.addAuthStateListener(authStateListener);

        //Retrieve stored user login params if any
        User.retrieveLoginParams();
        if(User.isUserLogged) {
            User.refresh();
            User.retrieveLoginParams();
        }
    }

    /**
     * Downloads the station list from RtlConfig.StreamingChannelList, which may already hold the
     * remote value, and hands the text to parseChannels.
     */
    private void getChannels() {
        // All three lists are reset here, so a relaunch in the same process lists each station once.
        RTL1025.stations = new ArrayList<Station>();
        RTL1025.audioStations = new ArrayList<Station>();
        RTL1025.videoStations = new ArrayList<Station>();
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(RtlConfig.StreamingChannelList, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String strResponse = new String(response, "UTF-8");
                    //update shared preferences
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The response is cached before parsing so onFailure can reuse it on a later
                    // launch.
                    editor.putString("stationJsonResponse", strResponse);
                    editor.apply();

                    parseChannels(strResponse);
                } catch (Exception e) {
                    // Catches anything thrown outside parseChannels' own JSONException handling,
                    // including failures in startApp.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.remote_config_fetch_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                //read from cache
                String strResponse = sharedPref.getString("stationJsonResponse", "");
                // If nothing was ever cached, the empty default does not parse as JSON and
                // parseChannels shows the error instead of starting the app.
                parseChannels(strResponse);
            }
        });
    }

    /**
     * Appends to the three lists that getChannels has just reset; startApp runs only when the
     * "data" array was read.
     */
    private void parseChannels(String strResponse) {
        try {
            JSONObject call = new JSONObject(strResponse);
            JSONArray array = call.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject objMedia = null;
                try {
                    objMedia = array.getJSONObject(i);
                    Station station = new Station(objMedia);
                    // A provisional order; it is rewritten after sorting.
                    station.Order = i;
                    RTL1025.stations.add(station);

                    // Type 1 goes to the audio list and every other type goes to the video list.
                    if (station.Type == 1) {
                        RTL1025.audioStations.add(station);
                    } else {
                        RTL1025.videoStations.add(station);
                    }
                } catch (JSONException e) {
                    // A bad entry is skipped with a toast and the loop goes on, so one broken
                    // station does not stop the launch.
                    Toast.makeText(this.getApplicationContext(), R.string.start_failed, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            //sort stations list
            Collections.sort(RTL1025.stations, new Comparator<Station>() {
                @Override
                public int compare(Station x, Station y) {
                    return x.Type - y.Type;
                }
            });
            // Order is renumbered 0, 1, 2 and so on to match the sorted list; the audio and video
            // lists keep feed order.
            int index = 0;
            for (Station station : RTL1025.stations) {
                station.Order = index;
                index++;
            }
            startApp();
        } catch (JSONException e) {
            // Reached when the text is not JSON or has no "data" array; the app then stays on this
            // screen.
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), R.string.remote_config_fetch_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs once the stations are parsed: it subscribes to the topic, creates the notification
     * channel where needed and opens the pre-roll player.
     */
    private void startApp(){
        //subscribe to notifications
        FirebaseMessaging.getInstance().subscribeToTopic("eventi");

        //Only needed on 26+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RTL1025.initializeNotificationChannel();
        }

        //move to the pre-roll player
        final Intent intent = new Intent(this, VideoPrerollPlayer.class);
        // Runs the transition two seconds after startApp is called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // finish is called before startActivity, so back navigation from the player does
                // not return here.
                finish();
                progressBar.setVisibility(View.INVISIBLE);
                startActivity(intent);
            }
        }, 2000);

    }

    /**
     * Each tag stores its array and starts the next request in the order extra, eventi, contest,
     * menu; a failed request stops the chain at that step.
     */
    public void onLoadedArray(JSONArray jsonArray, String tag) {
        if(tag.equals("extra")) {
            RTL1025.extraList = jsonArray;
            callAPI.execute(RtlConfig.EventCategoriesService, "eventi");
        }
        if(tag.equals("eventi")) {
            RTL1025.eventList = jsonArray;
            // The "contest" tag fetches NewsArticleListBreaking and the result is stored as
            // contestList.
            callAPI.execute(RtlConfig.NewsArticleListBreaking, "contest");
        }

        if(tag.equals("contest")) {
            RTL1025.contestList = jsonArray;
            callAPI.execute(RtlConfig.MainMenuList, "menu");
        }

        if(tag.equals("menu")) {
            // Last step of the chain; no further request is made.
            RTL1025.mainMenuList = jsonArray;
        }
    }

    @Override
    public void onLoadedObject(JSONObject jsonObject, String tag) {

    }
}
