/*
 * Plays audio stations through PlayerActivity and checks the shared audioStreamService player, the
 * on-air labels and notification, the wake lock and the handling of phone calls. A local
 * TestSupport.Server answers stream and metadata requests and records the requested paths. Tests
 * point a station's StreamUrl or MetadataUrl at it before play launches the activity with that
 * station. Setup starts the app and the home screen and registers the default answers. stop closes
 * the server and restores metadataSlotSeconds to 20, because one test shortens it.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.OnAirNotification;
import com.google.rtl.player.demo.rtlapp.PlayerViewControllerTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Created with each test instance and closed in stop.
     */
    private final TestSupport.Server server = new TestSupport.Server();
    private PlayerActivity player;

    /**
     * An instance field initialiser that can throw a checked exception requires every constructor
     * to declare it, which this empty constructor does.
     */
    public PlayerActivityTest() throws Exception {
    }

    @Before
    public void openTheHomeScreen() throws Exception {
        TestSupport.startApp();
        TestSupport.openHome();
        // answer calls chain: metadata gets the sample song JSON, and the stream gets a minimal
        // playlist header.
        server.answer("meta.json", 200, PlayerViewControllerTest.SONG).answer("live.m3u8", 200, "#EXTM3U\n");
    }

    @After
    public void stop() throws Exception {
        server.close();
        TestSupport.standIn().set("metadataSlotSeconds", 20);
    }

    private PlayerActivity play(Station station) throws Exception {
        // The Station travels as the parcelable "station" extra, the same key the home screen's
        // audio intents carry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("station", station);
        return player = (PlayerActivity) TestSupport.launch(intent);
    }

    private String label(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * True once a notification with the on-air id has been posted.
     */
    private boolean notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(OnAirNotification.NOTIFICATION_ID) != null;
    }

    @Test
    public void playsTheStationStreamAndShowsWhatIsOnAir() throws Exception {
        Station station = RTL1025.audioStations.get(0);
        station.StreamUrl = server.url("live.m3u8");
        station.MetadataUrl = server.url("meta.json");
        play(station);
        // isPlaying is already true on launch, while the request for the stream is awaited
        // separately.
        assertTrue(RTL1025.audioStreamService.player.isPlaying);
        assertTrue(TestSupport.waitFor(() -> server.requests.contains("/live.m3u8")));
        // The artist shows in upper case in the first label, while the title in the second label
        // keeps its case.
        assertTrue(TestSupport.waitFor(() -> label(R.id.firstLabel).equals("ARTISTA")));
        assertEquals("Canzone", label(R.id.secondLabel));
        assertTrue(notified());
    }

    @Test
    public void aStationWithMetadataInItsStreamShowsWhatTheStreamCarries() throws Exception {
        // A 2-second metadata slot lets the three entries carried by the stream cycle within the
        // 30-second wait.
        TestSupport.standIn().set("metadataSlotSeconds", 2);
        play(RTL1025.audioStations.get(1));
        List<String> shown = new ArrayList<>();
        // Each poll records the current label pair; add always returns true, so the condition
        // holds once all three expected pairs have been seen, in any order.
        assertTrue(TestSupport.waitFor(() -> shown.add(label(R.id.firstLabel) + " | " + label(R.id.secondLabel))
                && shown.containsAll(List.of("I CANTANTI | Estate al mare", "LA BAND | Notte in città", "POMERIGGIO | con Giulia, Marco e Sara")), 30000));
        assertTrue(notified());
    }

    @Test
    public void playPauseAndCallsStopAndRestartThePlayer() throws Exception {
        play(RTL1025.audioStations.get(1));
        player.findViewById(R.id.playPauseButton).performClick();
        assertFalse(RTL1025.audioStreamService.player.isPlaying);
        player.findViewById(R.id.playPauseButton).performClick();
        assertTrue(RTL1025.audioStreamService.player.isPlaying);

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing then off-hook pauses the player, and idle resumes it because it was playing
        // before the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(RTL1025.audioStreamService.player.isPlaying);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(RTL1025.audioStreamService.player.isPlaying);

        // When the user paused before the call, the call ending does not restart playback.
        player.findViewById(R.id.playPauseButton).performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(RTL1025.audioStreamService.player.isPlaying);
    }

    @Test
    public void theServicePlaysNothingUnaskedAndLetsGoOfStreamsItLeaves() throws Exception {
        // The system runs the start that the home screen asked for.
        RTL1025.audioStreamService.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // The start command alone plays nothing until a station is chosen.
        assertFalse(RTL1025.audioStreamService.player.isPlaying);
        play(RTL1025.audioStations.get(1));
        // Switching station must end the old playback thread, and onDestroy must end the current
        // one.
        Thread first = TestSupport.playbackThread(RTL1025.audioStreamService.player);
        player.nextButtonClicked(null);
        assertTrue(TestSupport.waitFor(() -> !first.isAlive()));
        Thread second = TestSupport.playbackThread(RTL1025.audioStreamService.player);
        // As the system does once the app has stopped the service.
        RTL1025.audioStreamService.onDestroy();
        assertTrue(TestSupport.waitFor(() -> !second.isAlive()));
    }

    @Test
    public void aStreamRebuiltAfterAnErrorLetsTheWakeLockGoOnPause() throws Exception {
        // A body that is not a playlist makes the stream fail. Two or more requests show that it
        // was rebuilt after the error.
        server.answer("broken.m3u8", 200, "not a playlist");
        Station station = RTL1025.audioStations.get(1);
        station.StreamUrl = server.url("broken.m3u8");
        play(station);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(TestSupport.waitFor(() -> Collections.frequency(server.requests, "/broken.m3u8") >= 2));
        // Pausing the rebuilt stream must release the wake lock taken when playback began.
        player.findViewById(R.id.playPauseButton).performClick();
        assertFalse(lock.isHeld());
        player.nextButtonClicked(null);
    }

    @Test
    public void previousAndNextWrapAroundTheStations() throws Exception {
        play(RTL1025.audioStations.get(0));
        // From the first station, previous wraps to the last and next wraps back. A further next
        // shows the following station's name while it plays.
        player.previousButtonClicked(null);
        assertEquals("RTL Italia", player.station.Name);
        player.nextButtonClicked(null);
        assertEquals("RTL 102.5", player.station.Name);
        player.nextButtonClicked(null);
        assertEquals("RADIO FRECCIA", label(R.id.firstLabel));
        assertTrue(RTL1025.audioStreamService.player.isPlaying);
    }

    @Test
    public void withoutAnAdTheSkinIsTheDefaultBackground() throws Exception {
        play(RTL1025.audioStations.get(1));
        // A 100 ms pause lets the skin settle. With no ad, the default background shows, and the
        // pause icon shows while playing.
        TestSupport.waitFor(() -> false, 100);
        assertEquals(R.drawable.player_background, shadowOf(((ImageView) player.findViewById(R.id.skinView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) player.findViewById(R.id.playPauseButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aStationWithoutMetadataUrlIsNotPolled() throws Exception {
        Station station = RTL1025.audioStations.get(0);
        // An empty MetadataUrl means no polling: after one second the label still shows the
        // station name and no notification exists.
        station.MetadataUrl = "";
        play(station);
        TestSupport.waitFor(() -> false, 1000);
        assertEquals("RTL 102.5", label(R.id.firstLabel));
        assertFalse(notified());
    }
}
