/*
 * Opens a receipt from the drawer's history, taps share and takes the chooser apart. It then
 * starts the save activity with the chooser's own save intent against a shadow content resolver,
 * and compares the stored bytes with the cached image. The JPEG named in the save intent is the
 * file the share wrote into the cache, so the share click has to come before the save activity
 * starts. Back must then drop the details fragment and leave the history list visible and loaded
 * again.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A receipt opened from the history: shared as an image, saved to the gallery, and Back returns to the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiptDetailsTest {

    @Test
    public void shareSavesToGalleryAndBackReturnsToList() throws Exception {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        Screens.tapMenuItem(main, R.id.receipt_history_fragment_item);
        Fragment history = Screens.shown(main, "RECEIPT_HISTORY_FRAGMENT");
        // Waits for both receipts, then taps the second row.
        Screens.tapItem(Screens.waitForItems(history.requireView().findViewById(R.id.receipt_list), 2), 1);
        View details = Screens.shown(main, "RECEIPT_FRAGMENT").requireView();
        TestSupport.idleFor(5000); // the news banner over the toolbar goes after five seconds
        TestSupport.screenshot(main, "receipt-details");

        details.findViewById(R.id.share_receipt).performClick();
        // Robolectric launches nothing here: the shadow only records the started intent, and this
        // reads it back.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // One chooser: the JPEG share, with the app's own save option first.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Parcelable[] own = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent save = (Intent) own[0];
        assertEquals(SaveToGalleryActivity.class.getName(), save.getComponent().getClassName());
        // The extra carries only a file name with a leading slash, and the checks below find that
        // name under the cache's images folder.
        assertEquals("/2024-01-10T09:16:30.jpg", save.getStringExtra("receipt_file_name"));

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // This stream stands for the row that the first insert into the images collection is
        // expected to get, so whatever the activity writes there lands in stored.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        // setup runs create, start and resume. The activity has to do its saving within that pass
        // and finish itself, which the next assertion checks.
        SaveToGalleryActivity gallery = Robolectric.buildActivity(SaveToGalleryActivity.class, save).setup().get();
        assertTrue(gallery.isFinishing());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The newest insert is the one from the save, and its values name the gallery entry.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("2024-01-10T09:16:30.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The image is the receipt's cached file, not bytes carried in the intent.
        byte[] cached = Files.readAllBytes(new File(main.getCacheDir(), "images/2024-01-10T09:16:30.jpg").toPath());
        assertTrue(cached.length > 0);
        assertArrayEquals(cached, stored.toByteArray());

        // Only the ACTION_DOWN half of the key press is sent, and it goes to the details view.
        details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // shown returns null both for a fragment that was removed and for one still attached but
        // not visible.
        assertNull(Screens.shown(main, "RECEIPT_FRAGMENT"));
        assertNotNull(Screens.shown(main, "RECEIPT_HISTORY_FRAGMENT"));
        // The list is loaded again when it shows: both receipts come back.
        Screens.waitForItems(history.requireView().findViewById(R.id.receipt_list), 2);
    }
}
