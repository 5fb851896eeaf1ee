/*
 * Runs three checks of the history screen: paging on a phone, the master and detail panes on a
 * wide landscape screen, and the empty text for an account without receipts. The phone case
 * reseeds the backend through Screens.backendWithReceipts before logging in, so its receipt count
 * differs from the other two. Each test reaches the screen through the drawer and finds it by its
 * fragment tag, which differs between phone and tablet.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The receipt history from the drawer: 25 receipts come as a page of 20, then the rest as the list scrolls. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptHistoryTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneListsPagesAndOpensReceipt() throws Exception {
        // 23 copies plus the seed's two receipts give the 25 the paging expects: a first page of
        // 20, then 5.
        Screens.backendWithReceipts(23);
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        Screens.tapMenuItem(main, R.id.receipt_history_fragment_item);
        Fragment history = Screens.shown(main, "RECEIPT_HISTORY_FRAGMENT");
        RecyclerView list = Screens.waitForItems(history.requireView().findViewById(R.id.receipt_list), 20);

        // Scrolling past the last row is what makes the screen ask for the next page.
        Screens.scrollToEnd(list);
        Screens.waitForItems(list, 25);
        // The first row is one of the seed's own receipts, because the copies are dated earlier
        // and the list runs newest first. The end of the receipt text shows which one it is.
        Screens.tapItem(list, 0);

        Fragment details = Screens.shown(main, "RECEIPT_FRAGMENT");
        assertTrue(details instanceof ReceiptDetailsFragment);
        // A receipt opened from the history, and not straight after refuelling, carries false
        // here.
        assertFalse(details.requireArguments().getBoolean("comesFromRefuel"));
        String text = ((TextView) details.requireView().findViewById(R.id.detailed_receipt_text)).getText().toString();
        assertTrue(text, text.endsWith("2024-01-20 17:44:10"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletShowsReceiptInDetailPane() {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        Screens.tapMenuItem(main, R.id.receipt_history_fragment_item);
        // In this configuration the history is a host fragment whose child manager holds the list
        // and the receipt side by side.
        FragmentManager panes = Screens.shown(main, "RECEIPT_HISTORY_FRAGMENT_TABLET").getChildFragmentManager();
        Screens.tapItem(Screens.waitForItems(
                panes.findFragmentById(R.id.master_fragment_container).requireView().findViewById(R.id.receipt_list), 2), 0);

        Fragment details = panes.findFragmentById(R.id.detail_fragment_container);
        assertNotNull(details);
        // The detail pane gets the tapped receipt's end date, in the form with a T between date
        // and time, as its argument.
        assertEquals("2024-01-20T17:44:10", details.requireArguments().getString("receiptEndDate"));
        assertTrue(details.isVisible());

        // Recreated, the screen keeps one list beside the receipt.
        MainActivity recreated = TestSupport.controller(main).recreate().get();
        FragmentManager restored = Screens.shown(recreated, "RECEIPT_HISTORY_FRAGMENT_TABLET").getChildFragmentManager();
        // Two children, the restored list and the receipt, with no second list stacked on top by
        // the recreation.
        assertEquals(2, restored.getFragments().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void emptyHistoryShowsSo() {
        TestSupport.startBackend();
        // This account has no receipts in the backend's seed.
        MainActivity main = TestSupport.login("fleet@example.com", "fleet1234");
        Screens.tapMenuItem(main, R.id.receipt_history_fragment_item);
        View view = Screens.shown(main, "RECEIPT_HISTORY_FRAGMENT").requireView();
        TestSupport.waitFor(() -> view.findViewById(R.id.empty_receipts_text).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.receipt_list)).getAdapter().getItemCount());
    }
}
