/*
 * Walks the drawer of a logged-in MainActivity. Each SCREENS pair maps a menu item id to the
 * fragment tag expected to show, and each LINKS pair maps an item to the string resource whose
 * text is the URL the started viewer intent must carry. Screen items are checked one at a time,
 * with Back in between, which must always restore the station tabs; links and logout are checked
 * through the intents MainActivity starts. The second test turns on activity resolution, so no
 * viewer is found and a toast appears instead.
 */
package com.zenvoto.mobile_terminal.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Each drawer item once: screens open and Back returns to the stations; links open in a viewer, or a toast says none is there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerMenuTest {

    /**
     * Object pairs because each mixes a resource id and a tag; the test unboxes the first element
     * and casts the second.
     */
    private static final Object[][] SCREENS = {
            {R.id.cards_item, "CARDS_FRAGMENT"}, {R.id.ean_code_item, "EAN_CODE_FRAGMENT"},
            {R.id.contact_fragment_item, "CONTACT_FRAGMENT"}, {R.id.change_password_item, "CHANGE_PASSWORD_FRAGMENT"},
            {R.id.change_payment_type_item, "CHANGE_PAYMENT_FRAGMENT"}, {R.id.tech_support_item, "ABOUT_FRAGMENT"},
            {R.id.settings_item, "SETTINGS_FRAGMENT"}, {R.id.receipt_history_fragment_item, "RECEIPT_HISTORY_FRAGMENT"}};

    private static final int[][] LINKS = {{R.id.eula_item, R.string.EULA},
            {R.id.terms_and_conditions_item, R.string.TERMS_AND_CONDITIONS_URL},
            {R.id.data_privacy_item, R.string.DATA_PRIVACY_URL}, {R.id.imprint_item, R.string.IMPRINT}};

    @Test
    public void eachItemOnce() {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        for (Object[] screen : SCREENS) {
            Screens.tapMenuItem(main, (Integer) screen[0]);
            assertNotNull((String) screen[1], Screens.shown(main, (String) screen[1]));
            // Back after every screen must restore the station tabs, so each item is tapped from
            // the same starting point.
            main.onBackPressed();
            assertNotNull(Screens.shown(main, "STATIONS_VIEW_TABS_FRAGMENT"));
        }
        // The station selection item keeps the station tabs showing.
        Screens.tapMenuItem(main, R.id.select_station_fragment_item);
        assertNotNull(Screens.shown(main, "STATIONS_VIEW_TABS_FRAGMENT"));

        for (int[] link : LINKS) {
            String url = main.getString(link[1]);
            Screens.tapMenuItem(main, link[0]);
            // Each link tap starts exactly one intent, taken in order from the shadow's queue; its
            // data must equal the paired string's text.
            assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
        }

        Screens.tapMenuItem(main, R.id.logout_item);
        // Logout is checked only through the intent it starts, which must name LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkWithNoViewerShowsToast() {
        TestSupport.startBackend();
        MainActivity main = TestSupport.login("anna@example.com", "anna1234");
        // With checkActivities on, starting an intent that no activity handles fails, so the app's
        // fallback toast is what shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screens.tapMenuItem(main, R.id.terms_and_conditions_item);
        assertEquals("Cannot open URL", ShadowToast.getTextOfLatestToast());
    }
}
