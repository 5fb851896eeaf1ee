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

/** News from the drawer: 25 items come as a page of 20 and the rest at the end of the list; a tap shows one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {

    @Test
    public void listsPagesShowsItemAndReturns() {
        long ta = System.currentTimeMillis();
        TestSupport.startBackend();
        MainActivity main = Screens.login("anna@example.com", "anna1234");
        System.out.println("DEBUG login " + (System.currentTimeMillis() - ta));
        Screens.tapMenuItem(main, R.id.news_item);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewsActivity.class.getName(), started.intent.getComponent().getClassName());
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started.intent).setup().get();

        long t0 = System.currentTimeMillis();
        RecyclerView list = news.findViewById(R.id.news_list);
        try { Screens.waitForItems(list, 20); } catch (AssertionError e) {
            com.zenvoto.mobile_terminal.activities.fragments.news.NewsViewModel vm = new androidx.lifecycle.ViewModelProvider(news).get(com.zenvoto.mobile_terminal.activities.fragments.news.NewsViewModel.class);
            System.out.println("DEBUG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " loading=" + vm.isLoading().getValue() + " res=" + vm.getNewsRes().getValue() + " token=" + com.zenvoto.mobile_terminal.utils.Prefs.getString(news, "access_token") + " state=" + news.getLifecycle().getCurrentState());
            androidx.lifecycle.LiveData<app.model.response.Resource<com.terminal.app.model.AccountDetailsResponse>> d = new app.repository.AccountDetailsRepositoryImpl().getAccountDetails(news);
            d.observeForever(r -> { });
            TestSupport.waitFor(() -> d.getValue() != null);
            System.out.println("DEBUG account " + d.getValue().getStatus() + " " + d.getValue().getMessage());
            androidx.lifecycle.LiveData<app.model.response.Resource<java.util.List<app.model.response.NewsDto>>> n = new app.repository.NewsRepositoryImpl().getNews(news, 1, 20);
            n.observeForever(r -> { });
            TestSupport.waitFor(() -> n.getValue() != null);
            System.out.println("DEBUG news " + n.getValue().getStatus() + " " + n.getValue().getMessage());
            throw e; }
        System.out.println("DEBUG page1 " + (System.currentTimeMillis() - t0));
        Screens.scrollToEnd(list);
        Screens.waitForItems(list, 25);
        System.out.println("DEBUG page2 " + (System.currentTimeMillis() - t0));
        Screens.tapItem(list, 24);
        assertEquals(View.VISIBLE, news.findViewById(R.id.news_detail).getVisibility());
        String shown = ((TextView) news.findViewById(R.id.news_detail_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Price update (1)\n\nNews item 1 "));

        news.onBackPressed();
        TestSupport.idleFor(100);
        assertEquals(View.GONE, news.findViewById(R.id.news_detail).getVisibility());
        news.onBackPressed();
        assertTrue(news.isFinishing());
        assertEquals(12, shadowOf(news).getResultCode());

        shadowOf(main).receiveResult(started.intent, 12, null);
        System.out.println("DEBUG before end " + (System.currentTimeMillis() - ta));
        assertNotNull(Screens.shown(main, "STATIONS_VIEW_TABS_FRAGMENT"));
        System.out.println("DEBUG end " + (System.currentTimeMillis() - ta));
    }
}
