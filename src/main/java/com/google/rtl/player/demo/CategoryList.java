/*
 * Shows one level of categories passed in by the launching intent and turns a tap into a request
 * for that category's items. onCreate reads the list type, title and JSON list from the intent
 * extras and fills the adapter, and the click listener stops any on-demand audio before
 * onItemSelected builds a service URL for the list type and starts a CallAPI request with this
 * activity as listener. When the array arrives, onLoadedArray trims or reshapes it and opens
 * DetailList, or ScheduleView for the weekly schedule. selectedCategory is set on tap and read
 * again in the callback, so the callback depends on the most recent selection.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.CallAPI;
import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList extends Activity implements CallAPI.Listener {

    /**
     * Gets every row view the adapter hands out; getView appends on each call, so a recycled row
     * can appear more than once.
     */
    public ArrayList<Object> rows = new ArrayList<Object>();
    public ListView categoryList;
    public CategoryListAdapter categoryListAdapter;
    public JSONArray data;
    public String listTitle;
    public String listType;
    public String selectedCategory;
    public String parentUrl = "";

    /**
     * Static, so one player is shared by all instances of this activity and by any code that
     * assigns it; both places that touch it here pause, release and null it.
     */
    public static MediaPlayer audioOnDemandPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);
        TextView tvCategoryListTitle = findViewById(R.id.categoryListTitle);
        listType = getIntent().getStringExtra("ListType");
        listTitle = getIntent().getStringExtra("ListTitle");
        parentUrl = getIntent().getStringExtra("ParentUrl");
        // Pads and upper-cases the title, so "notizie" is shown as " NOTIZIE ".
        tvCategoryListTitle.setText((" " + listTitle + " ").toUpperCase());
        categoryListAdapter = new CategoryListAdapter(this);
        // Starts empty so that if the extra does not parse, the fill loop below runs zero times
        // instead of failing.
        data = new JSONArray();

        try {
            data = new JSONArray(getIntent().getStringExtra("CategoryList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        categoryList = findViewById(R.id.categoryListView);

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                // For podcast and pillole lists only entries whose hasChildren is true are kept;
                // optBoolean yields false when the key is missing, so such entries are dropped
                // too.
                if (listType.equals("podcast") || listType.equals("pillole")) {
                    if (item.optBoolean("hasChildren")) {
                        categoryListAdapter.add(item);
                    }
                } else {
                    categoryListAdapter.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        categoryList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row with a dark background and a visible spinner and clears
                // both on the other rows on screen.
                for (int j = 0; j < parent.getChildCount(); j++) {
                    // Only rows currently laid out are children, the tapped one among them; recycled
                    // rows keep whatever color was last set here.
                    parent.getChildAt(j).setBackgroundColor(parent.getChildAt(j) == view ? Color.DKGRAY : Color.TRANSPARENT);
                    parent.getChildAt(j).findViewById(R.id.progressBar).setVisibility(parent.getChildAt(j) == view ? View.VISIBLE : View.INVISIBLE);
                }

                // Releases the current on-demand player before a new category loads, so its audio
                // stops at the tap and its resources are freed.
                if (audioOnDemandPlayer != null) {
                    audioOnDemandPlayer.pause();
                    audioOnDemandPlayer.release();
                    audioOnDemandPlayer = null;
                }
                // The adapter position is used, not the child index, so the object matches the
                // tapped row even when the list is scrolled.
                JSONObject item = (JSONObject) categoryListAdapter.getItem(position);
                onItemSelected(item);
            }
        });

        categoryList.setAdapter(categoryListAdapter);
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
     * Chooses the endpoint and the label key by listType and stores the label in selectedCategory
     * for the response handler. Any JSON error skips that request, and a listType not matched here
     * sends no request, but the analytics event is logged in both cases.
     */
    private void onItemSelected(JSONObject item) {
        CallAPI apiCall = new CallAPI();
        apiCall.addListener(this);
        String serviceUrl;
        switch (listType) {
            case "notizie":
                try {
                    selectedCategory = item.getString("label");
                    int id = item.getInt("id");
                    // The int id fills the %s, so an id of 42 gives NewsArticleList followed by
                    // "42?limit=20".
                    serviceUrl = String.format(RtlConfig.NewsArticleList + "%s?limit=20", id);
                    apiCall.execute(serviceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "rubriche":
            case "rubriche redazionali":
                try {
                    selectedCategory = item.getString("title");
                    int type = item.getInt("type");
                    int id = item.getInt("id");
                    // Both the type and the id go into the path, so type 3 and id 42 give
                    // RubricheArticleList followed by "3/42/items?limit=25".
                    serviceUrl = String.format(RtlConfig.RubricheArticleList + "%s/%s/items?limit=25", type, id);
                    apiCall.execute(serviceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "palinsesto":
                try {
                    selectedCategory = item.getString("label");
                    // Only the entry labelled "Palinsesto" builds a dated URL. Every other
                    // schedule entry carries its own serviceUrl.
                    if (selectedCategory.equals("Palinsesto")) {
                        final String PATTERN = "yyyy-MM-dd";
                        // Locale.US keeps the date digits ASCII whatever the device locale is,
                        // giving a parameter such as p=2024-05-01 for today.
                        DateFormat dateFormat = new SimpleDateFormat(PATTERN, Locale.US);
                        serviceUrl = RtlConfig.ScheduleService + "?p=" + dateFormat.format(new java.util.Date());
                        apiCall.execute(serviceUrl);
                    } else {
                        serviceUrl = item.getString("serviceUrl");
                        apiCall.execute(serviceUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "xeventi":
                try {
                    selectedCategory = item.getString("title");
                    int id = item.getInt("id");
                    // Builds on the URL of the list that opened this screen and not on a
                    // configured base, so xeventi items depend on the ParentUrl extra.
                    serviceUrl = String.format(parentUrl + "/%s/items", id);
                    apiCall.execute(serviceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "pillole":
                try {
                    selectedCategory = item.getString("title");
                    int id = item.getInt("id");
                    serviceUrl = String.format(RtlConfig.PodcastHighlightsList + "%s/items/?mediaType=202&limit=20", id);
                    apiCall.execute(serviceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "podcast":
                try {
                    selectedCategory = item.getString("title");
                    int id = item.getInt("id");
                    serviceUrl = String.format(RtlConfig.PodcastProgramsList + "%s/items/?mediaType=202&limit=20", id);
                    apiCall.execute(serviceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Logs the type and the label of the tap. If the lookup above failed, selectedCategory
        // still holds the label from the previous tap, or null.
        traceFirebaseEvent(listType, selectedCategory);
    }

    @Override
    public void onLoadedObject(JSONObject loadedObject, String serviceUrl) {
    }

    @Override
    public void onLoadedArray(JSONArray data, String serviceUrl) {
        Intent detailList = new Intent();
        JSONArray compactList = new JSONArray();

        try {
            // Hides the spinner on each row. If any step in this loop throws, the exception is
            // logged and the navigation below still runs.
            for (int i = 0; i < categoryList.getCount(); i++) {
                View row = categoryList.getChildAt(i);
                row.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (listType) {
            case "notizie":
            case "rubriche":
            case "rubriche redazionali":
            case "xeventi":
            case "podcast":
            case "pillole":
                // Drop trailing items until the serialized list fits in the intent extra
                while (data.toString().length() > 250000) {
                    data.remove(data.length() - 1);
                }
                // Strips every <img ...> tag from the serialized text before it is handed to
                // DetailList.
                String detailData = data.toString().replaceAll("<img [^>]*>", "");
                detailList = new Intent(this, DetailList.class);
                detailList.putExtra("DetailList", detailData).putExtra("ListType", listType).putExtra("ListTitle", selectedCategory);
                startActivity(detailList);
                break;
            case "palinsesto":
                switch (selectedCategory) {
                    case "Palinsesto":
                        // The weekly schedule goes through a static field on RTL1025 and not
                        // through an intent extra, so ScheduleView has to read it from there.
                        RTL1025.weeklySchedule = data;
                        Intent scheduleView = new Intent(this, ScheduleView.class);
                        startActivity(scheduleView);
                        break;
                    case "Speaker":

                        String speakerImgSmall, speakerImgBig;
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject speakerJSONObject = data.getJSONObject(i);
                                // Removes the social links and wide images from each speaker to
                                // shrink the extra. The detail list type becomes
                                // "palinsesto-Speaker".
                                speakerJSONObject.remove("facebook");
                                speakerJSONObject.remove("twitter");
                                speakerJSONObject.remove("youtube");
                                speakerJSONObject.remove("linkedin");
                                speakerJSONObject.remove("instagram");
                                speakerJSONObject.remove("imagesWide");
                                compactList.put(speakerJSONObject);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        detailList = new Intent(this, DetailList.class);
                        detailList.putExtra("DetailList", compactList.toString()).putExtra("ListType", listType + "-" + selectedCategory).putExtra("ListTitle", selectedCategory);
                        startActivity(detailList);
                        break;
                    case "Programmi":
                        ArrayList<String> images = new ArrayList();
                        ArrayList<String> imagesBig = new ArrayList();

                        // Flattens each program: the team object is replaced by a joined speaker
                        // string and one small and one large image URL, then removed.
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject programJSONObject = data.getJSONObject(i);
                                JSONArray speakers = programJSONObject.getJSONObject("team").getJSONArray("speakerList");
                                String speakersName = "";
                                images = new ArrayList();
                                imagesBig = new ArrayList();

                                for (int j = 0; j < speakers.length(); j++) {
                                    JSONObject speaker = (JSONObject) speakers.get(j);
                                    // Joins the names with commas and puts " e " before the last
                                    // one. Three speakers A, B, C give "A, B e C", two give "A e
                                    // B", and one gives just "A".
                                    speakersName += speaker.optString("name");
                                    if (j < speakers.length() - 2) speakersName += ", ";
                                    if (j == speakers.length() - 2) speakersName += " e ";
                                    if (speaker.optBoolean("hasImage")) {
                                        // The small and large URLs are added together, so one
                                        // index picks the same speaker in both lists.
                                        images.add(speaker.getJSONObject("images").optString("300"));
                                        imagesBig.add(speaker.getJSONObject("images").optString("600"));
                                    }
                                }
                                programJSONObject.put("shortSpeakers", speakersName);

                                speakerImgSmall = "";
                                speakerImgBig = "";

                                if (programJSONObject.getJSONObject("team").optBoolean("hasImage")) {
                                    speakerImgSmall = programJSONObject.getJSONObject("team").getJSONObject("images").optString("300");
                                    speakerImgBig = programJSONObject.getJSONObject("team").getJSONObject("images").optString("600");
                                } else if (images.size() > 0) {
                                    Random random = new Random();
                                    int index = random.nextInt(images.size());
                                    speakerImgSmall = images.get(index);
                                    speakerImgBig = imagesBig.get(index);
                                } else {
                                    speakerImgSmall = "drawable://" + R.drawable.user;
                                    speakerImgBig = "drawable://" + R.drawable.user;
                                }

                                programJSONObject.put("shortImgUrl", speakerImgSmall);
                                programJSONObject.put("shortImgUrlBig", speakerImgBig);
                                programJSONObject.remove("team");
                                compactList.put(programJSONObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        detailList = new Intent(this, DetailList.class);
                        detailList.putExtra("DetailList", compactList.toString()).putExtra("ListType", listType + "-" + selectedCategory).putExtra("ListTitle", selectedCategory);
                        startActivity(detailList);
                        break;
                    // Any other schedule entry passes the array through unchanged, tagged as
                    // "palinsesto-" plus its label.
                    default:
                        detailList = new Intent(this, DetailList.class);
                        detailList.putExtra("DetailList", data.toString()).putExtra("ListType", listType + "-" + selectedCategory).putExtra("ListTitle", selectedCategory);
                        startActivity(detailList);
                        break;
                }
                break;
        }
    }

    /**
     * Sends a Firebase event named after the list type with the category label. Any exception,
     * including one from an unset analytics instance, is swallowed so that logging cannot
     * interrupt a selection.
     */
    public void traceFirebaseEvent(String listType, String listTitle) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("category", listTitle);
            RtlConfig.firebaseAnalytics.logEvent(listType, bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the raw JSONObjects and binds each one to a single label row. The key used for the
     * label depends on the activity's listType.
     */
    class CategoryListAdapter extends ArrayAdapter<Object> {
        /**
         * Reassigned on every getView call, so it points at the spinner of whichever row was bound
         * last.
         */
        public ProgressBar progressBar;

        public CategoryListAdapter(final Context context) {
            // A resource id of 0 works because getView inflates its own layout and never relies on
            // ArrayAdapter's default view creation.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            TextView label;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.category_list_item_row, null, false);
            }
            label = row.findViewById(R.id.categoryLabel);
            progressBar = row.findViewById(R.id.progressBar);
            // Resets the spinner on each bind so that a recycled row does not carry over the
            // spinner of the row that was tapped earlier.
            progressBar.setVisibility(View.INVISIBLE);
            // Keeps the label from taking focus so that taps reach the ListView's item click
            // listener.
            label.setFocusable(false);
            JSONObject rowObject = (JSONObject) getItem(position);
            switch (listType) {
                case "xeventi":
                case "rubriche":
                case "rubriche redazionali":
                case "pillole":
                case "podcast":
                    try {
                        // These list types label rows by "title" and the others by "label". A
                        // missing key leaves the recycled text in place, and an unmatched listType
                        // sets no text at all.
                        String labelText = rowObject.getString("title").toUpperCase();
                        label.setText(labelText);
                        label.setContentDescription(labelText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "notizie":
                    try {
                        String labelText = rowObject.getString("label").toUpperCase();
                        label.setText(labelText);
                        label.setContentDescription(labelText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "palinsesto":
                    try {
                        String labelText = rowObject.getString("label").toUpperCase();
                        label.setText(labelText);
                        label.setContentDescription(labelText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            rows.add(row);
            return row;
        }
    }
}
