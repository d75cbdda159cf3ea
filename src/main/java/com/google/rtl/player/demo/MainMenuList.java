/*
 * Builds a main menu as one flat list of JSON items, taken from three JSON strings in the
 * launching Intent, and turns taps into navigation. onCreate copies items into
 * MainMenuListAdapter, expands the "_eventi" and "extra" markers into child rows whose "parent"
 * names their section, and appends a data-usage entry. The shared field activeParent decides which
 * children getView draws as real rows, so tapping a header expands or collapses its section.
 * onItemSelected stores the tapped label, intent name and service URL in fields, then either
 * starts an activity or calls callAPI; the load callbacks read those same fields to choose the
 * next screen.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.rtl.player.demo.rtlapp.CallAPI;
import com.google.rtl.player.demo.rtlapp.DetailElement;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoOnDemandPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a CallAPI listener in onCreate, so responses to callAPI.execute come back
 * through onLoadedArray and onLoadedObject.
 */
public class MainMenuList extends Activity implements CallAPI.Listener {
  public MainMenuListAdapter mainMenuListAdapter;
  public CallAPI callAPI = new CallAPI();
  /**
   * Receives one entry per getView call, holding the row view just inflated.
   */
  public ArrayList<Object> rows = new ArrayList<>();
  public JSONArray data;

  public JSONArray eventData;
  public JSONArray extraData;

  /**
   * Label of the last tapped item, set on every tap including section headers; both load callbacks
   * branch on it.
   */
  public String currentTag = "";
  public String currentServiceUrl;
  /**
   * Intent name of the last tapped non-header item; prefixed with packagePath it names the
   * activity class the load callbacks start, and it is also the key of the data extra they put.
   */
  public String nextIntentName = "";
  public String packagePath = "com.google.rtl.player.demo.";
  /**
   * Label of the expanded section, or empty when every section is collapsed; getView shows a child
   * row only when its parent equals this.
   */
  public String activeParent = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mainmenu_list);

    callAPI.addListener(this);

    data = new JSONArray();
    extraData = new JSONArray();
    eventData = new JSONArray();
    // All three parses share one try, so a failure on the first leaves the other two empty even
    // when their own extras are valid.
    try {
      data = new JSONArray(getIntent().getStringExtra("MainMenuList"));
      extraData = new JSONArray(getIntent().getStringExtra("ExtraList"));
      eventData = new JSONArray(getIntent().getStringExtra("EventList"));

    } catch (JSONException e) {
      e.printStackTrace();
    }

    mainMenuListAdapter = new MainMenuListAdapter(this);
    ListView listView = findViewById(R.id.menuListView);

    // If the MainMenuList extra fails to parse, data keeps the empty array set above, so this loop
    // runs zero times; the extra and event lists, too, stay empty when theirs fail.
    for (int i = 0; i < data.length(); i++) {
      try {
        // A non-object entry throws here, and the catch below skips only that entry, so the loop
        // goes on.
        JSONObject item = data.getJSONObject(i);
        // Items without a label fall through to default and are added unchanged.
        switch (item.optString("label")){

          // sottomenu
          case "_eventi":
            // The "_eventi" marker itself is never added; it becomes one child of "on demand" per
            // event category not in skipEventCategories. For id 7 the serviceUrl is
            // EventCategoriesService followed by "/7/items".
            if(eventData.length() > 0){
              for (int e=0; e < eventData.length(); e++) {
                JSONObject jo = eventData.getJSONObject(e);
                int id=jo.optInt("id");
                if (!RTL1025.skipEventCategories.contains(id)) { // escludo alcune categorie
                  JSONObject eventItem = new JSONObject();
                  eventItem.put("label", "xeventi");
                  eventItem.put("display", jo.optString("title"));
                  eventItem.put("sectionHeader", false);
                  eventItem.put("parent", "on demand");
                  eventItem.put("intent", "CategoryList");
                  eventItem.put("serviceUrl",
                      RtlConfig.EventCategoriesService + "/" + id + "/items");
                  mainMenuListAdapter.add(eventItem);
                }
              }
            }
            break;

          case "extra":
            // se trovo il tag extra creo un sottomenu con gli URL
            // che mi indica il json
            if(extraData.length() > 0){ // sezione
              // The marker is kept only when extraData has entries, so with no extras the section
              // disappears entirely.
              mainMenuListAdapter.add(item); //voce "extra"
              for (int e=0; e < extraData.length(); e++) {
                JSONObject jo = extraData.getJSONObject(e);
                JSONObject extra = new JSONObject();
                extra.put("label", jo.optString("label"));
                extra.put("display", jo.optString("label"));
                extra.put("sectionHeader", false);
                extra.put("parent", "extra");
                // openUrl rows are handled in onItemSelected, which opens the uri from the extras
                // list.
                extra.put("intent", "openUrl");
                extra.put("serviceUrl", jo.optString("uri"));
                mainMenuListAdapter.add(extra);
              }
            }
            break;
          default:
            // aggiungo gli item del json, gli altri li salto perché readdo io
            mainMenuListAdapter.add(item);
            break;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // aggiungo la voce "utilizzo dati" alla section "about"
    JSONObject about = new JSONObject();
    try {
      about.put("label", "utilizzo dati");
      about.put("display", "utilizzo dati");
      about.put("sectionHeader", false);
      about.put("parent", "about");
      about.put("intent", "appSettings");
      about.put("serviceUrl", "");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mainMenuListAdapter.add(about);

    listView.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long itemId) {
          JSONObject item = (JSONObject) mainMenuListAdapter.getItem(itemPosition);
          // Tapping a header toggles it: with activeParent "" a tap on "about" sets it to "about",
          // a second tap clears it; tapping another header switches directly.
          if(item.optBoolean("sectionHeader")) {
            String sectionLabel = item.optString("label");
            activeParent = (activeParent.equals(sectionLabel)) ? "" : sectionLabel;
            mainMenuListAdapter.notifyDataSetChanged();
          }
          // Only row views currently attached to the list are visited, so the highlight is not
          // stored per item and is lost once rows are inflated again.
          for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setBackgroundColor((listView.getChildAt(i) == itemView) ? Color.DKGRAY : Color.TRANSPARENT);
          }
          // Header taps reach onItemSelected too, where they only update currentTag.
          onItemSelected(item);
        }
      });

    listView.setAdapter(mainMenuListAdapter);
  }

  /**
   * Headers update currentTag and stop; other items also set nextIntentName and currentServiceUrl
   * before dispatching on the intent name, since the load callbacks read them later.
   */
  private void onItemSelected(JSONObject item) {
    currentTag = item.optString("label");
    if (!item.optBoolean("sectionHeader")) {
      nextIntentName = item.optString("intent");
      currentServiceUrl = item.optString("serviceUrl");
      switch (nextIntentName) {
        case ("SampleChooserActivity/Radio"):
          // While RtlConfig.isCarConnected is set, audio and video screens are blocked and a toast
          // is shown.
          if (!RtlConfig.isCarConnected) {
            Intent i = new Intent(MainMenuList.this, SampleChooserActivity.class);
            i.putExtra("type", "audio");
            startActivity(i);
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_audio), Toast.LENGTH_LONG).show();
          }
          break;
        case ("SampleChooserActivity/Tv"):
          if (!RtlConfig.isCarConnected) {
            Intent i = new Intent(MainMenuList.this, SampleChooserActivity.class);
            i.putExtra("type", "video");
            startActivity(i);
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_video), Toast.LENGTH_LONG).show();
          }
          break;
        case ("CommunityView"):
          if (!RtlConfig.isCarConnected) {
            startActivity(new Intent(MainMenuList.this, CommunityView.class));
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_audio), Toast.LENGTH_LONG).show();
          }
          break;
        case ("ContestView"):
          // The contest screen opens only when the app version number reaches
          // RtlConfig.ContestEnabledVersion.
          if (RTL1025.versionAsInteger >= RtlConfig.ContestEnabledVersion) {
            startActivity(new Intent(MainMenuList.this, ContestView.class));
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.contest_not_enabled), Toast.LENGTH_LONG).show();
          }
          break;
        case ("CategoryList"):
          // "palinsesto" is read from a local asset instead of the network, and its list replaces
          // the data field.
          if (currentTag.equals("palinsesto")) {
            try {
              data = new JSONArray(loadLocalJson(RtlConfig.PalinsestoList));
              Intent i = new Intent(MainMenuList.this, CategoryList.class);
              i.putExtra("CategoryList", data.toString()).putExtra("ListType", currentTag).putExtra("ListTitle", currentTag);
              startActivity(i);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            // The result arrives in onLoadedArray, which starts the class named by nextIntentName,
            // here CategoryList.
            callAPI.execute(currentServiceUrl);
          }
          break;
        case ("DetailList"):
        case ("RubricheList"):
          callAPI.execute(currentServiceUrl);
          break;
        case ("DetailView"):
          // Tags other than these four do nothing.
          switch (currentTag) {
            case "contatti": case "info":
              Intent i = new Intent(MainMenuList.this, DetailView.class);
              i.putExtra("DetailElement", new DetailElement().set(null, currentTag)).putExtra("ItemType", currentTag);
              startActivity(i);
              break;
            case "come ascoltarci":
              try {
                data = new JSONArray(loadLocalJson(RtlConfig.ComeascoltarciList));
                Intent k = new Intent(MainMenuList.this, DetailView.class);
                k.putExtra("DetailElement", new DetailElement().set(data, "comeascoltarci")).putExtra("ItemType", currentTag);
                startActivity(k);
              } catch (JSONException e) {
                e.printStackTrace();
              }
              break;
            case "traffico":
              // The fetch goes to TrafficList rather than the item's serviceUrl; onLoadedArray
              // matches currentTag "traffico" and opens DetailView.
              callAPI.execute(RtlConfig.TrafficList);
              break;
          }
          break;
        case ("rtlapp.VideoOnDemandPlayer"):
          // carico i dati per il player del giornale orario
          if (!RtlConfig.isCarConnected) {
            // The response is handled by onLoadedObject, which opens the player only when
            // currentTag is "giornale orario".
            callAPI.execute(RtlConfig.GOService, "go");
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.carplay_connected_video), Toast.LENGTH_LONG).show();
          }
          break;
        // apre un URL esterno; "_nielsen" indica l'URL di opt-out del nielsen
        case ("openUrl"):
          if (currentServiceUrl.equals("_nielsen")) {
            currentServiceUrl = RtlConfig.nielsenAppSdk.userOptOutURLString();
          }
          try {
            // apro il link
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentServiceUrl)));
          } catch (Exception ignored) {
            Log.e("main menu", "error in opening " + currentServiceUrl);
          }
          break;
        case ("appSettings"):
          openAppSettings();
          break;
      }
    }
  }

  @Override
  public void onLoadedArray(JSONArray response, String tag) {
    JSONArray outData = new JSONArray();
    Log.d("ZZZ", currentTag);
    if (currentTag.equals("traffico")) {
      DetailElement detailElement = new DetailElement().set(response, "traffico");
      Intent i = new Intent(MainMenuList.this, DetailView.class);
      i.putExtra("DetailElement", detailElement).putExtra("ItemType", currentTag);
      startActivity(i);
    } else {
      // For podcast and pillole each element loses its group and imageInfos keys; an element that
      // fails to read is left out of outData.
      if (currentTag.equals("podcast") || currentTag.equals("pillole")) {
        for (int i = 0; i < response.length(); i++) {
          try {
            JSONObject element = response.getJSONObject(i);
            element.remove("group");
            element.remove("imageInfos");
            outData.put(element);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        response = outData;
      }
      try {
        // For nextIntentName "CategoryList" this loads com.google.rtl.player.demo.CategoryList,
        // and the array travels under the extra key "CategoryList".
        Class nextIntent = Class.forName(packagePath + nextIntentName);
        Intent i = new Intent(MainMenuList.this, nextIntent
        );
        // ParentUrl passes on the service URL that produced this list.
        i.putExtra(nextIntentName, response.toString()).putExtra("ListType", currentTag).putExtra("ListTitle", currentTag).putExtra("ParentUrl", currentServiceUrl);
        startActivity(i);
      } catch (ClassNotFoundException e) {
        Log.e("ZZZ", e.getMessage());
      }
    }
  }


  @Override
  public void onLoadedObject(JSONObject response, String tag) {
    Log.d("ZZZ", response.toString());
    // Chart tags pass only the chartPositions array to the screen named by nextIntentName.
    if (currentTag.equals("new hit") || currentTag.equals("power hit")) {
      JSONArray chartPositions = response.optJSONArray("chartPositions");

      try {
        Class nextIntent = Class.forName(packagePath + nextIntentName);
        Intent i = new Intent(MainMenuList.this, nextIntent
        );
        i.putExtra(nextIntentName, chartPositions.toString()).putExtra("ListType", currentTag).putExtra("ListTitle", currentTag);
        startActivity(i);
      } catch (ClassNotFoundException e) {
        Log.e("ZZZ", e.getMessage());
      }
    }
    // apro il player per il giornale orario
    if (currentTag.equals("giornale orario")) {
      String go_url;
      try {
        go_url = response.getString("videoFile");
        Intent i = new Intent(MainMenuList.this, VideoOnDemandPlayer.class);
        i.putExtra("clipTitle", "giornale orario");
        i.putExtra("clipUrl", go_url);
        // The duration is passed as a fixed 300, not read from the response.
        i.putExtra("clipDuration", 300);
        startActivity(i);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads a whole asset into a buffer sized by available() and decodes it as UTF-8; returns null
   * when opening or reading fails.
   */
  public String loadLocalJson(String jsonFileName) {
    String json = null;
    try {
      InputStream is = getAssets().open(jsonFileName);
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      json = new String(buffer, "UTF-8");
    } catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
    return json;
  }

  public void openAppSettings() {
    // The background-data settings screen exists only from Android 7.0 (API 24); older versions
    // just get a toast.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.allowBackgroundData), Toast.LENGTH_LONG).show();
      Intent i = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
      // The package: URI opens the setting for this app rather than a global list.
      i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
      startActivity(i);
    } else {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.android7required), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Holds the JSONObject menu items; a tap casts the item at the clicked position back to
   * JSONObject.
   */
  class MainMenuListAdapter extends ArrayAdapter<Object> {
    public MainMenuListAdapter(Context context) {
      // Resource id 0 is passed because getView inflates its own layouts.
      super(context, 0);
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {

      // recycledView is never reused; a fresh view is inflated on every call, so one position can
      // change layout when activeParent changes.
      View itemView;
      JSONObject o = (JSONObject) getItem(position);

      String itemDisplay = o.optString("display", "");
      String itemLabel = o.optString("label", "");
      String itemParent = o.optString("parent", "");
      Boolean isSectionHeader = o.optBoolean("sectionHeader");

      // With activeParent "extra", a child whose parent is "extra" gets the subitem row, while a
      // child of "about" gets the empty layout.
      if (isSectionHeader || itemParent.equals(activeParent)) {
        if (isSectionHeader) {
          itemView = LayoutInflater.from(getContext()).inflate(R.layout.mainmenu_list_item_row, parent, false);
        } else {
          itemView = LayoutInflater.from(getContext()).inflate(R.layout.mainmenu_list_subitem_row, parent, false);
        }
      } else {
        // Collapsed children stay in the adapter with an empty row instead of being removed, so
        // positions and click lookups never shift when sections toggle.
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.mainmenu_list_no_row, parent, false);
      }

      // Looked up without checks, so all three row layouts must contain menuItemLabel, bullet_in
      // and bullet_out.
      TextView itemLabelField = itemView.findViewById(R.id.menuItemLabel);
      ImageView bullet = itemView.findViewById(R.id.bullet_in);
      ImageView bullet2 = itemView.findViewById(R.id.bullet_out);

      itemLabelField.setText(itemDisplay.toUpperCase());

      if (isSectionHeader) {
        itemLabelField.setTextColor(getResources().getColor(R.color.white));
        itemLabelField.setTypeface(RTL1025.futuraBlackItalic);
        bullet.setVisibility(View.VISIBLE);
        // The expanded header shows bullet_down in both places; collapsed headers show the in and
        // out bullets.
        if (itemLabel.equals(activeParent)) {
          bullet.setImageResource(R.drawable.bullet_down);
          bullet2.setImageResource(R.drawable.bullet_down);
        } else {
          bullet.setImageResource(R.drawable.bullet_in);
          bullet2.setImageResource(R.drawable.bullet_out);
        }
      } else {
        itemLabelField.setTextColor(getResources().getColor(R.color.white));
        itemLabelField.setTypeface(RTL1025.futuraBlackItalic);
        bullet.setVisibility(View.INVISIBLE);
      }
      rows.add(itemView);

      return itemView;
    }
  }
}
