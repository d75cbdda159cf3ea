/*
 * Drives ScheduleView under Robolectric. Each test loads a schedule into RTL1025.weeklySchedule
 * and launches the screen. It then finds a day's page in the ViewPager by its title and checks the
 * slot rows and the intent that a row click starts. The first test uses the server's week of data
 * and pages to the last day. The second builds a one-day schedule by hand to cover slots without
 * pictures and with short or empty times.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.rtl.player.demo.rtlapp.DetailElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleViewTest {

    /**
     * Searches the pager's current children by title prefix, since child indexes need not follow
     * page positions; it fails the test when no laid-out page matches.
     */
    private static View page(ViewPager pager, String titleStart) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.scheduleListTitle);
            if (title.getText().toString().startsWith(titleStart)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + titleStart);
    }

    @Test
    public void pagesThroughTheWeekAndOpensASlot() throws Exception {
        TestSupport.startApp();
        // Set before launch so the screen builds its pages from this data.
        RTL1025.weeklySchedule = new JSONArray(TestSupport.fetch("schedule?p=2026-12-18"));
        ScheduleView schedule = (ScheduleView) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), ScheduleView.class));
        ViewPager pager = schedule.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        // Today's page is titled with OGGI and has only a forward arrow; the last page, checked
        // below, has only a back arrow.
        assertEquals("OGGI VENERDÌ 18 DICEMBRE  >", ((TextView) page(pager, "OGGI").findViewById(R.id.scheduleListTitle)).getText());

        pager.setCurrentItem(6);
        // The condition never holds, so this only runs the main looper for about 100 ms while the
        // pager lays out the new page.
        TestSupport.waitFor(() -> false, 100);
        ListView slots = page(pager, "<  GIOVEDÌ 24 DICEMBRE").findViewById(R.id.scheduleListView);
        assertEquals("<  GIOVEDÌ 24 DICEMBRE", ((TextView) page(pager, "<  GIOVEDÌ").findViewById(R.id.scheduleListTitle)).getText());
        assertEquals("dalle 06:00 alle 09:00", ((TextView) slots.getChildAt(0).findViewById(R.id.tabletFirstLabel)).getText());
        // The program name is upper-cased and followed by con and the speakers joined with e.
        assertEquals("IL MATTINO con Anna Blu e Luca Giallo", ((TextView) slots.getChildAt(0).findViewById(R.id.secondLabel)).getText().toString().trim());

        // Clicking the second row must start a detail screen whose intent carries the item type
        // and a DetailElement with that slot's text.
        shadowOf(slots).performItemClick(1);
        Intent slot = TestSupport.nextStarted();
        assertEquals("palinsesto-Palinsesto", slot.getStringExtra("ItemType"));
        assertTrue(((DetailElement) slot.getSerializableExtra("DetailElement")).htmlText.contains("Metà mattina"));
    }

    @Test
    public void slotsWithoutPicturesOrFullTimesAreShownAndOpen() throws Exception {
        TestSupport.startApp();
        JSONObject noPictures = new JSONObject("{\"from\":\"06:00:00\",\"to\":\"09:00:00\",\"program\":{\"name\":\"Alba\"},"
                + "\"team\":{\"hasImage\":false,\"speakerList\":[{\"name\":\"Anna\",\"hasImage\":false}]}}");
        // Copied through its text so that noPictures keeps its full times; the copy has a
        // one-digit start and an empty end.
        JSONObject shortTimes = new JSONObject(noPictures.toString()).put("from", "6").put("to", "");
        // A single day whose displayDate, upper-cased, gives the OGGI title that page() looks for.
        RTL1025.weeklySchedule = new JSONArray().put(new JSONObject().put("displayDate", "oggi")
                .put("scheduleTimeList", new JSONArray().put(noPictures).put(shortTimes)));
        ScheduleView schedule = (ScheduleView) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), ScheduleView.class));
        ListView slots = page(schedule.findViewById(R.id.pager), "OGGI").findViewById(R.id.scheduleListView);
        assertEquals("ALBA con Anna", ((TextView) slots.getChildAt(0).findViewById(R.id.secondLabel)).getText());
        // Times shorter than hh:mm:ss pass through as given, and an empty end leaves the label
        // ending at alle.
        assertEquals("dalle 6 alle", ((TextView) slots.getChildAt(1).findViewById(R.id.tabletFirstLabel)).getText().toString().trim());
        shadowOf(slots).performItemClick(0);
        assertTrue(((DetailElement) TestSupport.nextStarted().getSerializableExtra("DetailElement")).htmlText.contains("Alba"));
    }
}
