/*
 * Builds the VideoPrerollPlayer activity under Robolectric against a loopback TestSupport.Server
 * serving VAST, checking each route to the home screen. A test sets RtlConfig.vastUrl and builds
 * the activity. It waits with TestSupport.waitFor for the asynchronous fetch, then fires the
 * shadow VideoView's completion or error listener. RtlConfig.vastUrl and RTL1025.isPrerollEnabled
 * are static and outlive a test, so each test sets its URL and enablePreroll restores the flag.
 */
package com.google.rtl.player.demo.rtlapp.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.rtl.player.demo.HomePhone;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.TestSupport;
import com.google.rtl.player.demo.rtlapp.RtlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPrerollPlayerTest {
    /**
     * The spaces around %s make the path assertions pass only because firstMediaFile trims the
     * MediaFile text.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
            + "<MediaFile type=\"video/mp4\"> %s </MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @After
    public void enablePreroll() {
        RTL1025.isPrerollEnabled = true;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call consumes one
     * start and a later check sees only newer starts.
     */
    private boolean homeStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(HomePhone.class.getName());
    }

    @Test
    public void playsTheVastMediaFileThenOpensTheHomeScreen() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            String clip = server.url("media/preroll.mp4");
            server.answer("vast", 200, String.format(VAST, clip));
            RtlConfig.vastUrl = server.url("vast");

            Activity activity = Robolectric.buildActivity(VideoPrerollPlayer.class).setup().get();
            ShadowVideoView video = shadowOf((SampleVideoPlayer) activity.findViewById(com.google.rtl.player.demo.R.id.sampleVideoPlayer));
            // The VAST answer arrives through the HTTP client's callback, so the main looper is
            // idled until the path is set rather than asserted at once.
            assertTrue(TestSupport.waitFor(() -> clip.equals(video.getVideoPath())));
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

            // Robolectric's VideoView does not finish on its own, so completion is fired by hand;
            // dismiss then starts home and finishes the activity.
            video.getOnCompletionListener().onCompletion(null);
            assertTrue(homeStarted());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void opensTheHomeScreenWhenThereIsNoAdOrTheAdFails() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // A VAST with no MediaFile gives an empty path, so the controller dismisses without
            // playing.
            server.answer("vast", 200, "<VAST version=\"3.0\"/>");
            RtlConfig.vastUrl = server.url("vast");
            Robolectric.buildActivity(VideoPrerollPlayer.class).setup();
            assertTrue(TestSupport.waitFor(this::homeStarted));

            // No answer is set for this path, so the server returns 404 and onFailure dismisses.
            RtlConfig.vastUrl = server.url("missing");
            Robolectric.buildActivity(VideoPrerollPlayer.class).setup();
            assertTrue(TestSupport.waitFor(this::homeStarted));

            server.answer("vast", 200, String.format(VAST, server.url("media/preroll.mp4")));
            RtlConfig.vastUrl = server.url("vast");
            Activity activity = Robolectric.buildActivity(VideoPrerollPlayer.class).setup().get();
            ShadowVideoView video = shadowOf((SampleVideoPlayer) activity.findViewById(com.google.rtl.player.demo.R.id.sampleVideoPlayer));
            assertTrue(TestSupport.waitFor(() -> video.getVideoPath() != null));
            video.getOnErrorListener().onError(null, 1, 0);
            assertTrue(homeStarted());
        }
    }

    @Test
    public void opensTheHomeScreenStraightAwayWhenThePrerollIsOff() {
        RTL1025.isPrerollEnabled = false;
        // With the flag off, play() dismisses before any request, so this URL is never read and
        // home is checked without waiting.
        RtlConfig.vastUrl = "http://127.0.0.1:9/vast";
        Robolectric.buildActivity(VideoPrerollPlayer.class).setup();
        assertTrue(homeStarted());
    }
}
