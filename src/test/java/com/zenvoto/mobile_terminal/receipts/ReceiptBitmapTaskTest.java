/*
 * Loads a page of receipts through the repository, hands them to ReceiptBitmapTask with a callback
 * that collects the URIs, and checks the first URI and its cached file. It then checks that a task
 * given no context still calls back, with an empty list.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptBitmapTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.response.Receipt;
import app.model.response.Resource;
import app.repository.ReceiptsRepositoryImpl;

/** The user's receipts rendered to JPEG files in the cache; their content URIs come back in order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiptBitmapTaskTest {

    @Test
    public void rendersReceiptsToImageFiles() {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        LiveData<Resource<List<Receipt>>> receipts = new ReceiptsRepositoryImpl().getReceipts(main, 1, 20);
        // An empty observer keeps the LiveData active, so a source that loads only while observed
        // still delivers its value.
        receipts.observeForever(resource -> { });
        TestSupport.waitFor(() -> receipts.getValue() != null);

        List<Uri> uris = new ArrayList<>();
        // The task reports through the callback, so the test polls the list until it fills.
        new ReceiptBitmapTask(uris::addAll, main).execute(receipts.getValue().getData());
        TestSupport.waitFor(() -> !uris.isEmpty());

        long id = receipts.getValue().getData().get(0).getId();
        // Two URIs, one for each of the logged-in user's receipts on this first page.
        assertEquals(2, uris.size());
        assertEquals("content://com.mtbwahr.mtbtankapp.fileprovider/images/receipt_" + id + ".jpg", uris.get(0).toString());
        assertTrue(new File(main.getCacheDir(), "images/receipt_" + id + ".jpg").length() > 0);

        // The screen that asked is gone (its context collected): nothing is written.
        List<List<Uri>> written = new ArrayList<>();
        // Null is the context the task holds once the screen is gone. The callback still runs, so
        // the wait below ends.
        new ReceiptBitmapTask(written::add, null).execute(receipts.getValue().getData());
        TestSupport.waitFor(() -> !written.isEmpty());
        assertEquals(List.of(), written.get(0));
    }
}
