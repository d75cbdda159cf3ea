/*
 * Robolectric tests for DetailList, which renders a JSON array from its "DetailList" extra as rows
 * and reacts to a tap according to the list type. Before each test the app starts and the home
 * screen opens. open launches a list into the shared field, row joins the two labels of a drawn
 * row as "first | second", and tap clicks a row and waits a bounded time for a started intent,
 * returning null when none comes. The tests cover row formatting for each type, the static
 * DetailList.rows view list, what each tap opens, and the static audio preview player.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.DetailElement;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.VideoOnDemandPlayer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DetailListTest {
    private ListView list;

    @Before
    public void openTheHomeScreen() throws Exception {
        TestSupport.startApp();
        TestSupport.openHome();
    }

    /**
     * The type string serves as both ListType and ListTitle.
     */
    private static Intent listIntent(String type, String data) {
        return new Intent(RuntimeEnvironment.getApplication(), DetailList.class)
                .putExtra("DetailList", data).putExtra("ListType", type).putExtra("ListTitle", type);
    }

    private void open(String type, String data) throws Exception {
        list = TestSupport.launch(listIntent(type, data)).findViewById(R.id.detailListView);
    }

    private String row(int position) {
        // Only the first label is trimmed, so padding around it is ignored while the second must
        // match exactly; a blank first label still leaves the separator's space, as in " | ANNA
        // BLU".
        return ((TextView) list.getChildAt(position).findViewById(R.id.tabletFirstLabel)).getText().toString().trim() + " | "
                + ((TextView) list.getChildAt(position).findViewById(R.id.secondLabel)).getText();
    }

    private Intent tap(int position) {
        shadowOf(list).performItemClick(position);
        Intent[] next = new Intent[1];
        // The 2000 bound caps how long a tap that starts nothing waits before it returns null.
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 2000);
        return next[0];
    }

    @Test
    public void eachListTypeShowsItsRows() throws Exception {
        open("notizie", TestSupport.fetch("news/categories/1"));
        // Dates show as day.month.year, and the second item shows a coming-soon tag in place of
        // its date.
        assertEquals("17.12.2026 | Apre il nuovo museo", row(0));
        assertEquals("[COMING SOON] | Il concerto di domani", row(1));
        open("podcast", TestSupport.fetch("podcast/programs/11/items"));
        assertEquals("14.12.2026 | Il mattino del lunedì", row(0));
        // Chart payloads wrap the array in a chartPositions field, so it is unwrapped before
        // opening.
        open("power hit", new JSONObject(TestSupport.fetch("charts/powerhit")).getString("chartPositions"));
        assertEquals("La Band | Notte in città", row(0));
        open("rubriche", TestSupport.fetch("rubriche/2/41/items"));
        assertEquals("10.12.2026 | Al cinema", row(0));
        open("live session", TestSupport.fetch("videos/livesession"));
        assertEquals("10.12.2026 [COMING SOON] | Prossima live in studio", row(1));
        open("xeventi", TestSupport.fetch("events/categories/7/items/71/items"));
        assertEquals("La prima data | in studio", row(0));
        open("eventi", TestSupport.fetch("tour"));
        assertEquals("La Band | Tour estivo", row(0));
        // An inline program: the HTML in schedule is reduced to its text, and the name is
        // upper-cased with "con" and the speakers appended.
        open("palinsesto-Programmi", "[{\"name\":\"Il mattino\",\"schedule\":\"<p>Lun-Ven</p>\",\"shortSpeakers\":\"Anna\",\"shortImgUrl\":\"\"}]");
        assertEquals("Lun-Ven | IL MATTINO con Anna", row(0));
        open("palinsesto-Speaker", TestSupport.fetch("speakers"));
        assertEquals(" | ANNA BLU", row(0));
        open("redazione", TestSupport.fetch("redazione"));
        assertEquals("Caporedattrice - Milano | MARTA VERDI", row(0));
        assertEquals("Roma | PAOLO NERI", row(1));
        open("contest", TestSupport.fetch("contests"));
        assertEquals("RTL 102.5 TI REGALA | Vinci un viaggio", row(0));
        // A payload that is not JSON yields an empty list rather than an exception.
        open("notizie", "non è una lista");
        assertEquals(0, list.getCount());
    }

    @Test
    public void eachRowIsKeptOnceWhileItsListIsOpen() throws Exception {
        // Built through a controller, so the test can destroy the screen later.
        ActivityController<DetailList> screen = Robolectric.buildActivity(DetailList.class, listIntent("notizie", TestSupport.fetch("news/categories/1"))).setup();
        list = screen.get().findViewById(R.id.detailListView);
        View first = list.getChildAt(0);
        // Three redraws with short pauses between them; the first row's view must still appear
        // once in DetailList.rows, not once for each redraw.
        for (int redraw = 0; redraw < 3; redraw++) {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            TestSupport.waitFor(() -> false, 40);
        }
        assertEquals(1, Collections.frequency(DetailList.rows, first));
        screen.destroy();
        // Destroying the screen drops its rows from the static list.
        assertFalse(DetailList.rows.contains(first));
    }

    @Test
    public void articlesEventsAndPeopleOpenInTheDetailView() throws Exception {
        open("notizie", TestSupport.fetch("news/categories/1"));
        // The second, coming-soon article starts nothing.
        assertNull(tap(1));
        Intent article = tap(0);
        assertEquals(DetailView.class.getName(), article.getComponent().getClassName());
        DetailView view = (DetailView) TestSupport.launch(article);
        // The article screen loads generated HTML into contentView; the shadow keeps the data of
        // the last loadDataWithBaseURL call.
        String html = shadowOf(view.contentView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Apre il nuovo museo") && html.contains("Marta Verdi"));

        open("eventi", TestSupport.fetch("tour"));
        // Event details travel as a serializable DetailElement whose htmlText carries the venue.
        assertTrue(((DetailElement) tap(0).getSerializableExtra("DetailElement")).htmlText.contains("Legnano(MI) - Stadio"));
        for (String type : new String[]{"redazione", "palinsesto-Speaker"}) {
            open(type, TestSupport.fetch(type.equals("redazione") ? "redazione" : "speakers"));
            // Staff and speaker rows open with ItemType set to their list type.
            assertEquals(type, tap(0).getStringExtra("ItemType"));
        }
    }

    @Test
    public void podcastsAndMediaLookupsPlayTheirVideo() throws Exception {
        open("podcast", TestSupport.fetch("podcast/programs/12/items?mediaType=202"));
        Intent episode = tap(0);
        assertEquals(VideoOnDemandPlayer.class.getName(), episode.getComponent().getClassName());
        // Episode length reaches the player as clipDuration; for the first fetched episode it is
        // 1.
        assertEquals(1, episode.getIntExtra("clipDuration", 0));
        String item = "{\"title\":\"Breve\",\"url\":\"%s\",\"duration\":\"%s\",\"publishedDate\":\"2026-12-14T06:00:00Z\",\"thumb\":\"\"}";
        // Inline items: "02:03" gives 2*60+3 = 123, while "n.d." is no time at all, so tapping
        // that item starts nothing.
        open("podcast", "[" + String.format(item, "breve.mp4", "02:03") + "," + String.format(item, "nd.mp4", "n.d.") + "]");
        assertEquals(123, tap(0).getIntExtra("clipDuration", 0));
        assertNull(tap(1));

        open("live session", TestSupport.fetch("videos/livesession"));
        Intent clip = tap(0);
        // The first live-session clip plays the preroll file with a duration of 1000; the second
        // is not ready yet, so it shows the preparation toast.
        assertEquals(RtlConfig.BaseUrl + "files/preroll.mp4", clip.getStringExtra("clipUrl"));
        assertEquals(1000, clip.getIntExtra("clipDuration", 0));
        assertNull(tap(1));
        assertEquals("Il video richiesto è in preparazione, sarà disponibile a breve.", ShadowToast.getTextOfLatestToast());

        open("ospiti", TestSupport.fetch("videos/ospiti"));
        Intent youTube = tap(0);
        // Guest videos first target the YouTube app with a video_id extra. Once checkActivities
        // makes unhandled intents fail and only a browser resolves the youtu.be link, the same tap
        // opens that URL instead.
        assertEquals("com.google.android.youtube", youTube.getPackage());
        assertEquals("abcDEF12345", youTube.getStringExtra("video_id"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/abcDEF12345"));
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new android.content.pm.ActivityInfo();
        browserApp.activityInfo.packageName = "browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, browserApp);
        assertEquals(browser.getData(), tap(0).getData());

        open("#indirettadalpalco", TestSupport.fetch("videos/palco"));
        assertNull(tap(1));
        // An item that cannot play in the app shows a toast pointing to the website.
        assertEquals("Il contenuto richiesto è disponibile su www.rtl.it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chartPreviewsPlayAndStopAndContestsOpenTheirPage() throws Exception {
        String preview = RtlConfig.BaseUrl + "audio/30.mp3";
        // Registers a 30000 duration for the preview URL so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RTL1025.applicationContext, Uri.parse(preview)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        open("new hit", new JSONObject(TestSupport.fetch("charts/newhit")).getString("chartPositions"));
        shadowOf(list).performItemClick(0);
        assertNotNull(DetailList.audioOnDemandPlayer);
        // The player exists right after the click but is still PREPARING, and it starts playing
        // once preparation completes.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(DetailList.audioOnDemandPlayer).getState());
        assertTrue(TestSupport.waitFor(() -> DetailList.audioOnDemandPlayer.isPlaying()));
        // Tapping the playing row stops it and clears the static player.
        tap(0);
        assertNull(DetailList.audioOnDemandPlayer);
        tap(1);
        // The second preview cannot be played, so it shows the cannot_play toast.
        assertEquals(RTL1025.applicationContext.getString(R.string.cannot_play), ShadowToast.getTextOfLatestToast());
        // No intent follows this tap, so tap returns only after its full wait, by which time the
        // new player is playing.
        tap(0);
        assertTrue(DetailList.audioOnDemandPlayer.isPlaying());

        open("contest", TestSupport.fetch("contests"));
        // Contest rows open their page URL as the intent's data.
        assertEquals("https://www.rtl.it/giochi/vinci-un-viaggio", tap(0).getDataString());
    }
}
