/*
 * Opens News from the drawer, builds NewsActivity from the intent MainActivity started for a
 * result, and drives its list: 20 items load first, scrolling to the end loads the remaining 5,
 * and tapping the last one shows a detail pane. Back first hides the pane, then finishes the
 * activity with result code 12, which is handed to MainActivity by hand before checking that the
 * stations show.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** News from the drawer: the mandator's 25 news come as a page of 20 and the rest at the end of the list; a tap
 *  shows one; leaving answers MainActivity, which shows the stations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {

    @Test
    public void listsPagesShowsItemAndReturns() throws Exception {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        Screens.tapMenuItem(main, R.id.news_item);
        // NewsActivity is started for a result, so the intent is taken from the for-result queue;
        // Robolectric does not launch it, hence buildActivity with that same intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewsActivity.class.getName(), started.intent.getComponent().getClassName());
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started.intent).setup().get();

        RecyclerView list = Screens.waitForItems(news.findViewById(R.id.news_list), 20);
        Screens.scrollToEnd(list);
        Screens.waitForItems(list, 25);
        // Position 24 is the 25th row, and its text begins with the item numbered 1, so the list
        // runs in descending order.
        Screens.tapItem(list, 24);
        assertEquals(View.VISIBLE, news.findViewById(R.id.news_detail).getVisibility());
        String shown = ((TextView) news.findViewById(R.id.news_detail_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Price update (1)\n\nNews item 1 "));

        // The first Back only closes the detail pane; the second finishes the activity.
        news.onBackPressed();
        assertEquals(View.GONE, news.findViewById(R.id.news_detail).getVisibility());
        news.onBackPressed();
        assertTrue(news.isFinishing());
        assertEquals(12, shadowOf(news).getResultCode());

        // The result is passed to MainActivity with the same code 12, after which the stations
        // must show.
        shadowOf(main).receiveResult(started.intent, 12, null);
        assertNotNull(Screens.shown(main, "STATIONS_VIEW_TABS_FRAGMENT"));
    }
}
