/*
 * A fragment that shows one day of the weekly schedule: its page number picks an entry in
 * RTL1025.weeklySchedule, whose scheduleTimeList fills a list of time slots. Each row shows the
 * time range and the program name with its speakers, plus the team image, a random speaker image
 * or a bundled drawable. Tapping a slot wraps it in a one-element array, builds a DetailElement of
 * type "palinsesto-Palinsesto" and opens DetailView. Instances must be made through create, so
 * that onCreate can find the page argument.
 */
package com.google.rtl.player.demo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.rtl.player.demo.rtlapp.DetailElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A fragment showing the schedule of a single day.

public class SchedulePage extends Fragment {
    public static Typeface futuraBlack;

    public DetailListAdapter detailListAdapter;

    /**
     * Bundle key under which create stores the page number and onCreate reads it back.
     */
    public static final String ARG_PAGE = "page";

    public int pageNumber;
    /**
     * Set in onCreateView and read again by the adapter's getView, so rows are drawn from this
     * object rather than from the adapter's stored items.
     */
    public JSONObject dailySchedule;

    // Factory method for this fragment class. Constructs a new fragment for the given page number.
    public static SchedulePage create(int pageNumber) {
        // Passing the page through arguments rather than a field lets it come back when the
        // framework recreates the fragment.
        SchedulePage fragment = new SchedulePage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment framework needs an empty public constructor to recreate fragments; the page
     * number travels in the arguments.
     */
    public SchedulePage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null for a fragment not built through create, and then this line
        // throws.
        pageNumber = getArguments().getInt(ARG_PAGE);
    }

    // Inflate the layout containing a title and the schedule list.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                    .inflate(R.layout.schedule_page, container, false);
        final TextView scheduleTitle = rootView.findViewById(R.id.scheduleListTitle);
        final ListView detailListView = rootView.findViewById(R.id.scheduleListView);

        try {
            // An out-of-range page makes get throw JSONException. The catch below absorbs it,
            // leaving the title empty and the list without an adapter.
            dailySchedule = (JSONObject) RTL1025.weeklySchedule.get(pageNumber);

            // Set the title view to show the day of this page.
            scheduleTitle.setTypeface(RTL1025.futuraBlack);

            // Page 0 gives the today string, a space, the date and "  >". Page 1 gives "<  ", the
            // tomorrow string, a space, the date and "  >". Page 6 gives "<  " and the date, with
            // no right arrow. Every other page has both arrows around the date.
            String titleText = "";
            titleText += pageNumber == 0 ? "" : "<  ";
            titleText += pageNumber == 0 ? getString(R.string.today) + " " : "";
            titleText += pageNumber == 1 ? getString(R.string.tomorrow) + " " : "";
            titleText += dailySchedule.optString("displayDate").toUpperCase();
            titleText += pageNumber == 6 ? "" : "  >";
            titleText = titleText.toUpperCase();

            scheduleTitle.setText(titleText);

            detailListAdapter = new DetailListAdapter(getActivity().getBaseContext(),0);
            final JSONArray detailList = dailySchedule.getJSONArray("scheduleTimeList");

            // An element that is not a JSONObject is logged and left out of the adapter.
            for (int i = 0; i < detailList.length(); i++) {
                try {
                    JSONObject o = detailList.getJSONObject(i);
                    detailListAdapter.add(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            detailListView.setAdapter(detailListAdapter);
            detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Highlights the tapped row among the rows on screen.
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        parent.getChildAt(i).setBackgroundColor(parent.getChildAt(i) == view ? Color.DKGRAY : Color.TRANSPARENT);
                    }

                    JSONObject data = (JSONObject)detailListAdapter.getItem(position);
                    onItemSelected(data);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void onItemSelected(JSONObject item) {
        // Fixed item type, used both by DetailElement.set and as the ItemType extra for
        // DetailView.
        String itemType = "palinsesto-Palinsesto";

        JSONArray itemArray = new JSONArray();
        // DetailElement.set takes an array, so the single slot is wrapped in a new one-element
        // JSONArray.
        itemArray.put(item);
        DetailElement detailElement = new DetailElement().set(itemArray, itemType);

        final Intent i = new Intent(getActivity(), DetailView.class);
        i.putExtra("DetailElement", detailElement).putExtra("ItemType", itemType);
        startActivity(i);
    }

    /**
     * An inner class, so getView can read dailySchedule from the fragment.
     */
    private class DetailListAdapter extends ArrayAdapter<Object> {
        public DetailListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the shared ImageLoader instance, so it must be set up before any row is drawn.
            ImageLoader imageLoader = ImageLoader.getInstance();
            ImageView imageView;
            TextView label;
            TextView descriptionLabel;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.detail_list_item_row, null, false);
            }

            try {
                // Relies on adapter positions matching indices in scheduleTimeList, because the
                // slot is read from dailySchedule and not from getItem.
                JSONObject data = (JSONObject) dailySchedule.getJSONArray("scheduleTimeList").get(position);

                imageView = convertView.findViewById(R.id.itemImage);
                label = convertView.findViewById(R.id.tabletFirstLabel);
                descriptionLabel = convertView.findViewById(R.id.secondLabel);
                descriptionLabel.setTypeface(RTL1025.futuraBlackItalic);
                descriptionLabel.setTextSize(12);

                // Any missing key here throws JSONException, and the row then stays as inflated or
                // recycled.
                JSONArray speakerList = data.getJSONObject("team").getJSONArray("speakerList");
                String labelString = "";
                String descriptionLabelString = "";
                ArrayList<String> speakerImage = new ArrayList<String>();
                JSONObject speakerData;
                // Joins speaker names Italian-style. For ["A","B","C"], i=0 adds ", ", i=1
                // (length-2) adds " e ", and i=2 adds nothing, giving "A, B e C". Two names give
                // "A e B", and one gives "A".
                for (int i = 0; i < speakerList.length(); i++) {
                    speakerData = (JSONObject) speakerList.get(i);
                    labelString += speakerData.optString("name");
                    if (i < (speakerList.length() - 2)) {
                        labelString += ", ";
                    } else if (i == (speakerList.length() - 2)) {
                        labelString += " e ";
                    }
                    // Only speakers flagged hasImage add their "300" image to the pool used for a
                    // random pick below.
                    if (speakerData.optBoolean("hasImage")) {
                        speakerImage.add(speakerData.getJSONObject("images").optString("300"));
                    }
                }
                // Keeps the first five characters of each time: "09:00:00" becomes "09:00". A
                // shorter value, or the empty string optString returns for a missing key, is kept
                // whole.
                String from = data.optString("from"), to = data.optString("to");
                String timeString = getString(R.string.from) + from.substring(0, Math.min(5, from.length())) + " ";
                timeString += getString(R.string.to) + to.substring(0, Math.min(5, to.length()));

                // For example "MORNING SHOW con A e B". With no speakers the text ends in " con ".
                descriptionLabelString += data.getJSONObject("program").optString("name").toUpperCase() + " con " + labelString;
                label.setText(timeString);
                descriptionLabel.setText(descriptionLabelString);

                String url = "";
                // Picks the image in this order: the team image, then a random image from the
                // speaker pool, then a bundled drawable URI.
                Boolean hasImage = data.getJSONObject("team").optBoolean("hasImage");
                if (hasImage) {
                    url = data.getJSONObject("team").getJSONObject("images").optString("300");
                } else  if (speakerImage.size() > 0) {
                    // The random pick is repeated on every bind, so a row can show a different
                    // speaker image after scrolling.
                    url = speakerImage.get(new Random().nextInt(speakerImage.size()));
                } else {
                    url = "drawable://" + R.drawable.placeholder;
                }
                imageLoader.displayImage(url, imageView);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Returns the page number read from the arguments in onCreate.
     */
    public int getPageNumber() {
        return pageNumber;
    }
}
