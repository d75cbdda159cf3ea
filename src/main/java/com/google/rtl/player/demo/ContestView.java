/*
 * Runs a contest entry screen as one layout whose panels (contest1, contest3, contest4, contest5
 * and a video review panel) are shown and hidden in turn instead of opening new screens. The user
 * accepts the terms, then fills in name, family name, email and phone, which checkFields1
 * validates and trims. The user then either records a video (permission request, delayed
 * background track, then CaptureVideo) or picks one from the media store (permission request, then
 * a pick intent). onActivityResult stops the track, works out the file path and checks its size.
 * It then shows the panel where nextView lets the user review the video, go back, or submit the
 * stored fields and path through uploadFile, whose result code becomes a toast.
 */
package com.google.rtl.player.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the team spinner's selection listener and receives permission results through the
 * ActivityCompat callback, which routes into the recording or picking flow.
 */
public class ContestView extends Activity implements
        AdapterView.OnItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Activity request codes; onActivityResult branches only on PICK_VIDEO, and any other
     * successful code is treated as a recording saved under the DCIM name.
     */
    static final int CAMERA_REQUEST = 0;
    static final int VIDEO_REQUEST = 1;
    static final int PICK_VIDEO = 2;

    /**
     * Permission request codes; onRequestPermissionsResult uses them to decide what to launch once
     * every permission is granted.
     */
    static final int REQUEST_CAMERA_PERMISSION = 100;
    static final int REQUEST_LIBRARY_PERMISSION = 200;

    /**
     * Reused on every submit: each put overwrites the previous value for its key, so a second
     * submit sends the latest field values and path.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    String eurName;
    String eurFamilyName;
    String eurEmail;
    String eurPhone;
    String[] teams;
    /**
     * Index of the chosen team, set by onItemSelected and reset to 0 by onNothingSelected.
     */
    int eurSelectedTeam;
    String selectedMediaPath;
    /**
     * Keeps this initial value throughout this class and is sent under "selectedMediaMimeType"
     * with every submit.
     */
    String selectedMediaMimetype = "video/avi";
    Boolean isRecording = false;
    TextView labelStatus;
    EditText fieldEurName;
    EditText fieldEurFamilyName;
    EditText fieldEurEmail;
    EditText fieldEurPhone;
    Button playButton;
    Button recordButton;

    /**
     * Wizard panels; each step sets their visibility explicitly. INVISIBLE keeps a panel's layout
     * space, unlike GONE.
     */
    RelativeLayout contestView1;
    RelativeLayout contestView3;
    RelativeLayout contestView4;
    RelativeLayout contestView5;
    RelativeLayout videoReview;

    VideoView videoReviewPlayer;

    Spinner teamSelector;

    Button acceptButton;
    Button cancelButton;

    MediaRecorder audioRecorder;
    String audioFileName;

    /**
     * Created on the Timer's background thread in startBackgroundAudio, then stopped, released and
     * nulled on the main thread in onActivityResult.
     */
    MediaPlayer audioPlayer;

    /**
     * Uses the given view's window token, so it closes the keyboard for whichever field lost focus
     * or finished editing.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                // Forza la chiusura della tastiera
                hideKeyboard(v);
            }
        }
    };

    /**
     * Hides the keyboard on the Enter key or the Done action. It returns true only for the phone
     * field, which consumes every editor action there so the default IME behaviour does not run;
     * for the other fields it returns false and the default action still happens.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // event is null for actions that come from the soft keyboard's action button, so it is
            // checked before its key code is read.
            if (((event != null)&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                hideKeyboard(v);
            }
            return (v == fieldEurPhone);
        }
    };


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new timestamped name when the screen is first created, e.g.
        // "/rtl-ranaoke-1700000000000.mp4", kept when it is re-created (on rotation, say);
        // onActivityResult appends it to the DCIM directory, so the capture side must write under
        // the same name.
        if (savedInstanceState == null)
            RtlConfig.ContestFileName = "/rtl-ranaoke-" + Long.toString(System.currentTimeMillis()) + ".mp4";

        // Must come before the findViewById calls, which return null until the layout is set.
        setContentView(R.layout.contest_view);

        //Inizializzo i vari controlli
        fieldEurName = findViewById(R.id.LnnName);
        fieldEurFamilyName = findViewById(R.id.LnnFamilyName);
        fieldEurEmail = findViewById(R.id.LnnEmail);
        fieldEurPhone = findViewById(R.id.LnnPhone);
        //Aggiungo i listeners
        fieldEurName.setOnEditorActionListener(onEditorActionListener);
        fieldEurFamilyName.setOnEditorActionListener(onEditorActionListener);
        fieldEurEmail.setOnEditorActionListener(onEditorActionListener);
        fieldEurPhone.setOnEditorActionListener(onEditorActionListener);

        contestView1 = findViewById(R.id.contest1);
        contestView3 = findViewById(R.id.contest3);
        contestView4 = findViewById(R.id.contest4);
        contestView5 = findViewById(R.id.contest5);
        videoReview = findViewById(R.id.videoreview);

        videoReviewPlayer = findViewById(R.id.videoreview_player);

        // Starting state: only the terms panel shows; the review panel's visibility comes from the
        // layout.
        contestView1.setVisibility(View.VISIBLE);
        contestView3.setVisibility(View.INVISIBLE);
        contestView4.setVisibility(View.INVISIBLE);
        contestView5.setVisibility(View.INVISIBLE);

        // For example, 1700000000000 gives "<external root>/1700000000000rtl_recording.m4a", with
        // no separator between the timestamp and the suffix.
        Long tsLong = System.currentTimeMillis();
        audioFileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+tsLong.toString()+"rtl_recording.m4a";

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any single denial blocks the whole flow, and so does an empty grantResults array (a
        // cancelled request).
        Boolean notEnough = grantResults.length == 0;

        /* Verifico che sia stato concesso qualunque esso sia */
        for (int gr: grantResults) {
            if (gr != PackageManager.PERMISSION_GRANTED) {
                notEnough = true;
            }
        }

        if (!notEnough) {
            // The camera flow starts the idle track with a one-second delay and opens the capture
            // screen at once, so the track begins after the capture screen appears.
            switch (requestCode) {
                case REQUEST_CAMERA_PERMISSION: {
                    startBackgroundAudio(1000);
                    startCamera();
                    break;
                }
                case REQUEST_LIBRARY_PERMISSION: {
                    // The picked item returns to onActivityResult as PICK_VIDEO, carrying the
                    // item's content URI.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_VIDEO);
                }
            }
        }
        else {
            // The dialog only informs the user; OK just dismisses it, so the user has to press the
            // button again to repeat the request.
            new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Per poter proseguire è necessario consentire all'app di accedere alle risorse richieste").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Schedules the idle track on a new Timer, so the player is created, prepared synchronously
     * and started on the timer's thread after millisec ms. Any failure is only printed, and
     * audioPlayer may still hold the player that failed.
     */
    public void startBackgroundAudio(int millisec) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                audioPlayer = new MediaPlayer();
                Uri idleUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.idle);
                try {
                    audioPlayer.setDataSource(getApplicationContext(), idleUri); // Go to Initialized state
                    audioPlayer.prepare();
                    audioPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        timer.schedule(task, millisec);

    }

    /**
     * CaptureVideo reports back as VIDEO_REQUEST; on RESULT_OK, onActivityResult looks for the
     * file at the DCIM directory plus RtlConfig.ContestFileName.
     */
    public void startCamera() {
        Intent intent = new Intent(this, CaptureVideo.class);
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Reselecting the position the spinner already reports changes nothing visible; the index
        // is what the rest of the class reads.
        teamSelector.setSelection(pos);
        eurSelectedTeam = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        teamSelector.setSelection(0);
        eurSelectedTeam = 0;
    }

    /**
     * Single onClick handler for several buttons, dispatched on the view id. button1 moves from
     * terms to the details panel, button4 submits and shows the final panel, buttonreview plays
     * the video over the submit panel, and buttoncancel returns to the video choice.
     */
    public void nextView(View view) {
        int buttonId = view.getId();
        switch (buttonId) {
            case R.id.button1 : {
                //Devo verificare che l'utente abbia preso visione ed accettato l'informativa
                CheckBox check = findViewById(R.id.contestAccept);
                // The checkbox is looked up on each press, and the panel changes only when it is
                // checked.
                if (!check.isChecked()) {
                    new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("Per procedere devi accettare i termini dell'informativa.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
                else {
                    contestView1.setVisibility(View.INVISIBLE);
                    contestView3.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.button4 : {
                //Submit button
                params.put("selectedMediaPath",selectedMediaPath);
                params.put("selectedMediaMimeType",selectedMediaMimetype);
                params.put("Name",eurName);
                params.put("FamilyName",eurFamilyName);
                params.put("Email",eurEmail);
                params.put("Mobile",eurPhone);

                // Only onPostExecute is overridden here. It maps the Integer code to a toast: 200
                // is success, 410 means the contest is closed, and anything else is an error.
                new uploadFile() {
                    @Override
                    protected void onPostExecute(Integer res) {
                        super.onPostExecute(res);
                        switch (res) {
                            case 200 :
                                Toast.makeText(getApplicationContext(), "File inviato correttamente", Toast.LENGTH_SHORT).show();
                                break;
                            case 410 :
                                Toast.makeText(getApplicationContext(), "Spiacente, il contest non è più attivo", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), "Errore nell'invio del file", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }.execute(params);
                // The panels switch straight after execute is called, without waiting for the
                // upload result, which arrives later as a toast.
                contestView4.setVisibility(View.INVISIBLE);
                contestView5.setVisibility(View.VISIBLE);
                videoReview.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.buttonreview : {
                contestView4.setVisibility(View.INVISIBLE);
                videoReview.setVisibility(View.VISIBLE);

                // The controller anchored on the player supplies play, pause and seek controls for
                // the review.
                MediaController mediaController = new MediaController(this);

                mediaController.setAnchorView(videoReviewPlayer);
                mediaController.setMediaPlayer(videoReviewPlayer);
                videoReviewPlayer.setMediaController(mediaController);
                // Keeps the screen from dimming while the review plays.
                videoReviewPlayer.setKeepScreenOn(true);
                videoReviewPlayer.setVideoPath(selectedMediaPath);


                // When playback ends, the submit panel returns so the user can submit or cancel.
                videoReviewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Called when the end of a media source has been reached during playback.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        contestView4.setVisibility(View.VISIBLE);
                        videoReview.setVisibility(View.INVISIBLE);
                    }
                });

                videoReviewPlayer.start();
                break;
            }
            case R.id.buttoncancel : {
                //Riporto l'utente alla selezione del video
                contestView4.setVisibility(View.INVISIBLE);
                contestView3.setVisibility(View.VISIBLE);
                videoReview.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    public void showTerms(View view) {
        String url = RtlConfig.ContestTermsUrl;
        // ACTION_VIEW leaves the terms URL to whichever installed app handles that URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Returns true only if all four fields are non-empty and valid. Each non-empty field is still
     * stored, truncated, even when another field fails. Name, family name and phone are cut to 20
     * characters and email to 50, before validation, so the checks look only at the truncated
     * text.
     */
    public Boolean checkFields1() {
        Boolean ret = true;
        //Verifico i campi di testo ed eventualmente sostituisco questi con quelli opportunamente "sanitati"
        if (String.valueOf(fieldEurName.getText()).equals("")) {
            ret = false;
        }
        else {
            eurName = String.valueOf(fieldEurName.getText());
            if (eurName.length() > 20) { eurName = eurName.substring(0, 20); }
        }

        if (String.valueOf(fieldEurFamilyName.getText()).equals("")) {
            ret = false;
        }
        else {
            eurFamilyName = String.valueOf(fieldEurFamilyName.getText());
            if (eurFamilyName.length() > 20) { eurFamilyName = eurFamilyName.substring(0, 20); }
        }

        if (String.valueOf(fieldEurEmail.getText()).equals("")) {
            ret = false;
        }
        else {
            eurEmail = String.valueOf(fieldEurEmail.getText());
            if (eurEmail.length() > 50) { eurEmail = eurEmail.substring(0, 50); }
            // Only requires an "@" and a "." somewhere, in any order: "a.b@c" passes and "a@b"
            // fails.
            if (!eurEmail.contains("@") || !eurEmail.contains(".")) { ret = false; }
        }

        if (String.valueOf(fieldEurPhone.getText()).equals("")) {
            ret = false;
        }
        else {
            eurPhone = String.valueOf(fieldEurPhone.getText());
            if (eurPhone.length() > 20) { eurPhone = eurPhone.substring(0, 20); }
            // String.matches tests the whole string, so "3331234567" passes while "+39 333" fails
            // on the plus sign and the space.
            if (!eurPhone.matches("[0-9]*")) { ret = false; }
        }
        return ret;
    }

    /**
     * Validation runs before any permission prompt; the flow continues in
     * onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION once all five permissions are
     * granted.
     */
    public void takeVideoButtonPressed(View view) {

        if (checkFields1()) {
            String toPerm[] = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, toPerm, REQUEST_CAMERA_PERMISSION);
        }
        else {
            new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("C'è almeno un campo vuoto o con un valore non valido.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Asks only for the two storage permissions; the picker opens from onRequestPermissionsResult
     * under REQUEST_LIBRARY_PERMISSION.
     */
    public void pickMediaButtonPressed(View view) {
        if (checkFields1()) {
            String toPerm[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, toPerm, REQUEST_LIBRARY_PERMISSION);
        }
        else {
            new AlertDialog.Builder(this).setTitle("Attenzione").setMessage("C'è almeno un campo vuoto o con un valore non valido.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The idle track is stopped whatever the result. The null check covers the library flow,
        // which never starts it, and a second result after the player has already been released.
        if (audioPlayer!=null) { audioPlayer.stop(); audioPlayer.release(); audioPlayer = null; }
        if (resultCode == Activity.RESULT_OK) {
            try {
                selectedMediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + RtlConfig.ContestFileName;
                // A video picked from the library is read at the path the media store gives for it;
                // a recorded one is at the timestamped name set in onCreate. A missing file has
                // length 0 and passes the check.
                if (requestCode == PICK_VIDEO) {
                    // A null intent, URI or cursor, or a null path from the DATA column (new
                    // File(null) throws), ends in the NullPointerException caught below.
                    Cursor picked = getContentResolver().query(data.getData(), new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                    picked.moveToFirst();
                    selectedMediaPath = picked.getString(0);
                    picked.close();
                }
                // The limit is decimal: 25,000,001 bytes is rejected, and so is a 25 MiB file of
                // 26,214,400 bytes. On rejection the panels stay where they are, so the user can
                // pick or record again.
                if (new File(selectedMediaPath).length() > 25000000L) {
                    Toast.makeText(getApplicationContext(), "Il file è troppo grande. Supera il limite di 25MB", Toast.LENGTH_SHORT).show();
                } else {
                    contestView1.setVisibility(View.INVISIBLE);
                    contestView3.setVisibility(View.INVISIBLE);
                    contestView4.setVisibility(View.VISIBLE);
                    contestView5.setVisibility(View.INVISIBLE);
                }
            }
            catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), "Azione annullata o errore nella selezione", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Azione annullata o errore nella selezione", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the spinner's closed view and its dropdown rows with the same team_row layout. It
     * inflates a fresh row on every call instead of reusing convertView, and teams must be set
     * before the adapter is drawn.
     */
    public class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.team_row, parent, false);
            TextView label = row.findViewById(R.id.label);
            label.setText(teams[position]);

            ImageView icon = row.findViewById(R.id.icon);
            // The flag is found by name: position 2 looks up drawable "flag2". getIdentifier
            // returns 0 when no drawable has that name.
            String uri = String.format("flag%d", position);
            int imageResource = getContext().getResources().getIdentifier(uri, "drawable", getContext().getPackageName());
            icon.setImageResource(imageResource);

            return row;
        }
    }
}
