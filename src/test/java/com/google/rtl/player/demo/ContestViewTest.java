/*
 * Robolectric tests that walk the contest screen through its panels: accepting the terms, filling
 * in personal fields, recording or picking a video, reviewing it and uploading it. Each test
 * starts the app, waits until RtlConfig.ContestUploadUrl lies under RtlConfig.BaseUrl, and
 * launches ContestView into a shared field. The helpers fillIn, answerPermissions and submit drive
 * the steps in that order, and visible checks which of five panels is shown after each step. Sent
 * uploads are read from the last entry of TestSupport.standIn().uploads, and the contestOpen flag
 * that one test clears there is set again after every test.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ContestViewTest {
    private ContestView contest;

    @Before
    public void openTheContest() throws Exception {
        TestSupport.startApp();
        // The result is not asserted, so a slow start-up is only waited for, not failed on.
        TestSupport.waitFor(() -> RtlConfig.ContestUploadUrl.startsWith(RtlConfig.BaseUrl));
        contest = (ContestView) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), ContestView.class));
    }

    @After
    public void reopenTheContest() throws Exception {
        // Runs even when a test fails midway, so no later test sees the contest closed.
        TestSupport.standIn().set("contestOpen", true);
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Checks all five panels, not only the given ones: each listed id must be visible and every
     * other one hidden. For example, visible(R.id.contest3) fails if contest1 is still shown.
     */
    private void visible(int... shown) {
        for (int id : new int[]{R.id.contest1, R.id.contest3, R.id.contest4, R.id.contest5, R.id.videoreview}) {
            boolean expected = false;
            // OR-ing accumulates a match against any of the shown ids.
            for (int s : shown) expected |= s == id;
            assertEquals(expected, contest.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private void fillIn(String email) {
        // The first click, before the box is checked, must be refused with the acceptance dialog;
        // only the second click moves to the personal-data panel.
        contest.findViewById(R.id.button1).performClick();
        assertTrue(dialog().startsWith("Per procedere devi accettare"));
        ((CheckBox) contest.findViewById(R.id.contestAccept)).setChecked(true);
        contest.findViewById(R.id.button1).performClick();
        visible(R.id.contest3);
        ((EditText) contest.findViewById(R.id.LnnName)).setText("Anna");
        ((EditText) contest.findViewById(R.id.LnnFamilyName)).setText("Rossi");
        ((EditText) contest.findViewById(R.id.LnnEmail)).setText(email);
        ((EditText) contest.findViewById(R.id.LnnPhone)).setText("3331234567");
    }

    private void answerPermissions(int result) {
        // Answers every permission in the screen's last request with the same result, calling the
        // callback directly because no system dialog runs here.
        ShadowActivity.PermissionsRequest request = shadowOf(contest).getLastRequestedPermission();
        // Takes one started intent off the queue, so the next nextStarted call returns only what
        // the screen starts after the answer.
        TestSupport.nextStarted();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        contest.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private String submit() {
        // The sending panel must show at once, while the result toast is polled.
        contest.findViewById(R.id.button4).performClick();
        visible(R.id.contest5);
        String[] toast = new String[1];
        TestSupport.waitFor(() -> (toast[0] = ShadowToast.getTextOfLatestToast()) != null);
        // Clearing toasts makes the next submit wait for a fresh toast instead of returning this
        // one again.
        ShadowToast.reset();
        return toast[0];
    }

    @Test
    public void aRecordedVideoWithMusicAndLyricsIsReviewedAndSent() throws Exception {
        // fillIn first gets an incomplete email, which the video button refuses with a dialog; the
        // field is then corrected and the button pressed again.
        fillIn("anna@example");
        contest.takeVideoButtonPressed(null);
        assertTrue(dialog().startsWith("C'è almeno un campo vuoto"));
        ((EditText) contest.findViewById(R.id.LnnEmail)).setText("anna@example.it");
        contest.takeVideoButtonPressed(null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(contest).getLastRequestedPermission().requestedPermissions[0]);
        Uri music = Uri.parse("android.resource://" + contest.getPackageName() + "/" + R.raw.idle);
        // Gives the shadow player a 60000 duration for the bundled idle track, so the screen can
        // prepare and play it while the recording screen runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(contest, music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        answerPermissions(PackageManager.PERMISSION_GRANTED);

        Intent capture = TestSupport.nextStarted();
        assertEquals(CaptureVideo.class.getName(), capture.getComponent().getClassName());
        // The captured intent is launched by hand because Robolectric does not start activities
        // itself.
        Activity camera = TestSupport.launch(capture);
        TextView karaoke = camera.findViewById(R.id.karaokeLabel);
        assertTrue(TestSupport.waitFor(() -> karaoke.getText().length() > 0));
        assertTrue(TestSupport.waitFor(() -> contest.audioPlayer != null && contest.audioPlayer.isPlaying()));
        // The recording screen finishes on its own, and this poll gets a far longer bound than the
        // others.
        assertTrue(TestSupport.waitFor(camera::isFinishing, 40000));

        // The test itself writes a 1000-byte file at the path the screen expects, before reporting
        // the capture result.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + RtlConfig.ContestFileName);
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[1000]);
        MediaPlayer idle = contest.audioPlayer;
        // A RESULT_OK capture releases the idle-music player, whose shadow reaches END, and shows
        // the send panel.
        shadowOf(contest).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());
        visible(R.id.contest4);
        // Cancel returns to the personal-data panel, so the same result is delivered again to
        // reach the send panel for the review.
        contest.findViewById(R.id.buttoncancel).performClick();
        visible(R.id.contest3);
        shadowOf(contest).receiveResult(capture, Activity.RESULT_OK, null);

        contest.findViewById(R.id.buttonreview).performClick();
        visible(R.id.videoreview);
        // The review player must point at the recorded file; firing its completion listener by
        // hand returns to the send panel.
        ShadowVideoView review = shadowOf((android.widget.VideoView) contest.findViewById(R.id.videoreview_player));
        assertEquals(video.getPath(), review.getVideoPath());
        review.getOnCompletionListener().onCompletion(null);
        visible(R.id.contest4);
        assertEquals("File inviato correttamente", submit());
        // The last upload must name the file and report 1000 bytes, matching what was written
        // above.
        java.util.Map<String, String> sent = TestSupport.standIn().uploads.get(TestSupport.standIn().uploads.size() - 1);
        assertEquals(video.getName(), sent.get("file"));
        assertEquals("1000", sent.get("fileBytes"));
        assertEquals("3331234567", sent.get("Mobile"));

        // With contestOpen cleared, and the file grown to 600000 bytes, the send is refused with
        // the contest-closed message.
        TestSupport.standIn().set("contestOpen", false);
        Files.write(video.toPath(), new byte[600000]);
        assertEquals("Spiacente, il contest non è più attivo", submit());
        // Once the file is deleted, the send fails with the generic error toast.
        video.delete();
        assertEquals("Errore nell'invio del file", submit());
    }

    @Test
    public void aPickedVideoIsTheOneSentAndATooLargeOneIsRefused() throws Exception {
        fillIn("anna@example.it");
        contest.pickMediaButtonPressed(null);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        Intent pick = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "vacanze.mp4");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[2000]);
        // The picked item is a content URI whose MediaStore DATA column is made to resolve to the
        // real file path, which is how the screen finds the file to send.
        Uri item = Uri.parse("content://gallery/video/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(java.util.List.of(MediaStore.Video.Media.DATA));
        cursor.setResults(new Object[][]{{picked.getPath()}});
        shadowOf(contest.getContentResolver()).setCursor(item, cursor);
        shadowOf(contest).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
        visible(R.id.contest4);
        assertEquals("File inviato correttamente", submit());
        assertEquals("vacanze.mp4", TestSupport.standIn().uploads.get(TestSupport.standIn().uploads.size() - 1).get("file"));

        try (RandomAccessFile large = new RandomAccessFile(picked, "rw")) {
            // 25000001 is one byte over 25,000,000, the limit the toast calls 25MB; setLength
            // grows the file without writing its contents.
            large.setLength(25000001L);
        }
        // The cursor is given its row again before the second pick reads it.
        cursor.setResults(new Object[][]{{picked.getPath()}});
        contest.findViewById(R.id.buttoncancel).performClick();
        shadowOf(contest).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
        assertEquals("Il file è troppo grande. Supera il limite di 25MB", ShadowToast.getTextOfLatestToast());
        picked.delete();
    }

    @Test
    public void aReCreatedScreenKeepsTheNameTheCaptureRecordsTo() {
        // buildActivity(...).setup() runs the full create, start and resume cycle and keeps the
        // controller, so the screen can be recreated.
        ActivityController<ContestView> screen = Robolectric.buildActivity(ContestView.class).setup();
        String name = RtlConfig.ContestFileName;
        // The condition never holds, so waitFor only pauses for the given span before the screen
        // is recreated.
        TestSupport.waitFor(() -> false, 50);
        screen.recreate();
        // ContestFileName is static, and the name chosen for the first instance must survive
        // recreation, so the file a capture writes and the one later sent agree.
        assertEquals(name, RtlConfig.ContestFileName);
    }

    @Test
    public void aRefusedPermissionStopsTheFlowAndTheTermsOpen() throws Exception {
        fillIn("anna@example.it");
        contest.takeVideoButtonPressed(null);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // A denied permission shows a dialog and starts nothing; nextStarted returns null when no
        // intent is queued.
        assertTrue(dialog().startsWith("Per poter proseguire"));
        assertNull(TestSupport.nextStarted());
        contest.showTerms(null);
        // Only the prefix is checked, so anything appended to ContestTermsUrl is accepted.
        assertTrue(TestSupport.nextStarted().getDataString().startsWith(RtlConfig.ContestTermsUrl));
    }
}
