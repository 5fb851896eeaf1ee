/*
 * Each test logs in with a chosen GPS state and location permission, then reaches
 * SelectStationFragment and MapFragment through their static instances. It drives them with
 * clicks, dialog buttons, simulated location fixes and the filter screen. saveFilters plays the
 * round trip to FilterActivity by hand: it builds the activity from the recorded intent, saves,
 * delivers the result and resumes the main screen. The seed behind these tests has five stations,
 * one of them a charging station, so most lists count four. Helpers poll with waitFor and then
 * idle briefly, because rows and dialogs appear only after the looper has run.
 */
package com.zenvoto.mobile_terminal.stations;

import static com.zenvoto.mobile_terminal.TestSupport.idleFor;
import static com.zenvoto.mobile_terminal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.MapView;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.FilterActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.SelectStationFragment;
import com.zenvoto.mobile_terminal.activities.map.MapFragment;
import com.zenvoto.mobile_terminal.model.HFProduct;
import com.zenvoto.mobile_terminal.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The stations screen from the app's start after login: list, search, refresh, nearby detection, map, filter, PACE. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationsTest {
    /**
     * Set by start, and read by every helper that needs the activity, its window or its shadow.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Every test logs in against this backend, so it is started before each one.
        TestSupport.startBackend();
    }

    /** Logs in with location permission and GPS as given; keeps the main screen's controller. */
    private void start(boolean gps, boolean permission) {
        start(gps, permission, "anna@example.com", "anna1234");
    }

    private void start(boolean gps, boolean permission, String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        // Granted before login, so the app finds the permission from its first check.
        if (permission)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The GPS provider's state decides which dialog the stations screen raises first; with GPS
        // off, that is the "GPS is off" dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // The controller is kept so that tests can pause and resume the same activity.
        main = TestSupport.controller(TestSupport.login(email, password));
    }

    /** Without GPS: the "GPS is off" dialog, whose Cancel loads all stations. */
    private RecyclerView startWithAllStations() {
        start(false, false);
        pressOnDialog(R.string.no_gps_connection_title, AlertDialog.BUTTON_NEGATIVE);
        // Four is the count under the default filters.
        return waitForList(4);
    }

    private static AlertDialog waitForDialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        // The title is a CharSequence, so it is compared with contentEquals. isShowing skips a
        // dialog that was already dismissed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pressOnDialog(int title, int button) {
        waitForDialog(title).getButton(button).performClick();
    }

    private static RecyclerView waitForList(int count) {
        // The fragment is reached through its static instance, so this works only once the
        // stations screen exists.
        RecyclerView list = SelectStationFragment.getInstance().requireView().findViewById(R.id.opts_list_rv);
        // The adapter is null until the first load, hence the null check before counting.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // Idling lays out the rows; nameAt reads bound view holders and needs them.
        idleFor(100);
        return list;
    }

    private static String nameAt(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.station_name_tv))
                .getText().toString();
    }

    /** The sheet under the map: the names of the stations it lists. */
    private static ArrayList<String> mapSheet() {
        RecyclerView sheet = MapFragment.getInstance().requireView().findViewById(R.id.opts_list_sheet_rv);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < sheet.getAdapter().getItemCount(); i++) {
            // Each row is bound into a fresh holder, so every item yields a name, not only the
            // rows on screen. View type 0 is used for all of them.
            RecyclerView.ViewHolder row = sheet.getAdapter().createViewHolder(sheet, 0);
            sheet.getAdapter().bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.sheet_station_name_tv)).getText().toString());
        }
        return names;
    }

    /** Opens the filter screen from the map's filter bar, lets the change act on it, saves and hands the result back. */
    private FilterActivity saveFilters(Consumer<FilterActivity> change) {
        // Clicking the filter bar starts FilterActivity for a result, which Robolectric only
        // records.
        MapFragment.getInstance().requireView().findViewById(R.id.filter_search_rl).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), started.intent.getComponent().getClassName());
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started.intent).setup().get();
        Spinner fuelTypes = filter.findViewById(R.id.fuel_type_spinner);
        // More than one entry means the product list has reached the spinner, so the change works
        // on real choices.
        waitFor(() -> fuelTypes.getCount() > 1);
        change.accept(filter);
        filter.findViewById(R.id.save_filters_tv).performClick();
        assertTrue(filter.isFinishing());
        // The filter screen's result intent is delivered by hand. Pause and resume then run the
        // main screen's path for coming back.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(filter).getResultIntent());
        main.pause().resume();
        return filter;
    }

    /** Sends a location fix until the dialog with the title shows. */
    private void fixUntilDialog(double latitude, double longitude, int title) {
        LocationManager manager = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy and both timestamps are set so that the fix looks like a fresh reading.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        String text = main.get().getString(title);
        waitFor(() -> {
            // The same fix is sent again on every poll, since the app may start listening only
            // after the first one went out.
            shadowOf(manager).simulateLocation(fix);
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        });
    }

    private boolean touchable() {
        // Zero means the FLAG_NOT_TOUCHABLE bit is clear, so touches reach the window.
        return (main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void listShowsAllStations() {
        RecyclerView list = startWithAllStations();
        // The charging station is left out: charging_stations_active is off until the filter screen turns it on.
        assertEquals("City Tank Nord", nameAt(list, 0));
        assertEquals("PACE Tank Ost", nameAt(list, 3));
        assertTrue(touchable());

        // The operator has charging stations: the filter screen offers them, and switched on they are listed.
        saveFilters(filter -> {
            waitFor(() -> filter.findViewById(R.id.display_charging_st_cont).getVisibility() == View.VISIBLE);
            ((SwitchCompat) filter.findViewById(R.id.active_charging_st_check)).setChecked(true);
        });
        // Five rows now, with the charging station sorted into fourth place.
        list = waitForList(5);
        assertEquals("E-Charge Park", nameAt(list, 3));

        // A later login says the operator has none: the hidden choice goes off when the filters are saved.
        Prefs.putBoolean(main.get(), "charging_stations_available", false);
        saveFilters(filter -> { });
        // Back to four: the saved filters no longer include the charging station.
        waitForList(4);
    }

    @Test
    public void searchFindsMatchAndReportsNone() {
        RecyclerView list = startWithAllStations();
        SearchView search = SelectStationFragment.getInstance().requireView().findViewById(R.id.filter_stations_list_sv);
        TextView noStations = SelectStationFragment.getInstance().requireView().findViewById(R.id.no_stations_found_tv);

        // The query is not submitted. The list filters as the text changes, and the count is
        // already right before any idle.
        search.setQuery("sued", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // The count updates at once, but the row needs a layout pass before nameAt can read it.
        idleFor(100);
        assertEquals("City Tank Shop Sued", nameAt(list, 0));

        search.setQuery("xyz", false);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noStations.getVisibility());
        // The message quotes the query back to the user.
        assertEquals("No station found for \"xyz\".", noStations.getText().toString());
    }

    @Test
    public void refreshReloadsAndLeavesScreenTouchable() throws Exception {
        RecyclerView list = startWithAllStations();
        // The fragment's refresh listener is private to SwipeRefreshLayout. Reflection reads it so
        // the test can call it as a swipe would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener)
                field.get(SelectStationFragment.getInstance().requireView().findViewById(R.id.stations_container_str));

        refresh.onRefresh();
        // A refresh empties the list at once, before the location check decides how to reload.
        assertEquals(0, list.getAdapter().getItemCount());
        // GPS is still off, so the dialog comes back, and Cancel reloads all four.
        pressOnDialog(R.string.no_gps_connection_title, AlertDialog.BUTTON_NEGATIVE);
        waitForList(4);
        assertTrue(touchable());

        // Going to the location settings instead leaves the screen usable on return.
        refresh.onRefresh();
        // The positive button leads to the location settings, and the screen must still take
        // touches afterwards.
        pressOnDialog(R.string.no_gps_connection_title, AlertDialog.BUTTON_POSITIVE);
        assertTrue(touchable());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void nearbyDetectionOffersTheOneStation() {
        start(true, true);
        // A fix close to City Tank Nord. The backend returns the stations within its seed's near
        // radius, and from here that is only this one.
        fixUntilDialog(52.5305, 13.3855, R.string.location_detected_title);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("City Tank Nord"));

        // Confirm acts as a tap on the station: the pump screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("SELECT_PUMP_FRAGMENT") != null);
    }

    @Test
    public void mapShowsMarkersAndTapOpensStation() throws Exception {
        startWithAllStations();
        View map = MapFragment.getInstance().requireView();
        MapView mapView = map.findViewById(R.id.map_view);
        RecyclerView sheet = map.findViewById(R.id.opts_list_sheet_rv);
        // Markers and the sheet's adapter appear only after the map and the station list have
        // loaded.
        waitFor(() -> mapView.getMarkerCount() > 0 && sheet.getAdapter() != null);
        // The map shows what the list shows: the charging station is filtered out of both.
        assertEquals(4, sheet.getAdapter().getItemCount());
        TestSupport.idleFor(5000); // the news banner over the toolbar goes after five seconds
        TestSupport.screenshot(main.get(), "stations-map");

        // The last marker drawn is a single station (a tap on a cluster only zooms in).
        for (int i = mapView.getMarkerCount() - 1; sheet.getAdapter().getItemCount() != 1; i--)
            mapView.performMarkerClick(i);
        // With a single station selected, the navigate button is visible.
        assertEquals(View.VISIBLE, map.findViewById(R.id.navigate_button).getVisibility());
    }

    @Test
    public void filtersChangeListAndMapAndAreKept() {
        // Located 1.2 km from City Tank Nord (not near enough to offer it) and 5.4 km from City Tank Shop Sued.
        start(true, true);
        fixUntilDialog(52.525, 13.40, R.string.no_near_station_title);
        // The dialog's positive button is pressed to go on to the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(4);

        // Radius switched on and set to 5, with SUPER_E10 as the fuel: of the four stations, only
        // City Tank Nord comes through.
        saveFilters(filter -> {
            // Clicking the container toggles the radius switch.
            filter.findViewById(R.id.radius_search_switch_cont).performClick();
            ((SeekBar) filter.findViewById(R.id.radius_value_sb)).setProgress(5);
            Spinner fuelTypes = filter.findViewById(R.id.fuel_type_spinner);
            // The loop goes on after a match, so the last entry with this code is the one left
            // selected.
            for (int i = 0; i < fuelTypes.getCount(); i++)
                if (((HFProduct) fuelTypes.getItemAtPosition(i)).getCode().equals("SUPER_E10"))
                    fuelTypes.setSelection(i);
        });
        RecyclerView list = waitForList(1);
        assertEquals("City Tank Nord", nameAt(list, 0));
        // The map's sheet follows the same filters as the list.
        assertEquals(List.of("City Tank Nord"), mapSheet());

        // Reset, then PACE stations only: kept, and shown on again when the screen reopens.
        saveFilters(filter -> {
            // Reset clears the radius and fuel choices before PACE is turned on, so PACE is the
            // only filter left.
            filter.findViewById(R.id.reset_filters_btn).performClick();
            filter.findViewById(R.id.pace_switch_cont).performClick();
        });
        list = waitForList(1);
        assertEquals("PACE Tank Ost", nameAt(list, 0));
        assertEquals(List.of("PACE Tank Ost"), mapSheet());
        // Reopening the filter screen must show the PACE switch still on; this save changes
        // nothing.
        saveFilters(filter -> assertTrue(((SwitchCompat) filter.findViewById(R.id.pace_search_switch)).isChecked()));
    }

    @Test
    public void paceStationOpensWithItsPrices() {
        RecyclerView list = startWithAllStations();
        // Row 3 is PACE Tank Ost, as listShowsAllStations shows.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();

        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("PACE_STATION_FRAGMENT") != null);
        Fragment pace = main.get().getSupportFragmentManager().findFragmentByTag("PACE_STATION_FRAGMENT");
        // The prices fill in only after the PACE station data arrives, so the wait needs both a
        // view and text in it.
        waitFor(() -> pace.getView() != null
                && ((TextView) pace.requireView().findViewById(R.id.pace_station_prices_tv)).length() > 0);
        View view = pace.requireView();
        assertEquals("PACE Tank Ost", ((TextView) view.findViewById(R.id.pace_station_name_tv)).getText().toString());
        assertEquals("Frankfurter Allee 90, 10247 Berlin",
                ((TextView) view.findViewById(R.id.pace_station_address_tv)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.pace_station_prices_tv)).getText().toString().contains("Diesel"));
    }

    @Test
    public void newsBannerOpensNews() {
        // The operator has news: the login says so, and the list shows the banner.
        start(false, false);
        ArrayList<View> banners = new ArrayList<>();
        // The banner is found by its text anywhere in the window's view tree, and exactly one view
        // must carry it.
        main.get().getWindow().getDecorView().findViewsWithText(banners,
                main.get().getString(R.string.news_banner_body), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, banners.size());
        banners.get(0).performClick();
        // The banner starts NewsActivity; only the recorded intent is checked.
        assertEquals(NewsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carEWalletUserGoesThroughStationMatching() {
        // In the seed this account is a car e-wallet user, and the login answer reports it as one.
        start(false, false, "eva@example.com", "eva1234");
        pressOnDialog(R.string.no_gps_connection_title, AlertDialog.BUTTON_NEGATIVE);
        // Row 0 is City Tank Nord.
        waitForList(4).findViewHolderForAdapterPosition(0).itemView.performClick();
        // City Tank Nord has a PPOI id: matched, the pump screen opens with the e-wallet's info.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("SELECT_PUMP_FRAGMENT") != null
                && main.get().getSupportFragmentManager().findFragmentByTag("SELECT_PUMP_FRAGMENT").getView() != null);
        // The pump screen's info line shows the car e-wallet text.
        assertEquals(main.get().getString(R.string.is_car_e_wallet_info), ((TextView) main.get().getSupportFragmentManager()
                .findFragmentByTag("SELECT_PUMP_FRAGMENT").requireView().findViewById(R.id.select_pump_info_tv)).getText().toString());
    }
}
