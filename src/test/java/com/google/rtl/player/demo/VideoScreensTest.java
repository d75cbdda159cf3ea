/*
 * Checks two video screens through Robolectric shadows. The first is VideoOnDemandPlayer, whose
 * player callbacks the test fires by hand. The second is CaptureVideo, whose recorder starts when
 * its surface is created and stops on the stop button. The capture test also checks the lyric
 * countdown shown while recording, and that the elapsed-time counter stops once the screen is
 * destroyed.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoOnDemandPlayer;
import com.google.rtl.player.demo.rtlapp.VideoRecorder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    /**
     * Builds the player screen through create, start and resume with the title, address and
     * duration extras it reads.
     */
    private VideoOnDemandPlayer startClip() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoOnDemandPlayer.class)
                .putExtra("clipTitle", "giornale orario").putExtra("clipUrl", "http://127.0.0.1/go.mp4").putExtra("clipDuration", 300);
        return Robolectric.buildActivity(VideoOnDemandPlayer.class, intent).setup().get();
    }

    @Test
    public void videoOnDemandPlaysTheClipUnderItsTitleAndClosesAtTheEnd() {
        VideoOnDemandPlayer player = startClip();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals("giornale orario", player.getTitle().toString());
        assertEquals("http://127.0.0.1/go.mp4", video.getVideoURIString());
        // The shadow video view never prepares media on its own, so the prepared callback is
        // invoked directly, and the screen then starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoOnDemandShowsAToastAndClosesOnError() {
        VideoOnDemandPlayer player = startClip();
        // An error callback with what set to 1 must show the toast and close the screen.
        shadowOf(player.videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Errore nella riproduzione del file", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void captureVideoRecordsTheFrontCameraToTheContestFileUntilStopWithItsLyrics() throws Exception {
        // The name keeps its leading slash because it is appended directly to the DCIM directory
        // path checked below.
        RtlConfig.ContestFileName = "/rtl-ranaoke-1.mp4";
        ActivityController<CaptureVideo> screen = Robolectric.buildActivity(CaptureVideo.class).setup();
        Activity capture = screen.get();
        VideoRecorder recorder = capture.findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(recorder)).getFakeSurfaceHolder();
        // The fake holder does not announce a surface by itself, so each registered callback is
        // told that one exists, and the recorder starts recording in response.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        ShadowMediaRecorder mediaRecorder = shadowOf(recorder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder.getState());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/rtl-ranaoke-1.mp4",
                mediaRecorder.getOutputPath());

        TextView lyrics = capture.findViewById(R.id.karaokeLabel);
        List<String> shown = new ArrayList<>();
        // ArrayList.add always returns true, so each poll records the current lyric, and the wait
        // ends once all three countdown texts have been seen, within 20 seconds.
        assertTrue(TestSupport.waitFor(() -> shown.add(lyrics.getText().toString())
                && shown.containsAll(List.of("... 3 ...", "... 2 ...", "... 1 ...")), 20000));

        capture.findViewById(R.id.stop).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
        // Destroying the screen must stop the counter: elapsedTime is read after a short run of
        // the looper and must be unchanged 200 ms later.
        screen.destroy();
        TestSupport.waitFor(() -> false, 50);
        Field elapsed = CaptureVideo.class.getDeclaredField("elapsedTime");
        elapsed.setAccessible(true);
        int stopped = elapsed.getInt(capture);
        TestSupport.waitFor(() -> false, 200);
        assertEquals(stopped, elapsed.getInt(capture));
    }
}
