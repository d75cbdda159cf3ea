/*
 * Lists either the audio or the video stations held in RTL1025, chosen by the "type" extra, and
 * opens the matching player for the station tapped. An audio station goes to PlayerActivity as a
 * parcelled Station. A video station first pauses the shared audio stream player and then goes to
 * VideoStreamPlayer, with its name, stream URL and tracking code sent as separate strings. Each
 * screen keeps its own type string, read both when the list is filled and when a station is
 * picked.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.VideoStreamPlayer;

/**
 * An activity for selecting from a list of stations.
 */
public class SampleChooserActivity extends Activity {

    /**
     * Static and public: each onCreate replaces it, so it always points at the adapter of the most
     * recently created instance.
     */
    public static SampleAdapter sampleAdapter;

    private static final String TAG = "SampleChooserActivity";
    /**
     * The station type this instance lists, read in onSampleSelected.
     */
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_chooser_activity);

        // Any value other than "audio" selects video stations. The extra must be present, because
        // equals is called on it.
        type = getIntent().getStringExtra("type");

        ListView sampleList = findViewById(R.id.sample_list);
        sampleAdapter = new SampleAdapter(this);
        sampleList.setAdapter(sampleAdapter);
        // Clearing the adapter first guarantees it holds exactly one set of stations, either audio
        // or video.
        sampleAdapter.clear();
        if (type.equals("audio")) {
            for (Station station : RTL1025.audioStations) {
                sampleAdapter.add(station);
            }
        } else {
            for (Station station : RTL1025.videoStations) {
                sampleAdapter.add(station);
            }
        }
        sampleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only Station items start playback; any other item is ignored.
                if (item instanceof Station) {
                    onSampleSelected((Station) item);
                }
            }
        });
    }


    public void itemInfoClicked(View v) {
        String title_desc = (String)v.getTag();
        // Uses the same "title--description" tag format as the info dialog in RubricheList; a tag
        // with no "--" throws on parts[1].
        String[] parts = title_desc.split("--");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(parts[0])
                .setMessage(parts[1])
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void onSampleSelected(Station station) {
        // Utils.stopFirebaseSession runs for both station types, before either player is launched.
        Utils.stopFirebaseSession();

        if (type.equals("audio")) {
            // Station is Parcelable, so the whole object is sent as one extra.
            startActivity(new Intent(SampleChooserActivity.this, PlayerActivity.class).putExtra("station", station));
        } else {
            // Pausing the shared audio player keeps it from playing over the video.
            // RTL1025.audioStreamService and its player must exist at this point.
            RTL1025.audioStreamService.player.pause();
            startActivity(new Intent(SampleChooserActivity.this, VideoStreamPlayer.class)
                    .putExtra("station_name", station.Name)
                    .putExtra("streamUri", station.StreamUrl)
                    .putExtra("thron_tracking_code", station.ThronTrackingCode)
            );
        }
    }

    /**
     * A static nested class, so it cannot reach the activity's fields. Every item must be a
     * Station, or the cast in getView throws.
     */
    private static class SampleAdapter extends ArrayAdapter<Object> {

        public SampleAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.category_list_item_row, null, false);
            }

            Station station = (Station) getItem(position);

            final TextView label = convertView.findViewById(R.id.categoryLabel);
            label.setTypeface(RTL1025.futuraBlackItalic);
            label.setTextColor(Color.WHITE);
            label.setText(station.Name.toUpperCase());
            View info = convertView.findViewById(R.id.itemInfo);
            info.setTag(station.Name + "--" + station.Description);
            info.setVisibility(station.Description.equals("") ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }
}
