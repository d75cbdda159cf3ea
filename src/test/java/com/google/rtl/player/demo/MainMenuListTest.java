/*
 * Opens the main menu the way the home screen does and taps its rows by their display text,
 * checking how sections expand and which screen, extras or toast each entry produces. Before each
 * test it waits for the menu JSON, launches HomePhone, calls showMainMenu and launches the intent
 * that call started. The tap helper returns the intent the click started, or null when none came
 * within 3000 ms. shown reads the labels of visible rows, and screen reduces an intent to a short
 * name. restore puts back two static RtlConfig values that the gating test changes.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoOnDemandPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuListTest {
    private MainMenuList menu;
    private ListView list;

    @Before
    public void openTheMenu() throws Exception {
        TestSupport.startApp();
        // Waits until the menu JSON has been filled in, since the menu screen is built from it.
        TestSupport.waitFor(() -> RTL1025.mainMenuList.length() > 0);
        HomePhone home = (HomePhone) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), HomePhone.class));
        home.showMainMenu(null);
        // showMainMenu only starts an intent; launch is what creates the MainMenuList from it.
        menu = (MainMenuList) TestSupport.launch(TestSupport.nextStarted());
        list = menu.findViewById(R.id.menuListView);
    }

    @After
    public void restore() {
        // Both fields are static, so the values changed by gatedUnknownAndBrokenEntriesOpenNothing
        // are reset here for later tests.
        RtlConfig.ContestEnabledVersion = 5200;
        RtlConfig.isCarConnected = false;
    }

    private Intent tap(String display) {
        // Matches on the adapter items' "display" key, which differs from the upper-case labels
        // that shown() returns, e.g. "On demand" against "ON DEMAND".
        for (int i = 0; i < menu.mainMenuListAdapter.getCount(); i++) {
            if (((JSONObject) menu.mainMenuListAdapter.getItem(i)).optString("display").equals(display)) {
                shadowOf(list).performItemClick(i);
                // The one-element array lets the lambda store the intent, since lambdas can only
                // capture effectively final locals.
                Intent[] next = new Intent[1];
                // A section header starts nothing, so tapping one waits the full 3000 ms and
                // returns null; tests then ignore the result.
                TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 3000);
                return next[0];
            }
        }
        // A missing item fails the test, so a null result always means the item was found but
        // started nothing.
        throw new AssertionError("no menu item " + display);
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows of collapsed sections count as hidden by having zero height, so only rows with
            // a height are reported.
            if (row.getHeight() > 0) shown.add(((android.widget.TextView) row.findViewById(R.id.menuItemLabel)).getText().toString());
        }
        return shown;
    }

    private static String screen(Intent intent) {
        // Intents without a component are shown as action plus data, e.g.
        // "android.intent.action.VIEW " followed by the page URL.
        if (intent.getComponent() == null) return intent.getAction() + " " + intent.getData();
        // The regex drops everything up to the last dot and keeps the dot, so "a.b.CommunityView"
        // becomes ".CommunityView".
        return intent.getComponent().getClassName().replaceFirst(".*\\.", ".");
    }

    @Test
    public void sectionsOpenAndCloseAndHoldEventsExtrasAndDataUse() throws Exception {
        // At first only the five section headers are visible.
        assertEquals(List.of("RADIO", "ON DEMAND", "COMMUNITY", "EXTRA", "INFO"), shown());
        tap("On demand");
        // waitFor with a condition that never holds is a plain 50 ms pause, letting the list
        // redraw before shown() reads it.
        TestSupport.waitFor(() -> false, 50);
        List<String> onDemand = shown();
        assertTrue(onDemand.containsAll(List.of("CONCERTI", "FESTIVAL", "NOTIZIE", "PODCAST")));
        assertFalse(onDemand.contains("TUTTI") || onDemand.contains("ARCHIVIO") || onDemand.contains("EVENTI"));
        // Opening Extra closes On demand, so NOTIZIE disappears. Tapping Extra again closes it and
        // leaves the five headers.
        tap("Extra");
        TestSupport.waitFor(() -> false, 50);
        assertTrue(shown().containsAll(List.of("IL NEGOZIO", "LAVORA CON NOI")));
        assertFalse(shown().contains("NOTIZIE"));
        tap("Extra");
        TestSupport.waitFor(() -> false, 50);
        assertEquals(5, shown().size());

        // The data-use entry opens the system background-data settings and toasts a hint about
        // them.
        Intent settings = tap("utilizzo dati");
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.getAction());
        assertEquals(menu.getString(R.string.allowBackgroundData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        assertEquals("audio", tap("Le radio").getStringExtra("type"));
        assertEquals("video", tap("Le tv").getStringExtra("type"));
        assertEquals(".CommunityView", screen(tap("Accedi")));
        assertEquals(".ContestView", screen(tap("Ranaoke")));

        // List-type entries pass their content as a JSON string extra, so the test parses it to
        // check the count or the first entry.
        Intent palinsesto = tap("Palinsesto");
        assertEquals(3, new JSONArray(palinsesto.getStringExtra("CategoryList")).length());
        Intent news = tap("Notizie");
        assertEquals(".CategoryList", screen(news));
        assertEquals("Italia", new JSONArray(news.getStringExtra("CategoryList")).getJSONObject(0).getString("label"));
        // This entry passes a URL to fetch from instead of a ready list.
        assertEquals(RtlConfig.BaseUrl + "events/categories/7/items", tap("Concerti").getStringExtra("ParentUrl"));
        Intent live = tap("Live session");
        assertEquals(".DetailList", screen(live));
        assertEquals("live session", live.getStringExtra("ListType"));
        assertEquals("La Band", new JSONArray(tap("Power hit").getStringExtra("DetailList")).getJSONObject(0)
                .getJSONObject("song").getJSONObject("artist").getString("name"));
        // The contests screen is launched to check that its first row shows the contest title.
        ListView contests = TestSupport.launch(tap("Concorsi")).findViewById(R.id.detailListView);
        assertEquals("Vinci un viaggio", ((TextView) contests.getChildAt(0).findViewById(R.id.secondLabel)).getText());
        Intent rubriche = tap("Rubriche giornalistiche");
        assertEquals(".RubricheList", screen(rubriche));
        assertEquals("Economia", new JSONArray(rubriche.getStringExtra("RubricheList")).getJSONObject(0).getString("title"));

        for (String about : new String[]{"Contatti", "Chi siamo", "Come ascoltarci", "Traffico"})
            assertEquals(".DetailView", screen(tap(about)));
        // This entry plays a clip in the on-demand video player rather than opening a page.
        Intent news24 = tap("Giornale orario");
        assertEquals(VideoOnDemandPlayer.class.getName(), news24.getComponent().getClassName());
        assertEquals(RtlConfig.BaseUrl + "files/preroll.mp4", news24.getStringExtra("clipUrl"));
        assertEquals("android.intent.action.VIEW " + RtlConfig.BaseUrl + "pages/negozio", screen(tap("Il negozio")));
        assertTrue(screen(tap("Privacy Nielsen")).contains("nielsen/optout?appid=YOUR_NIELSEN_APP_ID"));
    }

    @Test
    public void gatedUnknownAndBrokenEntriesOpenNothing() throws Exception {
        // A required contest version one above the app's own disables the contest entry: nothing
        // starts and a toast explains why.
        RtlConfig.ContestEnabledVersion = RTL1025.versionAsInteger + 1;
        assertNull(tap("Ranaoke"));
        assertEquals(menu.getString(R.string.contest_not_enabled), ShadowToast.getTextOfLatestToast());
        // A connected car blocks the TV entry here just as it does on the home screen.
        RtlConfig.isCarConnected = true;
        assertNull(tap("Le tv"));
        assertEquals(menu.getString(R.string.carplay_connected_video), ShadowToast.getTextOfLatestToast());

        // Added straight to the adapter; an intent name no screen knows starts nothing.
        JSONObject unknown = new JSONObject().put("label", "x").put("display", "Sconosciuta").put("intent", "Sconosciuta")
                .put("parent", "").put("sectionHeader", false);
        menu.mainMenuListAdapter.add(unknown);
        assertNull(tap("Sconosciuta"));

        // Malformed main-menu JSON still launches, with a single adapter item.
        Intent broken = new Intent(RuntimeEnvironment.getApplication(), MainMenuList.class)
                .putExtra("MainMenuList", "non è json").putExtra("ExtraList", "[]").putExtra("EventList", "[]");
        MainMenuList empty = (MainMenuList) TestSupport.launch(broken);
        assertEquals(1, empty.mainMenuListAdapter.getCount());
        // With a valid main list, a malformed ExtraList still leaves more than one item, so a bad
        // extra list does not empty the menu.
        broken.putExtra("MainMenuList", RTL1025.mainMenuList.toString()).putExtra("ExtraList", "non è json");
        assertTrue(((MainMenuList) TestSupport.launch(broken)).mainMenuListAdapter.getCount() > 1);
    }
}
