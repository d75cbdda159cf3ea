/*
 * Robolectric tests of CarPlayService as a car's host sees it: a MediaBrowserCompat connects and
 * browses, while commands reach the media session through the session's callback binder. State is
 * read from the MediaControllerCompat and, where Robolectric reports nothing, by reflection on
 * private fields such as session, podcastItems and carPlayer. connectTheCar has to run before any
 * browse or command, since it sets browser, controller and system; startTheCar calls it before
 * each test.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CarPlayServiceTest {
    /**
     * The application context serves as the car: it owns the browser and gives the audio service
     * whose focus requests the tests inspect.
     */
    private final Context car = RuntimeEnvironment.getApplication();
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private ServiceController<CarPlayService> host;
    private CarPlayService service;
    /**
     * Calls on this binder act as commands from the package HOST, each with pid 0 and uid 1000.
     */
    private ISessionCallback system;
    private static final String HOST = "car.host";

    @Before
    public void startTheCar() throws Exception {
        TestSupport.freshProcess();
        // Set to 2 here and back to 20 in restore, so it is shortened only while these tests run.
        TestSupport.standIn().set("metadataSlotSeconds", 2);
        RTL1025.applicationContext = null;
        connectTheCar();
    }

    @After
    public void restore() throws Exception {
        TestSupport.standIn().set("metadataSlotSeconds", 20);
    }

    private void connectTheCar() throws Exception {
        // create runs only onCreate; the service's own binder is then registered for the browse
        // intent, so browser.connect binds to this very instance.
        host = Robolectric.buildService(CarPlayService.class).create();
        service = host.get();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(car, CarPlayService.class));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        browser = new MediaBrowserCompat(car, bind.getComponent(), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                try {
                    // The session token exists only once connected, so the controller is made here
                    // and connectTheCar waits for it.
                    controller = new MediaControllerCompat(car, browser.getSessionToken());
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        }, null);
        browser.connect();
        assertTrue(TestSupport.waitFor(() -> controller != null));
        // Robolectric's MediaController sends no commands, so the car's commands reach the session
        // as the system delivers them, through the session's callback binder.
        MediaSession session = (MediaSession) ((MediaSessionCompat) field(CarPlayService.class, "session").get(service)).getMediaSession();
        system = (ISessionCallback) field(MediaSession.class, "mCbStub").get(session);
    }

    /**
     * Looks in the class and then in each superclass in turn; once Object has no such field
     * either, the last NoSuchFieldException is thrown.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    /** The session's metadata, which Robolectric's MediaController does not report. */
    private MediaMetadataCompat metadata() {
        try {
            Object impl = field(MediaSessionCompat.class, "mImpl").get(field(CarPlayService.class, "session").get(service));
            // mMetadata is sought from the impl's runtime class upwards.
            return (MediaMetadataCompat) field(impl.getClass(), "mMetadata").get(impl);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void settle() {
        // The condition never holds, so waitFor runs to its limit of 50 and its result is ignored;
        // this only gives pending callbacks time to arrive.
        TestSupport.waitFor(() -> false, 50);
    }

    /**
     * Browses as a car's host does: it shows the root, opens the list from there, and reads that list
     * again each time the service announces a change on the root. Leaving, it reads the list once more,
     * so that the list shown is the service's current one whatever answer came last.
     */
    private List<MediaBrowserCompat.MediaItem> browse(String parentId, int count) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // When parentId is "root", read's unsubscribe removes this subscription and puts its own
        // in its place, so the root is then read by that one alone.
        browser.subscribe("root", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                read(parentId, items);
            }
        });
        // With count 0 this holds at once, so the list returned comes from the final read below.
        assertTrue(TestSupport.waitFor(() -> items.size() == count));
        // Dropping the root subscription ends the re-reads before the last one is made.
        browser.unsubscribe("root");
        settle();
        read(parentId, items);
        settle();
        browser.unsubscribe(parentId);
        return items;
    }

    private void read(String parentId, List<MediaBrowserCompat.MediaItem> items) {
        // Dropping the earlier subscription first keeps one callback for the parent, so repeated
        // reads do not stack callbacks on the same list.
        browser.unsubscribe(parentId);
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                // Clearing first makes the list hold only the latest answer, not every answer
                // appended.
                items.clear();
                items.addAll(children);
            }
        });
    }

    /** A program's episodes can be browsed once they have loaded. */
    private void episodesLoaded(String program) {
        assertTrue(TestSupport.waitFor(() -> {
            try {
                // podcastItems is keyed by the program's id, as "mattino".
                return ((java.util.Map<?, ?>) field(CarPlayService.class, "podcastItems").get(service)).containsKey(program);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    private void play(MediaBrowserCompat.MediaItem item) throws Exception {
        // The item's own extras go with its id, as a host sends them.
        system.onPlayFromMediaId(HOST, 0, 1000, item.getMediaId(), item.getDescription().getExtras());
        settle();
    }

    private String playing() {
        // The state number, a space and the display title: playing Radio Zeta gives "3 Radio
        // Zeta", since STATE_PLAYING is 3.
        return controller.getPlaybackState().getState() + " " + metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    /** The episode's position in the service's player: the session reports none. */
    private long position() throws Exception {
        return player().position();
    }

    private AudioPlayer player() throws Exception {
        return (AudioPlayer) field(CarPlayService.class, "carPlayer").get(service);
    }

    private AudioManager.OnAudioFocusChangeListener focus() {
        // The listener of the last focus request; the tests call it directly in place of the
        // system.
        return shadowOf((AudioManager) car.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    @Test
    public void connectingStopsTheAppsOwnPlayback() throws Exception {
        // The first connection is dropped and controller cleared, so connectTheCar waits for the
        // new controller rather than returning on the old one.
        browser.disconnect();
        controller = null;
        TestSupport.startApp();
        TestSupport.openHome();
        TestSupport.launch(new Intent(car, PlayerActivity.class).putExtra("station", RTL1025.audioStations.get(1)));
        assertTrue(RTL1025.audioStreamService.player.isPlaying);
        connectTheCar();
        assertEquals("root", browser.getRoot());
        // Connecting the car must stop the stream started from PlayerActivity and turn off its
        // background audio.
        assertFalse(RTL1025.audioStreamService.player.isPlaying);
        assertFalse(RTL1025.currentAudioPlayerActivity.enableBackgroundAudio);
    }

    @Test
    public void browsesStationsProgramsAndEpisodes() {
        assertEquals(List.of("Dirette", "Podcast"), titles(browse("root", 2)));
        assertEquals(List.of("Radio Freccia", "Radio Zeta", "RTL Best"), titles(browse("streaming", 3)));
        assertEquals(List.of("Il mattino", "La sera", "Archivio"), titles(browse("podcast", 3)));
        // The episodes load after the program list, so the test waits for them before browsing
        // them.
        episodesLoaded("mattino");
        assertEquals(List.of("Il mattino del lunedì", "Il mattino del martedì"), titles(browse("mattino", 2)));
    }

    @Test
    public void playsSkipsPausesAndFollowsTheStreamAndTheFocus() throws Exception {
        List<MediaBrowserCompat.MediaItem> stations = browse("streaming", 3);
        // Index 1 is Radio Zeta; next moves to RTL Best, and a second next stays there, since it
        // ends the list.
        play(stations.get(1));
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Radio Zeta", playing());
        system.onNext(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " RTL Best", playing());
        system.onNext(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " RTL Best", playing());

        system.onPause(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // While paused, skipping to the next station is still offered.
        assertTrue((controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        // Losing focus while paused, for good or for a moment, must not start the player.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying);
        system.onPlay(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        List<String> shown = new ArrayList<>();
        // shown.add is always true, so the poll, for up to 30000, passes once all three title and
        // artist pairs have appeared as the stream's metadata changes.
        assertTrue(TestSupport.waitFor(() -> shown.add(metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " | "
                + metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)) && shown.containsAll(List.of(
                "Estate al mare | I Cantanti @ RTL Best", "Notte in città | La Band @ RTL Best", "Pomeriggio | con Giulia, Marco e Sara")), 30000));

        // A search for "radio" plays Radio Freccia, the first station, and previous on the first
        // station stays on it.
        system.onPlayFromSearch(HOST, 0, 1000, "radio", new Bundle());
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Radio Freccia", playing());
        system.onPrevious(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Radio Freccia", playing());
        system.onStop(HOST, 0, 1000);
        settle();
        // Stop leaves the session PAUSED, not STOPPED, with the player halted.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertFalse(player().isPlaying);

        // The stream's thread and the focus listener are taken before destroy, which must end that
        // thread and abandon that same listener.
        Thread stream = TestSupport.playbackThread(player());
        AudioManager.OnAudioFocusChangeListener focus = focus();
        host.destroy();
        assertTrue(TestSupport.waitFor(() -> !stream.isAlive()));
        assertEquals(focus, shadowOf((AudioManager) car.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void listsReloadedInTheBackgroundLeaveWhatPlaysAndSkips() throws Exception {
        List<MediaBrowserCompat.MediaItem> stations = browse("streaming", 3);
        browse("root", 2);
        play(stations.get(1));
        // A station offers no custom actions; episodes offer two.
        assertEquals(0, controller.getPlaybackState().getCustomActions().size());
        system.onNext(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " RTL Best", stationPlaying());
        // Browsing root and podcast between the skips must not change the station list that next
        // and previous move through: previous from RTL Best still gives Radio Zeta.
        browse("podcast", 3);
        system.onPrevious(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Radio Zeta", stationPlaying());
    }

    /** The station that the service last started, as it traces it: a stream's metadata may replace its title. */
    private String stationPlaying() {
        return controller.getPlaybackState().getState() + " " + RtlConfig.firebaseAnalytics.userProperties.get("station_name");
    }

    @Test
    public void beforeItsListsLoadBrowsingSearchAndSkipsDoNothing() throws Exception {
        // The configured addresses are kept and restored in finally, so later tests use them
        // again.
        String stationList = RtlConfig.StreamingChannelList, programList = RtlConfig.PodcastProgramsList;
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Only the programs path is given an answer, one program; with none set for the
            // stations or the episodes, those lists stay unloaded.
            server.answer("programs/", 200, "{\"data\":[{\"id\":11,\"prettyId\":\"mattino\",\"title\":\"Il mattino\",\"images\":{\"170\":\"\"}}]}");
            RtlConfig.StreamingChannelList = server.url("stations");
            RtlConfig.PodcastProgramsList = server.url("programs/");
            // Connecting again starts a new service that reads the changed addresses.
            connectTheCar();
            assertEquals(List.of("Il mattino"), titles(browse("podcast", 1)));
            assertEquals(List.of(), titles(browse("mattino", 0)));
            system.onPlayFromSearch(HOST, 0, 1000, "radio", new Bundle());
            system.onNext(HOST, 0, 1000);
            system.onPrevious(HOST, 0, 1000);
            settle();
            // No playback state was ever set, so search, next and previous did nothing.
            assertNull(controller.getPlaybackState());
        } finally {
            RtlConfig.StreamingChannelList = stationList;
            RtlConfig.PodcastProgramsList = programList;
        }
    }

    @Test
    public void episodesPlayWithSkipActionsAndPauseInTheirOwnState() throws Exception {
        browse("podcast", 3);
        episodesLoaded("mattino");
        List<MediaBrowserCompat.MediaItem> episodes = browse("mattino", 2);
        play(episodes.get(0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Il mattino del lunedì", playing());
        // An episode's subtitle is its program's title.
        assertEquals("Il mattino", metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(2, controller.getPlaybackState().getCustomActions().size());

        system.onCustomAction(HOST, 0, 1000, "skipForward", null);
        settle();
        system.onCustomAction(HOST, 0, 1000, "skipBack", null);
        settle();
        // skipForward then skipBack must leave the position in this window; a range, since the
        // episode keeps playing while the commands settle.
        assertTrue(position() >= 45000 && position() < 47000);

        // next on an episode moves to the program's next episode.
        system.onNext(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " Il mattino del martedì", playing());
        system.onPause(HOST, 0, 1000);
        settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // Paused, the episode still shows both skip actions.
        assertEquals(2, controller.getPlaybackState().getCustomActions().size());
    }
}
