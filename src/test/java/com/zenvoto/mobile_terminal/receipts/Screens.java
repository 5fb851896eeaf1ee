/*
 * Test steps built on TestSupport's idling and waiting: reseeding the backend, picking drawer
 * items, finding a visible fragment by tag and driving a RecyclerView. Most steps idle the main
 * looper afterwards, so the next step sees the screen settled.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.fail;

import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import backend.Backend;

/** Steps shared by the receipt, news and menu tests. */
final class Screens {

    private Screens() {
    }

    /** The backend with the seed plus {@code extra} older receipts of anna, so her history has more pages. */
    static void backendWithReceipts(int extra) throws Exception {
        // Backend.reset fills the seed's {BASE} placeholder with the running server's URL, so the
        // server has to be up before reseeding.
        TestSupport.startBackend();
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/backend/seed.json"))).getAsJsonObject();
        JsonArray receipts = seed.getAsJsonArray("receipts");
        for (int i = 1; i <= extra; i++) {
            JsonObject receipt = receipts.get(0).getAsJsonObject().deepCopy();
            // The days run from 01 up to extra, so an extra above 30 would name days the month
            // does not have.
            receipt.addProperty("start", String.format("2023-11-%02dT10:00:00", i));
            receipt.addProperty("end", String.format("2023-11-%02dT10:05:00", i));
            receipts.add(receipt);
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        // Only reset reads this property, and finally clears it, so any later reset falls back to
        // the default seed file.
        System.setProperty("backend.seed", file.toString());
        try {
            Backend.reset();
        } finally {
            System.clearProperty("backend.seed");
        }
    }

    /** Selects a drawer item the way a tap does, through the navigation view that holds it; an item the app hides
     *  goes straight to MainActivity's handler. */
    static void tapMenuItem(MainActivity main, int itemId) {
        for (int viewId : new int[]{R.id.nvView, R.id.nvViewBottom}) {
            Menu menu = ((NavigationView) main.findViewById(viewId)).getMenu();
            if (menu.findItem(itemId) != null) {
                // performIdentifierAction returns false when nothing handled the item, and then
                // the activity's handler is called directly.
                if (!menu.performIdentifierAction(itemId, 0))
                    main.handleNavigationItem(menu.findItem(itemId));
                TestSupport.idleFor(500);
                return;
            }
        }
        // Reached only when neither navigation view holds the item.
        fail("no drawer item " + itemId);
    }

    static Fragment shown(MainActivity main, String tag) {
        // Idling first lets pending fragment transactions run before the lookup by tag.
        TestSupport.idleFor(500);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Waits until the list holds {@code count} items, then lays it out. */
    static RecyclerView waitForItems(RecyclerView list, int count) {
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
        // The short idle lays out the new rows, so their view holders can be found by position.
        TestSupport.idleFor(100);
        return list;
    }

    /** Scrolls the list to its end, which asks for the next page. */
    static void scrollToEnd(RecyclerView list) {
        // 100000 pixels is far past the end of any list here, and RecyclerView stops at its last
        // row.
        list.scrollBy(0, 100000);
    }

    static void tapItem(RecyclerView list, int position) {
        // Scrolling first gets the row bound; otherwise findViewHolderForAdapterPosition could
        // return null for a row off screen.
        list.scrollToPosition(position);
        TestSupport.idleFor(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idleFor(500);
    }
}
