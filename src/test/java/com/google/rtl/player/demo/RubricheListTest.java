/*
 * Follows a feature list into its articles and an article into its video. It fetches the feature
 * JSON, launches RubricheList with it and checks the row label and the info dialog. Tapping the
 * row starts the article list, which it launches to check its first row, and tapping an article
 * starts a screen carrying the video id.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RubricheListTest {

    @Test
    public void showsTheRubricheWithTheirInfoAndOpensTheirArticles() throws Exception {
        TestSupport.startApp();
        TestSupport.openHome();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RubricheList.class).putExtra("RubricheList", TestSupport.fetch("rubriche/1"))
                .putExtra("ListType", "redazione-Rubriche Giornalistiche").putExtra("ListTitle", "Rubriche giornalistiche");
        ListView list = TestSupport.launch(intent).findViewById(R.id.categoryListView);
        // Rows show the title in upper case, while the info dialog keeps the original title and
        // shows the description.
        assertEquals("ECONOMIA", ((TextView) list.getChildAt(0).findViewById(R.id.categoryLabel)).getText());
        list.getChildAt(0).findViewById(R.id.itemInfo).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Economia", shadowOf(info).getTitle().toString());
        assertEquals("Mercati e lavoro", shadowOf(info).getMessage().toString());

        shadowOf(list).performItemClick(0);
        // The one-element array lets the lambda store the started intent, since lambdas capture
        // only effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null));
        // The tapped feature's title becomes the next screen's ListTitle.
        assertEquals("Economia", next[0].getStringExtra("ListTitle"));
        ListView articles = TestSupport.launch(next[0]).findViewById(R.id.detailListView);
        assertEquals("10.12.2026", ((TextView) articles.getChildAt(0).findViewById(R.id.tabletFirstLabel)).getText());
        assertEquals("I mercati oggi", ((TextView) articles.getChildAt(0).findViewById(R.id.secondLabel)).getText());
        shadowOf(articles).performItemClick(0);
        assertTrue(TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null));
        // Tapping an article starts a screen carrying its video id.
        assertEquals("abcDEF12345", next[0].getStringExtra("video_id"));
    }
}
