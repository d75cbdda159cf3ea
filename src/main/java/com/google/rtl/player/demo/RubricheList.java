/*
 * Shows a list of categories that arrives as a JSON array in the launching Intent, under a title
 * taken from the ListTitle extra. Tapping a row highlights it, stops and releases any shared
 * on-demand audio player, and for the "redazione-Rubriche Giornalistiche" list type asks CallAPI
 * for that category's items. When the array comes back in onLoadedArray, it goes to DetailList
 * as a "rubriche" list, with the title of the chosen category. getView and both callbacks
 * switch on listType, so other list types get rows with no label set and taps that do nothing.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.CallAPI;
import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RubricheList extends Activity implements CallAPI.Listener {

    /**
     * Category entries parsed from the RubricheList extra. It stays an empty array when parsing
     * throws JSONException, so the list then shows no rows.
     */
    public JSONArray data;
    /**
     * Title of the most recently tapped category. Its request carries it as the tag, which is
     * passed as ListTitle when that response arrives.
     */
    public String selectedCategory;
    /**
     * Shared by every instance of this activity. Whenever it is not null, a row tap and onDestroy
     * both pause it, release it and set it to null, so a later check never releases it a second
     * time.
     */
    public static MediaPlayer audioOnDemandPlayer;
    public String listType;
    public String listTitle;
    public CategoryListAdapter categoryListAdapter;
    /**
     * Every view returned by getView is appended here, including the same recycled view again each
     * time it is rebound.
     */
    public ArrayList<Object> rows = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);

        final TextView categoryListTitle = findViewById(R.id.categoryListTitle);
        // The typeface is read from the static field in RTL1025, so it must already be loaded when
        // this activity starts.
        categoryListTitle.setTypeface(RTL1025.futuraBlack);

        listType = getIntent().getStringExtra("ListType");
        listTitle = getIntent().getStringExtra("ListTitle");
        // The ListTitle extra is required: calling toUpperCase on a missing value throws.
        categoryListTitle.setText(listTitle.toUpperCase());

        categoryListAdapter = new CategoryListAdapter(this);
        data = new JSONArray();
        try {
            data = new JSONArray(getIntent().getStringExtra("RubricheList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ListView categoryListView = findViewById(R.id.categoryListView);

        // An element that is not a JSONObject throws and is skipped, so the adapter can end up
        // holding fewer rows than data.length().
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject o = data.getJSONObject(i);
                categoryListAdapter.add(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped row among the rows on screen.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setBackgroundColor(parent.getChildAt(i) == view ? Color.DKGRAY : Color.TRANSPARENT);
                }

                // Stops on-demand audio before opening another category. Setting the field to null
                // keeps onDestroy from releasing the same player again.
                if (audioOnDemandPlayer != null) {
                    audioOnDemandPlayer.pause();
                    audioOnDemandPlayer.release();
                    audioOnDemandPlayer = null;
                }

                JSONObject o = (JSONObject)categoryListAdapter.getItem(position);
                onItemSelected(o);
            }
        });

        categoryListView.setAdapter(categoryListAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioOnDemandPlayer != null) {
            audioOnDemandPlayer.pause();
            audioOnDemandPlayer.release();
            audioOnDemandPlayer = null;
        }
    }

    /**
     * Expects a view whose tag is a String in the form "title--description". For example,
     * "News--Daily report" gives the title "News" and the message "Daily report". Any text after a
     * second "--" is dropped, and a tag with no "--" throws on parts[1].
     */
    public void itemInfoClicked(View v) {
        String title_desc = (String)v.getTag();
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

    /**
     * Builds a new CallAPI for each tap and registers this activity as its listener, so results
     * come back through onLoadedArray or onLoadedObject.
     */
    private void onItemSelected(JSONObject data) {
        CallAPI api = new CallAPI();
        api.addListener(RubricheList.this);
        switch (listType) {
            case "redazione-Rubriche Giornalistiche":
                try {
                    // The request carries the category's title as its tag, so onLoadedArray titles
                    // each answer with its own category.
                    selectedCategory = data.getString("title");
                    final int articleID = data.getInt("id");
                    // Adds the category id to RubricheArticleList. For id 42 the URL ends in
                    // "1/42/items?limit=25".
                    api.execute(String.format(RtlConfig.RubricheArticleList + "1/%s/items?limit=25", articleID), selectedCategory);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Object responses are not used by this screen.
     */
    @Override
    public void onLoadedObject(JSONObject object, String apiName) {

    }

    @Override
    public void onLoadedArray(JSONArray array, String apiName) {
        switch (listType) {
            case "redazione-Rubriche Giornalistiche":
                // Sends the raw array as a JSON string, as a "rubriche" list (the articles carry
                // its fields, which DetailList shows and opens), with the title of the category it
                // was asked for, its tag, as ListTitle.
                final Intent detailListView = new Intent(RubricheList.this, DetailList.class);
                detailListView.putExtra("DetailList", array.toString()).putExtra("ListType", "rubriche").putExtra("ListTitle", apiName);
                startActivity(detailListView);
                break;
        }
    }

    /**
     * An inner class rather than a static one, so getView can read the activity's listType and
     * rows.
     */
    class CategoryListAdapter extends ArrayAdapter<Object> {
        public CategoryListAdapter(Context context) {
            // Resource 0 is passed because getView always inflates its own layout, which means
            // ArrayAdapter's default view creation is never used.
            super(context, 0);
        }

        // Returns a View for each item.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.category_list_item_row, null, false);

            }
            final TextView categoryLabel = convertView.findViewById(R.id.categoryLabel);
            // Keeps the label from taking focus, so taps reach the ListView's item click listener.
            categoryLabel.setFocusable(false);
            JSONObject o = (JSONObject)getItem(position);
            switch (listType) {
                case "redazione-Rubriche Giornalistiche":
                    try {
                        // The upper-cased title serves as both the visible text and the
                        // accessibility description.
                        String category = o.getString("title").toUpperCase();
                        categoryLabel.setText(category);
                        categoryLabel.setContentDescription(category);

                        String desc = Utils.stripHtmlTags(o.getString("description"));
                        View info = convertView.findViewById(R.id.itemInfo);
                        info.setTag(o.getString("title") + "--" + desc);
                        info.setVisibility(desc.equals("") ? View.GONE : View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            rows.add(convertView);
            return convertView;
        }
    }
}
