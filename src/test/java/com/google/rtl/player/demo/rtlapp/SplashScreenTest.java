/*
 * Runs the app's launcher screen against the server that TestSupport keeps for the whole run and
 * follows startup: loading remote settings and stations, then moving on to VideoPrerollPlayer and
 * then HomePhone. Robolectric only records started activities, so each next screen is read from
 * the started intents and launched by the test. Other tests point the station list at a loopback
 * Server to cover a remote list launched twice, a missing network, and a failed download that
 * falls back to the cached copy.
 */
package com.google.rtl.player.demo.rtlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.rtl.player.demo.HomePhone;
import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Station;
import com.google.rtl.player.demo.TestSupport;
import com.google.rtl.player.demo.rtlapp.adv.SampleVideoPlayer;
import com.google.rtl.player.demo.rtlapp.adv.VideoPrerollPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Read when the instance is built, before any test changes it, so it can be restored
     * afterwards.
     */
    private final String stationList = RtlConfig.StreamingChannelList;
    private Intent next;

    @Before
    public void freshProcess() throws Exception {
        // Clears the app's static station lists and state, which Robolectric keeps between tests.
        TestSupport.freshProcess();
    }

    @After
    public void restoreStationList() throws Exception {
        RtlConfig.StreamingChannelList = stationList;
        // The shared server's settings outlive each test, so the station list address and the skip
        // categories are set back to their usual values.
        TestSupport.standIn().set("streamingChannelList", TestSupport.standIn().base() + "stations");
        TestSupport.standIn().set("eventCategoriesToSkip", "-1,3");
    }

    private boolean started(Class<?> screen) {
        // Keeps the first started intent, so later polls keep testing that one; tests reset next
        // before waiting for another screen.
        if (next == null) next = TestSupport.nextStarted();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) names.add(station.Name);
        return names;
    }

    @Test
    public void startupGoesThroughThePrerollToTheHomeScreen() throws Exception {
        TestSupport.launch(TestSupport.launcher());
        assertTrue(TestSupport.waitFor(() -> started(VideoPrerollPlayer.class)));
        // Waits until the menu, the user and the contact settings have been filled in from the
        // server.
        assertTrue(TestSupport.waitFor(() -> RTL1025.mainMenuList.length() > 0 && RtlConfig.firebaseUser != null
                && !RtlConfig.ThronContactId.equals("") && RtlConfig.whUrl.startsWith("https://wa.me/")));
        assertEquals(2, RTL1025.extraList.length());

        // The preroll screen is started by hand from the recorded intent, and next is cleared so
        // that started() picks up the intent the preroll screen starts.
        Activity preroll = TestSupport.launch(next);
        next = null;
        SampleVideoPlayer clip = preroll.findViewById(R.id.sampleVideoPlayer);
        assertTrue(TestSupport.waitFor(() -> shadowOf(clip).getVideoPath() != null));
        // The clip's end is signalled directly, and the preroll screen then starts HomePhone.
        shadowOf(clip).getOnCompletionListener().onCompletion(null);
        assertTrue(TestSupport.waitFor(() -> started(HomePhone.class)));

        HomePhone home = (HomePhone) TestSupport.launch(next);
        // The server's stations end up in four lists on the home screen, with audio and video each
        // split in two.
        assertEquals(List.of("RTL 102.5", "Radio Freccia", "Radio Zeta"), names(home.fmAudioStations));
        assertEquals(List.of("RTL Best", "RTL Italia"), names(home.dsAudioStations));
        assertEquals(List.of("RTL 102.5 TV", "Freccia TV", "Zeta TV"), names(home.fmVideoStations));
        assertEquals(List.of("RTL Live TV"), names(home.dsVideoStations));
        assertTrue(TestSupport.waitFor(() -> RTL1025.audioStreamService != null && home.isAudioStreamServiceConnected));
        // Once bound, the audio service runs in the foreground with a notification.
        assertNotNull(shadowOf(RTL1025.audioStreamService).getLastForegroundNotification());
        assertTrue(TestSupport.waitFor(() -> home.onAirShowLabel.getText().length() > 0));
    }

    @Test
    public void remoteValuesAreTakenAndARelaunchListsEachStationOnce() throws Exception {
        String list = "{\"data\":[{\"id\":1,\"prettyId\":\"remota\",\"type\":1,\"group\":1,\"xmlFile\":\"\",\"images\":{\"170\":\"\"},"
                + "\"imagesWide\":{\"200\":\"\"},\"name\":\"Dal remoto\",\"email\":\"\",\"description\":\"\",\"thronTrackingCode\":\"\",\"streams\":[]}]}";
        try (TestSupport.Server server = new TestSupport.Server().answer("stations", 200, list)) {
            TestSupport.standIn().set("streamingChannelList", server.url("stations"));
            TestSupport.standIn().set("eventCategoriesToSkip", "3, 7,x");
            // Launched twice without resetting state; each time the single remote station must be
            // listed once, not added again.
            for (int launch = 0; launch < 2; launch++) {
                next = null;
                TestSupport.launch(TestSupport.launcher());
                assertTrue(TestSupport.waitFor(() -> started(VideoPrerollPlayer.class)));
                assertEquals(List.of("Dal remoto"), names(RTL1025.audioStations));
            }
            // The value 3, 7,x is read as the numbers 3 and 7: spaces are trimmed and the
            // non-number is left out.
            assertEquals(List.of(3, 7), RTL1025.skipEventCategories);
        }
    }

    @Test
    public void withoutNetworkItSaysSoAndAsksForNoStations() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the splash screen should neither fetch nor move on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try (TestSupport.Server server = new TestSupport.Server()) {
            RtlConfig.StreamingChannelList = server.url("stations");
            TestSupport.launch(TestSupport.launcher());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
            assertFalse(TestSupport.waitFor(() -> started(VideoPrerollPlayer.class), 3000));
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    public void aFailedStationListFallsBackToTheCachedCopy() throws Exception {
        String cached = "{\"data\":[{\"id\":1,\"prettyId\":\"cached\",\"type\":1,\"group\":1,\"xmlFile\":\"\",\"images\":{\"170\":\"\"},"
                + "\"imagesWide\":{\"200\":\"\"},\"name\":\"Dalla cache\",\"email\":\"\",\"description\":\"\",\"thronTrackingCode\":\"\",\"streams\":[]}]}";
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                .putString("stationJsonResponse", cached).commit();
        try (TestSupport.Server server = new TestSupport.Server()) {
            // This Server has no answer for stations, so the download gets 404.
            TestSupport.standIn().set("streamingChannelList", server.url("stations"));
            TestSupport.launch(TestSupport.launcher());
            assertTrue(TestSupport.waitFor(() -> started(VideoPrerollPlayer.class)));
            assertEquals(List.of("Dalla cache"), names(RTL1025.stations));
            // Exactly one request for the station list has reached the server by the time the
            // cached copy is in use.
            assertEquals(1, server.requests.size());
        }
    }
}
