/*
 * Exposes radio stations and podcast episodes to car and media hosts as a browsable tree and plays
 * the chosen item through an AudioPlayer. onCreate builds the two fixed root entries and starts
 * HTTP requests that fill the station list, the program list and, per program, its episode list;
 * each reply triggers notifyChildrenChanged so hosts reload. onLoadChildren turns those lists into
 * media items whose extras carry everything needed to play them, and records the last playable
 * list browsed in currentParent. The session callback reads those extras to start playback and
 * uses currentParent and currentIndex to pick the station or episode for skip commands. It also
 * reacts to audio focus changes and to metadata arriving from the stream.
 */
package com.google.rtl.player.demo;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.rtl.player.demo.rtlapp.NowOnAir;
import com.google.rtl.player.demo.rtlapp.PlayerViewController;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarPlayService extends MediaBrowserServiceCompat {

    /**
     * Created in onCreate; its token is published there so hosts can connect, and it is released
     * in onDestroy.
     */
    private MediaSessionCompat session;
    private MediaSessionCallback sessionCallback;
    private AudioManager audioManager;

    /**
     * Replaced by a new instance on every play request; the constructor's instance is only
     * released on the next play or in onDestroy.
     */
    private AudioPlayer carPlayer;

    /**
     * The two browsable entries shown at "root", built once in onCreate from carplayLabel.
     */
    private List<MediaBrowserCompat.MediaItem>   rootItems;

    /**
     * Last parent id browsed other than "root" and "podcast": either "streaming" or a program
     * PrettyId. Play and skip commands go by it.
     */
    private String currentParent;
    /**
     * Title of the station last played, reused as the suffix of the artist line and as a fallback
     * title in onMetadataChange.
     */
    private String stationName;

    /**
     * Only API entries of Type 1 with DataInStream set, in API order.
     */
    private ArrayList<Station>                         stations;
    private ArrayList<PodcastProgram>           podcastPrograms;
    /**
     * Episodes keyed by program PrettyId, the same id a host passes to onLoadChildren when it
     * opens a program.
     */
    private HashMap<String, ArrayList<PodcastItem>> podcastItems;

    /**
     * Position of the playing item within the list currentParent selects; skip commands step it by
     * one.
     */
    private int currentIndex;

    /**
     * Labels for the two root entries, split from RtlConfig.carplayLabels; getRootItems reads
     * indexes 0 and 1.
     */
    private String[] carplayLabel = null;

    /**
     * Chooses which pair of playback states onPlay and onPause publish: the podcast pair with
     * custom skip actions, or the station pair with previous and next.
     */
    private boolean currentIsPodcast;
    /**
     * Episode length, scaled by 1000 in onCustomAction to the unit of the position. The starting
     * value 1 gives a limit of 1000, so skipping forward does nothing before an episode has been
     * played.
     */
    private int currentPodcastDuration;
    /**
     * Seek steps in the unit of carPlayer.position(); only the forward step changes per episode.
     */
    private int skipBackInterval;
    private int skipForwardInterval;


    public CarPlayService() {
        currentParent =  "root";
        carPlayer = new AudioPlayer();
        stationName = "";
        stations = new ArrayList<Station>();
        podcastPrograms = new ArrayList<PodcastProgram>();
        podcastItems = new HashMap<String, ArrayList<PodcastItem>>();
        currentIndex = 0;
        currentIsPodcast = false;

        skipBackInterval = 15000;
        skipForwardInterval = 15000;
        currentPodcastDuration = 1;
    }


    /**
     * Runs once when the service starts. The steps are ordered: the labels must be split before
     * getRootItems reads them, the session token must be set before hosts can connect, and
     * ImageLoader must be initialised before onMetadataChange loads artwork.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Shared statics may still be unset when a host starts this service without the app UI, so
        // they are filled here only if missing.
        if (RTL1025.applicationContext == null) RTL1025.applicationContext = getApplicationContext();
        if (RtlConfig.firebaseAnalytics == null) RtlConfig.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        boolean isCarUiMode = Utils.isCarUiMode(RTL1025.applicationContext);
        // Gives values such as "phone", "tablet" or "phone+carplay".
        String deviceType = (RTL1025.isTablet? "tablet" : "phone") + (isCarUiMode ? "+carplay":"");
        RtlConfig.firebaseAnalytics.setUserProperty("device_type", deviceType);

        // split takes a regular expression, so the pipe is escaped to split on the literal
        // character.
        carplayLabel = RtlConfig.carplayLabels.split("\\|");

        rootItems = getRootItems();
        // Both loads are asynchronous; until they answer, the "streaming" and "podcast" lists come
        // back empty.
        getChannels();
        getPodcastPrograms();

        audioManager = (AudioManager) RTL1025.applicationContext.getSystemService(AUDIO_SERVICE);

        session = new MediaSessionCompat(this, "CarPlayService");
        setSessionToken(session.getSessionToken());
        sessionCallback = new MediaSessionCallback();
        session.setCallback(sessionCallback);
        // Lets the session receive media buttons and transport controls, which reach
        // MediaSessionCallback.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .build();
        ImageLoader.getInstance().init(config);
    }


    /**
     * Both entries are browsable, so selecting one makes the host call onLoadChildren with
     * "streaming" or "podcast".
     */
    private List<MediaBrowserCompat.MediaItem> getRootItems() {

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // One builder is reused; each build() call takes the fields set just before it, so the
        // second entry gets its own id and title.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        MediaDescriptionCompat streamingDescription = builder.setMediaId("streaming").setTitle(carplayLabel[0]).build();
        MediaBrowserCompat.MediaItem streamingMediaItem = new MediaBrowserCompat.MediaItem(streamingDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        items.add(streamingMediaItem);

        MediaDescriptionCompat podcastDescription = builder.setMediaId("podcast").setTitle(carplayLabel[1]).build();
        MediaBrowserCompat.MediaItem podcastMediaItem = new MediaBrowserCompat.MediaItem(podcastDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        items.add(podcastMediaItem);

        return items;
    }


    // Load the station list from the API
    private void getChannels() {
        AsyncHttpClient client = new AsyncHttpClient();
        // A missing or non-array "data" field raises JSONException, which the outer catch reports
        // with a toast.
        client.get(RtlConfig.StreamingChannelList, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String content = null;

                try {
                    content = new String(bytes, "UTF-8");

                    JSONObject data = new JSONObject(content);
                    JSONArray stationsJS = data.getJSONArray("data");
                    if (stationsJS != null) {
                        for (int i = 0; i < stationsJS.length(); i++) {
                            try {
                                // A bad entry only shows a toast; the loop goes on with the next
                                // one.
                                JSONObject sjs = stationsJS.getJSONObject(i);
                                Station station = new Station(sjs);
                                // Order is the index in the full API array, taken before
                                // filtering: if entry 1 of entries 0 to 2 is dropped, the list
                                // holds Orders 0 and 2 at positions 0 and 1.
                                station.Order = i;
                                if (station.Type == 1 && station.DataInStream)
                                    stations.add(station);
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "errore caricamento canali", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            // Runs once per array entry, after each station is handled, whether or
                            // not it was added or parsed.
                            notifyChildrenChanged("root");
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "errore caricamento canali", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    Toast.makeText(getApplicationContext(), "errore caricamento canali", Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(getApplicationContext(),"errore caricamento canali", Toast.LENGTH_LONG).show();
            }
        });
    }


    // load programs from the API
    private void getPodcastPrograms() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(RtlConfig.PodcastProgramsList, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] response) {

                String content = null;

                try {
                    // Bytes are decoded as UTF-8 before JSON parsing.
                    content = new String(response, "utf-8");

                    JSONObject data = new JSONObject(content);
                    JSONArray podcastProgramsJS = data.getJSONArray("data");
                    if (podcastProgramsJS != null) {
                        for (int i = 0; i < podcastProgramsJS.length(); i++) {
                            try {
                                JSONObject ppjs = podcastProgramsJS.getJSONObject(i);
                                PodcastProgram podcastProgram = new PodcastProgram(ppjs);

                                // Programs are added in API order, which is the order of the
                                // "podcast" list.
                                podcastPrograms.add(podcastProgram);

                                String pp_prettyId = podcastProgram.PrettyId;
                                int pp_id = podcastProgram.Id;
                                //Load episodes data for each program right away
                                getPodcastItems(pp_prettyId, pp_id, podcastProgram);
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "errore caricamento podcast", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                        // Sent once after the whole array is handled, unlike the per-entry notify
                        // in getChannels.
                        notifyChildrenChanged("root");
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "errore caricamento podcast", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    // Unlike getChannels, a bad top-level reply here only prints the stack trace,
                    // with no toast.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] response, Throwable throwable) {
                Toast.makeText(getApplicationContext(), "errore caricamento podcast", Toast.LENGTH_LONG).show();
            }
        });
    }


    // load podcast items from the API
    private void getPodcastItems(final String pp_prettyId, final int pp_id, final PodcastProgram pp) {

        AsyncHttpClient client = new AsyncHttpClient();
        // The program Id, not the PrettyId, goes into the path; the query parameters are sent as
        // written.
        client.get(RtlConfig.PodcastProgramsList + String.valueOf(pp_id) + "/items/?mediaType=201&limit=5", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] response) {

                String content = null;

                try {
                    // A fresh list per reply, so a later reply for the same program replaces the
                    // earlier list instead of adding to it.
                    ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();

                    content = new String(response, "utf-8");

                    JSONObject data = new JSONObject(content);
                    JSONArray podcastItemsJS = data.getJSONArray("data");
                    if (podcastItemsJS != null) {
                        for (int i = 0; i < podcastItemsJS.length(); i++) {
                            try {
                                JSONObject ppi = podcastItemsJS.getJSONObject(i);
                                // The program is handed to each item, along with the item's own
                                // JSON.
                                PodcastItem podcastItem = new PodcastItem(ppi, pp);

                                items.add(podcastItem);
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "errore caricamento podcast", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                        //adding episodes list to the program map
                        podcastItems.put(pp_prettyId, items);
                        // The program list shows no episodes, but hosts are told it changed as
                        // each program's episodes arrive.
                        notifyChildrenChanged("podcast");
                        // A program opened before its episodes arrived is shown them now.
                        notifyChildrenChanged(pp_prettyId);
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] response, Throwable throwable) {
                Toast.makeText(getApplicationContext(), "errore caricamento podcast", Toast.LENGTH_LONG).show();
            }
        });
    }


    // Build the playable media item of a station
    private MediaBrowserCompat.MediaItem prepareStationMediaItem(int position, Station station) {

        String  mediaId = station.PrettyId;
        String  title  = station.Name;
        Bitmap  image  = station.Image;
        Bundle  extra  = new Bundle();
        // These extras are the only input playChannel reads, so the browse path and the skip path
        // must build them the same way.
        extra.putInt("index", position);
        extra.putString("uri", station.StreamUrl);
        extra.putString("thron", station.ThronTrackingCode);
        extra.putString("title", title);

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        MediaDescriptionCompat description = builder.setMediaId(mediaId)
                .setTitle(title)
                .setIconBitmap(image)
                .setExtras(extra)
                .build();

        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

        return item;
    }


    // Update program metadata
    private MediaBrowserCompat.MediaItem preparePodcastProgramMediaItem(PodcastProgram pp){
        int id = pp.Id;
        String prettyId = pp.PrettyId;
        String title = pp.Title;
        Bitmap bm = pp.Image;

        Bundle extra = new Bundle();
        // Only the numeric id goes into the extras.
        extra.putInt("id", id);

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        MediaDescriptionCompat description = builder.setMediaId(prettyId)
                .setTitle(title)
                .setIconBitmap(bm)
                .setExtras(extra)
                .build();

        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description,
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        return item;
    }


    // Update podcast items metadata
    private MediaBrowserCompat.MediaItem preparePodcastItemMediaItem(int position, PodcastItem item) {
        String pi_id = item.Id;
        String pi_title = item.Title;

        // The match ignores case because the title is lowercased first; "Puntata Intera 3" becomes
        // "Puntata del " followed by the item's PublishedDate.
        if(pi_title.toLowerCase().contains("puntata intera")) {
            pi_title = "Puntata del " + item.PublishedDate;
        }
        Bundle extra = new Bundle();
        extra.putInt("index", position);
        extra.putString("uri", item.Url);
        extra.putString("title", pi_title);
        extra.putInt("duration", item.Duration);
        extra.putString("programTitle", item.ProgramTitle);
        // The program image goes in the extras rather than as the icon, and playPodcast puts it
        // into the session metadata.
        extra.putParcelable("programImage", item.ProgramImage);

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        MediaDescriptionCompat description = builder.setMediaId(pi_id)
                .setTitle(pi_title)
                .setExtras(extra)
                .build();

        MediaBrowserCompat.MediaItem result = new MediaBrowserCompat.MediaItem(description,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        return result;
    }


    // Release the media session, the player and the audio focus
    @Override
    public void onDestroy() {
        // The session is released first, then the player, then the focus held through
        // sessionCallback, the same listener object that requested it.
        session.release();
        carPlayer.release();
        audioManager.abandonAudioFocus(sessionCallback);
        super.onDestroy();
    }


    /**
     * Every host gets the same "root" id. RTL1025.ShutUp() is called on each connection before
     * that root is returned.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        RTL1025.ShutUp();

        return new BrowserRoot("root",  null);
    }


    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        // currentParent is remembered here and later decides whether play and skip commands use
        // stations or a program's episodes. Only a list of playable items is remembered: the root
        // and the program list hold none, and a host also reloads them in the background.
        if (!parentId.equals("root") && !parentId.equals("podcast"))
            currentParent = parentId;

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        switch(parentId) {

            case "root":
                // Sends the list built in onCreate itself, not a copy.
                items = rootItems;
                break;

            case "streaming":
                // The counter gives each station its position in stations, the same index
                // onSkipToNext and onSkipToPrevious use.
                int i = 0;
                for (Station station : stations)
                    items.add(prepareStationMediaItem(i++,station));
                break;

            case "podcast":
                for (PodcastProgram program : podcastPrograms)
                    items.add(preparePodcastProgramMediaItem(program));
                break;

            default:
                // Any other parent id is taken as a program PrettyId; until that program's
                // episodes have loaded the map has no entry, and the list is empty.
                ArrayList<PodcastItem> list = podcastItems.get(parentId);

                // i is the variable declared in the "streaming" case, since all cases share one
                // switch scope; here it only counts episodes.
                for (i = 0; list != null && i < list.size(); i++)
                    items.add(preparePodcastItemMediaItem(i, list.get(i)));
                break;
        }

        // Sent at once for every parent id; when data is still loading the host gets an empty list
        // and waits for notifyChildrenChanged.
        result.sendResult(items);
    }



    /**
     * One object serves as the session callback, as the AudioPlayer metadata listener and as the
     * audio focus listener, so each player, focus request and onDestroy all point to this
     * instance. It drives playback with the shared fields of the service: carPlayer,
     * currentParent, currentIndex and currentIsPodcast.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback implements AudioPlayer.MetadataListener, AudioManager.OnAudioFocusChangeListener{

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // Dispatch depends on the last browsed list of playable items, not on the mediaId
            // itself: any item played while a list other than "streaming" is current goes down the
            // podcast path.
            if(currentParent.equals("streaming")) {
                playChannel(mediaId, extras);
            }
            else {
                playPodcast(mediaId, extras);
            }
        }

        /**
         * The old player is released, playing, paused or still preparing, before the caller
         * replaces it.
         */
        private void shutUp() {
            // After this the field stays null until the caller assigns a new player.
            if (carPlayer != null) {
                carPlayer.release();
                carPlayer = null;
            }
        }

        // CASO STRAMING: gestione della riproduzione streaming - basta createre un player
        private void playChannel(String mediaId, Bundle extras) {

            // The old player goes first so two streams never play at once.
            shutUp();

            carPlayer = new AudioPlayer();

            carPlayer.setContext(getApplicationContext());
            // Registering this callback routes the stream's metadata to onMetadataChange.
            carPlayer.addListener(this);

            String url = extras.getString("uri");
            stationName = extras.getString("title");
            // Taken from the extras so skip commands step from the station actually played.
            currentIndex = extras.getInt("index");

            carPlayer.prepare(url, true);

            // Playback starts only if focus is granted; if not, the player is left prepared and
            // the metadata below is still published.
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                carPlayer.start();
                // Set only when focus is granted, so a denied request keeps the previous state
                // set.
                currentIsPodcast = false;
                session.setPlaybackState(playbackStatePlaying);
            }

            //show the station name
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stationName)
                    .build();
            session.setMetadata(metadata);

            //firebase tracing
            Utils.traceFirebaseEvent("play", "audio", stationName);
            // The station name is also stored as a user property, not only as an event.
            RtlConfig.firebaseAnalytics.setUserProperty("station_name",stationName);
        }


        // CASO PODCAST - bisogna farlo partire
        private void playPodcast(String mediaId, Bundle extras) {


            shutUp();

            carPlayer = new AudioPlayer();

            carPlayer.setContext(getApplicationContext());
            carPlayer.addListener(this);

            String url = extras.getString("uri");
            String title = extras.getString("title");
            String programTitle = extras.getString("programTitle");
            Bitmap programImage = extras.getParcelable("programImage");

            // Position in the program's episode list, as built by preparePodcastItemMediaItem.
            currentIndex = extras.getInt("index");

            currentPodcastDuration = extras.getInt("duration");
            // Long episodes get a bigger forward step: a duration of 1200 gives 60000, one of 300
            // gives 15000. The backward step stays at 15000.
            skipForwardInterval = (currentPodcastDuration > 600 ? 60000 : 15000);

            carPlayer.prepare(url, true);

            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                carPlayer.start();
                currentIsPodcast = true;
                session.setPlaybackState(podcastStatePlaying);
            }

            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, programTitle)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, programImage)
                    .build();

            session.setMetadata(metadata);

            //firebase tracing
            Utils.traceFirebaseEvent("On_demand", "title", title.replaceAll("[^A-Za-z0-9]","_"));
        }


        /**
         * Station states offer previous and next, which onSkipToNext and onSkipToPrevious handle
         * by moving through the station list. Position is reported as 0 and speed as 1 while
         * playing, 0 when paused.
         */
        private PlaybackStateCompat playbackStatePlaying = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .build();
        private PlaybackStateCompat playbackStatePaused = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                .build();

        /**
         * Podcast states drop previous and next and add two custom actions; their names must match
         * the strings tested in onCustomAction.
         */
        private PlaybackStateCompat podcastStatePlaying = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY)
                .addCustomAction("skipBack", "skipBack", R.drawable.skip_back)
                .addCustomAction("skipForward", "skipForward", R.drawable.skip_ffwd)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0,1)
                .build();
        private PlaybackStateCompat podcastStatePaused = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY)
                .addCustomAction("skipBack", "skipBack", R.drawable.skip_back)
                .addCustomAction("skipForward", "skipForward", R.drawable.skip_ffwd)
                .setState(PlaybackStateCompat.STATE_PAUSED, 0,0)
                .build();



        /**
         * Only logs the requested position; none of the four states offers ACTION_SEEK_TO.
         */
        @Override
        public void onSeekTo(long position) {
            Log.d("ZZZ", String.valueOf(position));
        }

        /**
         * Resumes the current player without preparing it again, and publishes the state set that
         * matches currentIsPodcast.
         */
        @Override
        public void onPlay() {

            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                carPlayer.start();
                session.setPlaybackState(currentIsPodcast ? podcastStatePlaying : playbackStatePlaying);
            }
        }



        /**
         * The player is paused, not released, so onPlay can resume it.
         */
        @Override
        public void onPause() {
            carPlayer.pause();
            session.setPlaybackState(currentIsPodcast ? podcastStatePaused : playbackStatePaused);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if(carPlayer.isPlaying)
                        carPlayer.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if(carPlayer != null)
                        carPlayer.setVolume(0.3f);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(carPlayer != null) {
                        if(!carPlayer.isPlaying)
                            carPlayer.start();
                        carPlayer.setVolume(1);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    carPlayer.pause();
                    break;
            }
        }

        /**
         * Does nothing at the end of a list: with 4 stations and currentIndex 3, 3 < 3 fails and
         * no station is played.
         */
        @Override
        public void onSkipToNext() {

            if(currentParent.equals("streaming")) {

                if (currentIndex < stations.size() - 1) {
                    currentIndex++;
                    Station station = stations.get(currentIndex);

                    // The item is rebuilt so playChannel gets the same extras as when the station
                    // is tapped in the list.
                    MediaBrowserCompat.MediaItem mediaItem = prepareStationMediaItem(currentIndex, station);
                    playChannel(mediaItem.getMediaId(), mediaItem.getDescription().getExtras());
                }
            }
            else {

                // currentParent holds the program PrettyId here, the playable list last browsed;
                // before one is browsed, or while its episodes load, there is no list.
                ArrayList<PodcastItem> podcastItemList = podcastItems.get(currentParent);

                if (podcastItemList != null && currentIndex < podcastItemList.size() - 1) {
                    currentIndex++;
                    PodcastItem item = podcastItemList.get(currentIndex);

                    MediaBrowserCompat.MediaItem mediaItem = preparePodcastItemMediaItem(currentIndex, item);

                    playPodcast(mediaItem.getMediaId(), mediaItem.getDescription().getExtras());
                }
            }
        }

        @Override
        public void onSkipToPrevious() {

            if(currentParent.equals("streaming")) {
                if (currentIndex > 0) {
                    currentIndex--;
                    Station station = stations.get(currentIndex);

                    MediaBrowserCompat.MediaItem mediaItem = prepareStationMediaItem(currentIndex, station);
                    playChannel(mediaItem.getMediaId(), mediaItem.getDescription().getExtras());
                }
            }
            else {

                ArrayList<PodcastItem> podcastItemList = podcastItems.get(currentParent);

                // At index 0 nothing happens, and no wrap to the last item is done.
                if (podcastItemList != null && currentIndex > 0) {
                    currentIndex--;
                    PodcastItem item = podcastItemList.get(currentIndex);

                    MediaBrowserCompat.MediaItem mediaItem = preparePodcastItemMediaItem(currentIndex, item);

                    playPodcast(mediaItem.getMediaId(), mediaItem.getDescription().getExtras());
                }
            }
        }

        /**
         * Handles the two podcast skip actions, and only while the player is playing.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {

            long currentPosition = carPlayer.position();

            if(action.equals("skipBack")) {
                if(carPlayer.isPlaying)
                    carPlayer.seekTo(currentPosition - skipBackInterval > 0 ? currentPosition - skipBackInterval : 0);
            }
            if(action.equals("skipForward")){
                if(carPlayer.isPlaying)
                    if((currentPosition+skipForwardInterval) < (currentPodcastDuration*1000))
                        carPlayer.seekTo(currentPosition + skipForwardInterval);
            }
        }

        /**
         * Handle a request to play from a search query.
         * The query is not used: the first station is played.
         */
        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {

            final String category = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

            // Nothing plays until the station list has loaded.
            if (stations.isEmpty()) return;

            currentIndex = 0;
            // Switching currentParent to "streaming" makes later play and skip commands use the
            // station list.
            currentParent = "streaming";

            Station station = stations.get(currentIndex);

            MediaBrowserCompat.MediaItem mediaItem = prepareStationMediaItem(currentIndex, station);
            playChannel(mediaItem.getMediaId(), mediaItem.getDescription().getExtras());
        }


        /**
         * Stop is handled as pause, so the player stays alive and the session shows the paused
         * state.
         */
        @Override
        public void onStop() {
            onPause();
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }


        /**
         * Called through the listener added in playChannel and playPodcast with the stream's
         * metadata JSON, which PlayerViewController.processMetadata turns into a NowOnAir.
         */
        @Override
        public void onMetadataChange(String metadataJSON) {

            NowOnAir now = PlayerViewController.processMetadata(metadataJSON);

            ImageLoader imageLoader = ImageLoader.getInstance();

            // firebase tracking of commercials
            if(now.CartType.equals("Commercial")) {

                if(now.SongTitle.length()>30){
                    // The title is cut to 30 characters here, so both Commercial events below get
                    // the shortened text.
                    now.SongTitle=now.SongTitle.substring(0,30);
                }
                Calendar cal = Calendar.getInstance();
                // Hour and a 20-minute slot form the event name: at 14:45 the minute 45 / 20 gives
                // 2, so the event is "Commercial_H14B2".
                traceFirebaseEvent("Commercial_H"+String.valueOf(cal.get(Calendar.HOUR_OF_DAY))+"B"+ String.valueOf(cal.get(Calendar.MINUTE)/20), now.SongTitle);
                traceFirebaseEvent("commercial", now.SongTitle);
            }


            // Music and Video show the song cover with "artist @ station"; any other cart type,
            // commercials included, shows the show picture and show details.
            if(now.CartType.equals("Music") || now.CartType.equals("Video")) {

                imageLoader.loadImage(now.SongCoverUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // Session metadata is replaced only in onLoadingComplete, so if the image
                        // fails to load the previous metadata stays.
                        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, now.SongTitle)
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, now.SongArtistName + " @ " + stationName)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadedImage)
                                .build();
                        session.setMetadata(metadata);
                    }
                });
            }
            else {

                imageLoader.loadImage(now.ShowPictureUrl, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, !now.ShowName.equals("") ? Utils.stripParenthesis(now.ShowName) : stationName)
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, !now.ShowSpeakers.equals("") ? "con " + now.ShowSpeakers : "")
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadedImage)
                                .build();
                        session.setMetadata(metadata);
                    }
                });
            }
        }


        /**
         * Event parameters are cut to their first 30 characters: a 45-character name is logged as
         * characters 0 to 29.
         */
        public void traceFirebaseEvent(String eventType, String name) {

            Bundle params = new Bundle();
            params.putString("title", name.length()>30 ? name.substring(0,30) : name);
            Log.d("ZZZ", "firebase traced: " + params.toString());

            RtlConfig.firebaseAnalytics.logEvent(eventType, params);
        }

    }
}
