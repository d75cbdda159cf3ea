/*
 * Checks the station chooser for both media types and what tapping a station starts. Setup starts
 * the app and home screen. choose launches the chooser with a "type" extra and returns its list,
 * and label reads the category label of a visible row. Audio rows offer an info dialog and open
 * PlayerActivity. Video rows hide the info button and open VideoStreamPlayer, which the test
 * drives through its VideoView listeners and phone-call states.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.VideoStreamPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SampleChooserActivityTest {

    @Before
    public void openTheHomeScreen() throws Exception {
        TestSupport.startApp();
        TestSupport.openHome();
    }

    private ListView choose(String type) throws Exception {
        Activity chooser = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SampleChooserActivity.class).putExtra("type", type));
        return chooser.findViewById(R.id.sample_list);
    }

    private String label(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.categoryLabel)).getText().toString();
    }

    @Test
    public void anAudioStationOpensThePlayerAndItsInfoShowsTheDescription() throws Exception {
        ListView list = choose("audio");
        // Five audio stations are listed; a station with a description shows its info button, and
        // the dialog shows the name and the description.
        assertEquals(5, list.getCount());
        assertEquals("RADIO ZETA", label(list, 2));
        View info = list.getChildAt(2).findViewById(R.id.itemInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Radio Zeta", shadowOf(dialog).getTitle().toString());
        assertEquals("Radio Zeta: musica e informazione", shadowOf(dialog).getMessage().toString());

        // Tapping the row starts PlayerActivity with that Station as the parcelable extra.
        shadowOf(list).performItemClick(2);
        Intent next = TestSupport.nextStarted();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Radio Zeta", ((Station) next.getParcelableExtra("station")).Name);
    }

    @Test
    public void aVideoStationPlaysInTheStreamPlayerPickedByItsUrl() throws Exception {
        ListView list = choose("video");
        // Video rows hide the info button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.itemInfo).getVisibility());
        shadowOf(list).performItemClick(1);
        // setup() takes the started intent through create, start and resume, so the VideoView
        // already holds the station's stream URL.
        ActivityController<VideoStreamPlayer> screen = Robolectric.buildActivity(VideoStreamPlayer.class, TestSupport.nextStarted()).setup();
        VideoStreamPlayer video = screen.get();
        assertEquals("Freccia TV", video.station.Name);
        ShadowVideoView stream = shadowOf(video.videoView);
        assertEquals(video.station.StreamUrl, stream.getVideoURIString());
        // Preparing the video starts it.
        stream.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, stream.getCurrentVideoState());

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A call pauses the video and the idle state resumes it, matching the audio player.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(ShadowVideoView.PAUSE, stream.getCurrentVideoState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowVideoView.START, stream.getCurrentVideoState());

        // A playback error shows a toast and finishes the screen.
        stream.getOnErrorListener().onError(null, 1, 0);
        assertEquals("Errore nella riproduzione del file", ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
        // After destroy, a new call no longer pauses the view, so its state stays START.
        screen.destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowVideoView.START, stream.getCurrentVideoState());
    }
}
