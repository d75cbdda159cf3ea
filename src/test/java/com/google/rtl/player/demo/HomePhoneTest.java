/*
 * Drives the home screen under Robolectric and checks which station each button, selector row and
 * play call starts, and which toast it shows instead when it may not play. startApp runs before
 * each test. leaveTheCar clears the static car flag afterwards, so a test that sets it does not
 * carry it into later tests. Each test opens the screen with openHome and acts on its views. It
 * then reads the next started activity through playing, which turns it into a short "audio …" or
 * "video …" string, or into null when nothing was started.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.User;
import com.google.rtl.player.demo.rtlapp.VideoStreamPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePhoneTest {
    /**
     * Holds the screen from the latest openHome, so a test that opens the home twice acts on the
     * second instance.
     */
    private HomePhone home;

    @Before
    public void startApp() throws Exception {
        TestSupport.startApp();
    }

    @After
    public void leaveTheCar() {
        RtlConfig.isCarConnected = false;
    }

    /**
     * Assigns the field as well as returning it, so tests can call it as a statement and then use
     * home.
     */
    private HomePhone openHome() throws Exception {
        return home = TestSupport.openHome();
    }

    /**
     * A null result means no activity was started, which tests assert to prove nothing played.
     */
    private String playing(String extra) {
        Intent next = TestSupport.nextStarted();
        if (next == null) return null;
        // An audio start is recognised by the PlayerActivity component and named by the Name of
        // its parcelable "station" extra.
        if (next.getComponent().getClassName().equals(PlayerActivity.class.getName()))
            return "audio " + ((Station) next.getParcelableExtra("station")).Name;
        // Any other start must be the video stream player, or the test fails here. The extra
        // argument picks the string extra that names the video station, so it is unused on the
        // audio path.
        assertEquals(VideoStreamPlayer.class.getName(), next.getComponent().getClassName());
        return "video " + next.getStringExtra(extra);
    }

    @Test
    public void theMainStationAndRadiovisionePlay() throws Exception {
        // Built only with create(), so playRadiovisione is shown to work before the screen is
        // started or resumed.
        HomePhone unbound = Robolectric.buildActivity(HomePhone.class).create().get();
        unbound.playRadiovisione(null);
        assertEquals("video RTL 102.5 TV", playing("station_name"));
        openHome();
        home.playRtlFM(null);
        assertEquals("audio RTL 102.5", playing(null));
        home.playRadiovisione(null);
        assertEquals("video RTL 102.5 TV", playing("station_name"));
    }

    @Test
    public void directButtonsAndSelectorFollowTheAudioVideoSwitch() throws Exception {
        openHome();
        // In the default video mode, the direct buttons and the selector rows open video streams.
        // After the audio switch, the same controls open audio stations.
        home.directButton2.performClick();
        assertEquals("video Freccia TV", playing("station_name"));
        home.homeSelector.getChildAt(0).performClick();
        assertEquals("video RTL Live TV", playing("station_name"));

        home.homeSelectorAudio.setChecked(true);
        // Switching to audio rebuilds the selector, so the test waits for its two audio rows
        // before clicking index 1.
        TestSupport.waitFor(() -> home.homeSelector.getChildCount() == 2);
        home.directButton3.performClick();
        assertEquals("audio Radio Zeta", playing(null));
        home.homeSelector.getChildAt(1).performClick();
        assertEquals("audio RTL Italia", playing(null));
    }

    @Test
    public void withoutNetworkOrWithACarItSaysSoAndPlaysNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection: the play call only toasts
        // needNetwork and the direct button starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openHome();
        home.playRtlFM(null);
        assertEquals(home.getString(R.string.needNetwork), ShadowToast.getTextOfLatestToast());
        home.directButton1.performClick();
        assertNull(playing(null));

        // The app's static network flag is set directly to turn the network back on. The car flag
        // then blocks video and audio with separate toasts.
        RTL1025.hasNetwork = true;
        RtlConfig.isCarConnected = true;
        home.playRadiovisione(null);
        assertEquals(home.getString(R.string.carplay_connected_video), ShadowToast.getTextOfLatestToast());
        home.homeSelector.getChildAt(0).performClick();
        assertEquals(home.getString(R.string.carplay_connected_audio), ShadowToast.getTextOfLatestToast());
        assertNull(playing(null));
    }

    @Test
    public void theCommunityButtonShowsTheLoginState() throws Exception {
        openHome();
        assertEquals(R.drawable.user, shadowOf(home.communityButton.getDrawable()).getCreatedFromResId());
        // Writes the login preferences the app reads. retrieveLoginParams reloads them and
        // onResume redraws the button, which then shows the logged-in icon.
        RTL1025.applicationContext.getSharedPreferences(RTL1025.LOGINPARAMS, Context.MODE_PRIVATE).edit()
                .putString("accessToken", "token").putString("expirationDate", "2099-01-01T00:00:00Z").commit();
        User.retrieveLoginParams();
        home.onResume();
        assertEquals(R.drawable.user_logged, shadowOf(home.communityButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutStationsOrWithFewFmStationsItSaysSo() throws Exception {
        // With no audio stations, opening the home reports noStation.
        RTL1025.audioStations.clear();
        openHome();
        assertEquals(home.getString(R.string.noStation), ShadowToast.getTextOfLatestToast());

        // A second open, after removing the video station at index 2, reports
        // errorLoadingStations, and directButton3 then starts nothing.
        RTL1025.videoStations.remove(2);
        openHome();
        assertEquals(home.getString(R.string.errorLoadingStations), ShadowToast.getTextOfLatestToast());
        home.directButton3.performClick();
        assertNull(playing(null));
    }
}
