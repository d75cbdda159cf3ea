/*
 * Tests how PlayerViewController turns now-playing JSON into a NowOnAir. It reports through the
 * static hasChanged whether the text differs from the last one kept in lastMetadataFetched, both
 * for a given string and for a fetched URL. It also tests how OnAirNotification renders the
 * result. That static state persists between tests, so it is reset before each one.
 */
package com.google.rtl.player.demo.rtlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewControllerTest {
    /**
     * Metadata with a present song, a current show and a future song, each part filling its own
     * NowOnAir fields.
     */
    public static final String SONG = "{\"cartType\":\"Music\",\"present\":{\"artist\":\"Artista\",\"title\":\"Canzone\","
            + "\"cover\":\"http://127.0.0.1/c.png\",\"duration\":215,\"itunes\":\"http://127.0.0.1/i\"},"
            + "\"show\":{\"name\":\"Mattino (replica)\",\"speakers\":\"Anna e Luca\",\"picture\":\"http://127.0.0.1/s.png\"},"
            + "\"future\":{\"cartType\":\"Music\",\"artist\":\"Dopo\",\"title\":\"Prossima\"}}";

    @Before
    public void forgetLastMetadata() {
        // Cleared so the first processMetadata in each test counts as a change.
        PlayerViewController.lastMetadataFetched = "";
    }

    @Test
    public void processMetadataFillsNowOnAirAndTellsAChangeOnce() {
        NowOnAir now = PlayerViewController.processMetadata(SONG);
        assertTrue(PlayerViewController.hasChanged);
        assertEquals("Music", now.CartType);
        assertEquals("Artista", now.SongArtistName);
        assertEquals("Canzone", now.SongTitle);
        assertEquals(215, now.ElementDuration);
        assertEquals("Anna e Luca", now.ShowSpeakers);
        assertEquals("Prossima", now.FutureSongTitle);
        assertTrue(now.isPresent && now.isShow && now.isFuture);

        PlayerViewController.processMetadata(SONG);
        // The same text again matches lastMetadataFetched, so it is not a change.
        assertFalse(PlayerViewController.hasChanged);
    }

    @Test
    public void textThatIsNotMetadataChangesNothing() {
        PlayerViewController.processMetadata(SONG);
        // Text that does not parse yields an empty NowOnAir, leaves hasChanged false and keeps the
        // earlier metadata as the last one fetched.
        NowOnAir now = PlayerViewController.processMetadata("Artista - Canzone");
        assertFalse(PlayerViewController.hasChanged);
        assertEquals("", now.CartType);
        assertEquals(SONG, PlayerViewController.lastMetadataFetched);
    }

    @Test
    public void fetchMetadataReadsTheUrlAndAFailedReadChangesNothing() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("metadata/rtl.json", 200, SONG);
            assertEquals("Canzone", PlayerViewController.fetchMetadata(server.url("metadata/rtl.json")).SongTitle);
            assertTrue(PlayerViewController.hasChanged);

            // A path with no answer gets 404, and the failed read gives an empty result and no
            // change.
            assertEquals("", PlayerViewController.fetchMetadata(server.url("metadata/none.json")).SongTitle);
            assertFalse(PlayerViewController.hasChanged);
        }
    }

    @Test
    public void onAirNotificationShowsTheSongOrTheShow() {
        // sendNotification is given no context, so the application context is stored in RTL1025
        // first.
        RTL1025.applicationContext = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) RTL1025.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        OnAirNotification.sendNotification(PlayerViewController.processMetadata(SONG));
        Notification posted = shadowOf(manager).getNotification(OnAirNotification.NOTIFICATION_ID);
        // For music, the notification shows the artist as its title and the song as its text.
        assertEquals("Artista", shadowOf(posted).getContentTitle());
        assertEquals("Canzone", shadowOf(posted).getContentText());

        // replace swaps every Music, so both the present and future parts become Show. The
        // notification then shows the show name without its parenthesised part, and the speakers
        // after con.
        OnAirNotification.sendNotification(PlayerViewController.processMetadata(SONG.replace("Music", "Show")));
        posted = shadowOf(manager).getNotification(OnAirNotification.NOTIFICATION_ID);
        assertEquals("Mattino", shadowOf(posted).getContentTitle());
        assertEquals("con Anna e Luca", shadowOf(posted).getContentText());
    }
}
