/*
 * Robolectric tests that launch CategoryList with category JSON in its intent extras, click rows
 * and check the intent each click starts. The list field holds the ListView of the screen opened
 * last, so open must run before label or tap. tap clicks a row and polls TestSupport.nextStarted
 * until an intent appears. detailList checks that the intent targets DetailList and parses its
 * "DetailList" extra as a JSON array. Each test opens several list types in turn, with payloads
 * from TestSupport.fetch or a bundled asset.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {
    /**
     * Replaced by every open call, so label and tap always act on the screen opened last.
     */
    private ListView list;

    @Before
    public void startApp() throws Exception {
        TestSupport.startApp();
    }

    /**
     * The type string fills both ListType and ListTitle, and parentUrl may be null; only the event
     * categories here pass one.
     */
    private void open(String type, String categories, String parentUrl) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryList.class).putExtra("CategoryList", categories)
                .putExtra("ListType", type).putExtra("ListTitle", type).putExtra("ParentUrl", parentUrl);
        list = TestSupport.launch(intent).findViewById(R.id.categoryListView);
    }

    private Intent tap(int position) {
        shadowOf(list).performItemClick(position);
        Intent[] next = new Intent[1];
        // The lambda stores each polled intent in a one-element array, because a lambda cannot
        // assign a local; if waitFor gives up, tap returns null.
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null);
        return next[0];
    }

    private String label(int position) {
        // getChildAt indexes laid-out child views, so position must be a row already drawn on
        // screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.categoryLabel)).getText().toString();
    }

    private static JSONArray detailList(Intent intent) throws Exception {
        // Fails first if the click started some other screen, before the extra is parsed.
        assertEquals(DetailList.class.getName(), intent.getComponent().getClassName());
        return new JSONArray(intent.getStringExtra("DetailList"));
    }

    @Test
    public void newsRubricheAndEventCategoriesOpenTheirLists() throws Exception {
        open("notizie", TestSupport.fetch("news/categories"), null);
        assertEquals("MONDO", label(1));
        Intent news = tap(0);
        assertEquals("Italia", news.getStringExtra("ListTitle"));
        assertEquals("Apre il nuovo museo", detailList(news).getJSONObject(0).getString("title"));

        open("rubriche", TestSupport.fetch("rubriche/2"), null);
        assertEquals("Al cinema", detailList(tap(0)).getJSONObject(0).getString("title"));

        // Event categories are opened with the URL their payload was fetched from, which the
        // screen receives as ParentUrl.
        open("xeventi", TestSupport.fetch("events/categories/7/items"), RtlConfig.BaseUrl + "events/categories/7/items");
        assertEquals("TOUR ESTIVO", label(0));
        assertEquals(2, detailList(tap(0)).length());
    }

    @Test
    public void podcastsAndPilloleListOnlyCategoriesWithEpisodes() throws Exception {
        open("podcast", TestSupport.fetch("podcast/programs"), null);
        // getCount counts adapter rows, so this checks how many categories the screen kept from
        // the fetched payload.
        assertEquals(2, list.getCount());
        JSONArray episodes = detailList(tap(1));
        assertEquals(1, episodes.length());
        assertEquals("La sera in video", episodes.getJSONObject(0).getString("title"));

        open("pillole", TestSupport.fetch("podcast/highlights"), null);
        assertEquals(1, list.getCount());
        assertEquals("pillole", tap(0).getStringExtra("ListType"));
    }

    @Test
    public void theScheduleOpensTheWeekAndProgramsAndSpeakersTheirLists() throws Exception {
        // The schedule menu comes from the app asset named by RtlConfig.PalinsestoList, read whole
        // and decoded as UTF-8, rather than from fetch.
        String palinsesto = new String(RuntimeEnvironment.getApplication().getAssets().open(RtlConfig.PalinsestoList).readAllBytes(), StandardCharsets.UTF_8);
        open("palinsesto", palinsesto, null);
        assertEquals(ScheduleView.class.getName(), tap(0).getComponent().getClassName());
        // The first tap has filled the static RTL1025.weeklySchedule with seven entries.
        assertEquals(7, RTL1025.weeklySchedule.length());

        Intent programs = tap(1);
        assertEquals("palinsesto-Programmi", programs.getStringExtra("ListType"));
        JSONObject morning = detailList(programs).getJSONObject(0);
        assertEquals("Anna Blu e Luca Giallo", morning.getString("shortSpeakers"));
        // The image URL may point at either speaker's picture, so a regex accepts both.
        assertTrue(morning.getString("shortImgUrl").matches(".*/images/(annablu|lucagiallo)\\.png"));
        assertFalse(morning.has("team"));
        assertEquals("drawable://" + R.drawable.user, detailList(programs).getJSONObject(1).getString("shortImgUrl"));

        JSONObject speaker = detailList(tap(2)).getJSONObject(0);
        assertEquals("Anna Blu", speaker.getString("name"));
        // Speaker entries handed on carry neither the facebook nor the imagesWide key.
        assertFalse(speaker.has("facebook") || speaker.has("imagesWide"));
    }
}
