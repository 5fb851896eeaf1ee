/*
 * Shows a searchable list of fuel stations and lets the user pick one, using the device location
 * to find nearby stations when it can. onCreate builds a Google API client and activity-scoped
 * view models. Connecting the client leads onConnected to checkLocationSetup, which checks the
 * network, then GPS, then the location permission, and then requests fused location updates. An
 * accurate fix goes to loadStationsNear; any failed step falls back to loadStations for the full
 * list. Server replies reach onStationsLoaded or onNearStationsLoaded and pass through
 * refreshStationList, either straight to the adapter or through FilterStationsTask into
 * onStationsFiltered. Static flags and MainActivity.canNavigate coordinate these asynchronous
 * callbacks with the pause/resume lifecycle.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.fragments.pace.PaceStationFragment;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.QrCodePaymentFragment;
import com.zenvoto.mobile_terminal.activities.pumpselect.PumpSelectFragment;
import com.zenvoto.mobile_terminal.activities.map.MapFragment;
import com.mtbwahr.mtbtankapp.R;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import h.terminal.app.adapter.StationAdapter;
import app.model.response.Station;
import app.stationfilter.FilterStationsTask;
import app.fuel.request.IndoorReservation;
import app.fuel.request.PaceStationFetcher;
import app.fuel.request.StationRequester;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.ErrorMessages;
import com.zenvoto.mobile_terminal.utils.KeyboardUtils;
import com.zenvoto.mobile_terminal.utils.LocationUtils;
import com.zenvoto.mobile_terminal.utils.NetworkUtils;
import com.zenvoto.mobile_terminal.utils.Prefs;
import com.zenvoto.mobile_terminal.utils.UtilityManager;
import h.terminal.app.viewmodel.SelectedStationViewModel;
import h.terminal.app.viewmodel.StationsViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SelectStationFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        StationsRequestListener, StationReservationListener, StationAdapter.Listener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, StationsFilterListener {

    /**
     * Static, so it is shared by every instance. onPause sets it and onResume clears it.
     * onStationReserved and onResume read it so the QR code screen opens only while the fragment
     * is resumed.
     */
    private static boolean paused;
    /**
     * onCreate resets this, so the permission-denied toast appears at most once per fragment
     * creation.
     */
    private static boolean permissionDenialShown;
    /**
     * Counts calls to onLocationChanged. It goes back to zero after an accurate fix or once it
     * passes the max_location_updates resource value.
     */
    private static int locationUpdateCount;
    /**
     * Set when an indoor reservation is sent. Cleared when the reservation fails or the QR screen
     * opens. While it is set, onPause keeps dialogs open and onResume skips the stale-data reload.
     */
    static boolean stationSelectionPending;
    /**
     * getInstance keeps the single instance here; the annotation silences the static-context lint
     * warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static SelectStationFragment instance;
    /**
     * Captured once in onCreate. Most methods check it for null before using it as context or
     * casting it to a navigation interface.
     */
    private FragmentActivity activity;
    /**
     * The working unfiltered station list. onCreate creates it, so onCreateView and every callback
     * that touches it rely on onCreate having run first. onStationClick may swap it for a copy of
     * the adapter's full list.
     */
    private ArrayList<Station> stations;

    private StationAdapter stationAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noStationsText;
    /**
     * Created in onCreate. loadStations and loadStationsNear recreate it if onDestroy has nulled
     * it.
     */
    private StationRequester stationsRequest;
    /**
     * Created on the first indoor click. It reports back through onStationReserved or
     * onReservationFailed.
     */
    private IndoorReservation stationSelectRequest;
    private PaceStationFetcher paceStationFetcher;
    /**
     * Set by onStationReserved. Together with stationSelectionPending, it tells onResume that a
     * reservation succeeded while the fragment was paused.
     */
    private static boolean awaitingStationResult;
    private SearchView searchView;
    private FrameLayout searchContainer;
    /**
     * The dialogs are kept as fields so their own button lambdas can dismiss them. Each field is
     * reassigned every time its dialog is shown again.
     */
    private AlertDialog noNearStationDialog, serverErrorDialog, noInternetDialog,
            noGpsDialog, confirmStationDialog, moreStationsDialog, noGpsSignalDialog,
            locationFailedDialog, reserveFailedDialog, ppoiMatchDialog;

    /**
     * Scoped to the activity, so other fragments of the same activity see the station chosen here.
     */
    private SelectedStationViewModel stationViewModel;
    /**
     * Holds the raw stations, the filtered list, the loaded flag and the news state. Being
     * activity-scoped, it outlives this fragment's view and lets onCreateView restore the list.
     */
    private StationsViewModel filterViewModel;
    /**
     * Each dialog is added here when shown, so onPause can dismiss whichever are still open.
     */
    private List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * True only when onConnected starts the check chain. The failure and suspension paths set it
     * false. requestLocation asks for updates only while it is true, and onResume considers a
     * stale reload only while it is true.
     */
    private static boolean fromLocationRequest;
    /**
     * Set in onCreateView when there is no saved state, and again in onPause. The connection
     * callbacks act once while it is true and then clear it.
     */
    private boolean firstLoad = false;

    /**
     * Null until onCreate builds it, and null again after onDestroy.
     */
    private GoogleApiClient apiClient = null;
    /**
     * Filled by onStationReserved and passed to the QR code screen by openIndoorFragment.
     */
    private String transactionMatchCode = "";
    /**
     * Read from the search view in onResume and reapplied by onStationsFiltered, so a re-filtered
     * list keeps the user's text search.
     */
    private String lastQuery = "";

    /**
     * An elapsedRealtime timestamp in milliseconds, used to ignore repeated indoor clicks.
     */
    private long lastClickTime = 0;

    /**
     * Displays a warning dialog about no Internet connection with two options: to go to settings
     * or to dismiss the dialog and check the connection again.
     */
    private void showNoInternetDialog() {

        // Built before the dialog so the settings button lambda can capture it.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        // isAdded matters because Fragment.getResources, used for the cancel label, throws when
        // the fragment is detached.
        if (activity != null && isAdded()) {
            noInternetDialog = DialogHelper.createDialog(activity,
                    activity.getResources().getString(R.string.no_internet_connection_title),
                    activity.getResources().getString(R.string.no_internet_connection_alert_message),
                    activity.getResources().getString(R.string.settings_text), v -> {
                        // The settings button hides the overlay before leaving the app, since no
                        // reply will arrive to hide it.
                        noInternetDialog.dismiss();
                        ((ActivityNavigator) activity).hideLoading();
                        activity.startActivity(intent);
                    }, getResources().getString(R.string.cancel_text), v -> {
                        noInternetDialog.dismiss();
                        // Cancel retries the whole chain through resetAndLoad only if the
                        // connection is back. Otherwise it just stops the spinner and the overlay
                        // and leaves the list as it is.
                        if (NetworkUtils.isConnected(activity)) {
                            resetAndLoad();
                        } else {
                            hideRefresh();
                            if (activity != null) {
                                ((ActivityNavigator) activity).hideLoading();
                            }
                        }
                    });
            noInternetDialog.show();
            // Registering the dialog lets onPause dismiss it.
            dialogs.add(noInternetDialog);
        }
    }

    /**
     * Returns this instance of {@link SelectStationFragment} if it has been created
     * or creates a new {@link SelectStationFragment} if it hasn't
     * @return {@link SelectStationFragment}
     */
    public static SelectStationFragment getInstance() {
        // Created lazily and cached, so every later call returns the same object with its fields
        // intact.
        if (instance == null) {
            instance = new SelectStationFragment();
        }

        return instance;
    }

    /**
     * Hides software keyboard
     */
    private void hideKeyboard() {
        if (activity != null) {
            // The keyboard is closed through the window token of the focused view; if nothing has
            // focus, nothing happens.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Clears the loaded stations when allowed and connects the API client
     */
    private void resetSearch() {
        // onCreate sets canNavigate to true, so on a fresh creation this normally clears the list.
        // It needs stationAdapter, so onCreateView calls it only after building the adapter.
        if (MainActivity.canNavigate) {
            stations.clear();
            stationAdapter.setStations(null, true);
            filterViewModel.setFilteredStations(null);
        }

        // Connecting leads to onConnected or onConnectionFailed, and those start the location
        // chain.
        apiClient.connect();
    }

    /**
     * Checks whether any station filter is active
     * @return boolean value, true if at least one filter applied
     */
    private boolean hasActiveFilters() {
        boolean hasFilters = false;

        // The user-location search counts as a filter only when both saved coordinates are
        // present. Otherwise the preference is reset to "all_stations_search" as a side effect.
        String searchMethod = Prefs.getString(getContext(), "filter_search_method");
        if ("user_loc_stations_search".equals(searchMethod)) {
            String userLat = Prefs.getString(getContext(), "user_latitude"), userLong = Prefs.getString(getContext(), "user_longitude");
            if (!TextUtils.isEmpty(userLat) && !TextUtils.isEmpty(userLong)) {
                hasFilters = true;
            } else {
                Prefs.putString(getContext(), "filter_search_method", "all_stations_search");
            }
        }

        // && binds tighter than ||, so this reads (value non-empty and not "no_selection") or
        // hasFilters. getString is assumed to return non-null here, because isEmpty is called on
        // it directly.
        hasFilters = !Prefs.getString(getContext(), "fuel_type_search_value").isEmpty()
                && !Prefs.getString(getContext(), "fuel_type_search_value").equals("no_selection")
                || hasFilters;

        // The charging and pace toggles count as filters when they are off. For example, charging
        // true and pace false returns true.
        hasFilters = !Prefs.getBoolean(getContext(), "charging_stations_active")
                || hasFilters;

        hasFilters = !Prefs.getBoolean(getContext(), "pace_stations")
                || hasFilters;

        return hasFilters;
    }

    /**
     * Sorts stations: preferred stations first, then by name and by address
     */
    private void sortStations() {
        // Does nothing on a null or empty list.
        if (stations != null && !stations.isEmpty()) {

            UtilityManager.prepareForSort(stations);
            // The comparator puts preferred stations first, because Boolean.compare(y, x) ranks
            // true before false. Ties are ordered by name, then by address, using case-sensitive
            // compareTo. For example, a preferred "Zeta" comes before a non-preferred "Alpha".
            Collections.sort(stations, (x, y) -> {
                if (x.isPreferred() == y.isPreferred()) {
                    if (x.getName().equals(y.getName())) {
                        return x.getAddress().compareTo(y.getAddress());
                    } else {
                        return x.getName().compareTo(y.getName());
                    }
                } else {
                    return Boolean.compare(y.isPreferred(), x.isPreferred());
                }
            });

            UtilityManager.applyOrder(getContext(), stations);
        }
    }

    /**
     * Requests all stations from the server without the user's location
     */
    private void loadStations() {
        // The pull-to-refresh spinner is stopped because the loading overlay takes over.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (activity != null) {
            ((ActivityNavigator) activity).showLoading();
            // Both requesters are recreated lazily, because onDestroy may have nulled them.
            if (stationsRequest == null) {
                stationsRequest = new StationRequester(this, activity);
            }

            if (paceStationFetcher == null) {
                paceStationFetcher = new PaceStationFetcher(this, activity);
            }

            // The reply arrives in onStationsLoaded.
            stationsRequest.loadStations();
            // onResume compares against this timestamp to decide whether the data is older than
            // ten minutes.
            Prefs.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Clears the search and the stations list, checks the location setup again
     * and makes the window ignore touches
     */
    private void resetAndLoad() {
        // Passing false clears the text without submitting it as a query.
        searchView.setQuery("", false);
        searchView.setIconified(true);

        // Clearing the list makes onConnected treat it as empty and rerun the chain on a later
        // connection.
        stations.clear();

        stationAdapter.setStations(null, true);
        filterViewModel.setFilteredStations(null);

        // Restarts the network, GPS, permission and location sequence.
        checkLocationSetup();
        if (activity != null) {
            // FLAG_NOT_TOUCHABLE makes the activity window ignore all touches.
            activity.getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Requests location updates if the location permission is granted,
     * else -- {@code loadStations()} gets called
     */
    private void requestLocation() {

        // Runtime permissions exist only from API 23. Without the fine location permission, the
        // full list is loaded instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                loadStations();
                return;
            }
        }

        MainActivity.canNavigate = true;

        // Asks for high accuracy, normally every 3 seconds and at most once per second.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(3000L);
        request.setFastestInterval(1000L);

        // Updates are requested only when onConnected started the chain and the client is
        // connected. Every other path shows the failure dialog, whose OK button loads all
        // stations.
        if (fromLocationRequest && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this)
                    .setResultCallback(status -> {
                        status.getStatus();
                        // After a failed request, the listener is removed so no stray updates
                        // arrive, and the dialog falls back to the full list.
                        if (!status.isSuccess()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, SelectStationFragment.this);
                            if (activity != null && isAdded()) {
                                locationFailedDialog = DialogHelper.createDialog(activity,
                                        activity.getResources().getString(R.string.location_failed_title),
                                        activity.getResources().getString(R.string.location_failed_body),
                                        activity.getResources().getString(R.string.ok_text), view -> {
                                            locationFailedDialog.dismiss();
                                            loadStations();
                                        }, null, null);
                                locationFailedDialog.show();
                                dialogs.add(locationFailedDialog);
                            }
                        } else {
                            // On success, the overlay stays up until onLocationChanged gets a good
                            // fix and the nearby-stations reply hides it.
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            if (activity != null) {
                                ((ActivityNavigator) activity).showLoading();
                            }
                        }
                    });
        } else {
            if (activity != null && isAdded()) {
                locationFailedDialog = DialogHelper.createDialog(activity,
                        activity.getResources().getString(R.string.location_failed_title),
                        activity.getResources().getString(R.string.location_failed_body),
                        activity.getResources().getString(R.string.ok_text), view -> {
                            locationFailedDialog.dismiss();
                            loadStations();
                        }, null, null);
                locationFailedDialog.show();
                dialogs.add(locationFailedDialog);
            }
        }
    }

    /**
     * Hides swipe refresh after completing the operation
     */
    private void hideRefresh() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Selects the first real station of the filtered list, or none if the list is empty
     */
    private void updateSelectedStation() {
        // Reads the adapter's filtered list, not the stations field, so the selection follows the
        // current search.
        List<Station> stations = stationAdapter.getFilteredStations();

        if (stations != null && !stations.isEmpty()) {
            // A placeholder at index 0 is skipped. For example, [placeholder, A] selects A.
            Station station = stations.get(
                    stations.get(0).isPlaceholder() ? 1 : 0);
            stationViewModel.setSelectedStation(station);
        } else {
            stationViewModel.setSelectedStation(null);
        }
    }

    /**
     * Optimization of stations request for when user is in distribution area. Firstly,
     * it's checked if saved stations lie near the given coordinates -- if not, request
     * gets sent to the server, if yes, then the saved stations are added to the stations list
     * @param lat Double value for user's latitude
     * @param lon Double value for user's longitude
     */
    private void loadStationsNear(double lat, double lon) {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        boolean addedFromStations = false;
        // Stations saved by showDetectedStations are reused when any of them lies near the given
        // coordinates. In that case the whole saved list, not just the nearby ones, is appended
        // and shown without a server call.
        ArrayList<Station> tempStations = Prefs.getDetectedStations(getContext());
        if (tempStations != null && tempStations.size() > 0) {
            List<Station> nearStations = LocationUtils.findNearbyStations(lat, lon, tempStations);
            if (nearStations.size() > 0) {
                stations.addAll(tempStations);
                addedFromStations = true;
                refreshStationList("continue");
            } else {
                // No saved station is near the new position, so the cache is dropped.
                Prefs.clearDetectedStations(getContext());
            }
        }

        if (!addedFromStations) {

            if (activity != null) {
                ((ActivityNavigator) activity).showLoading();
                if (stationsRequest == null) {
                    stationsRequest = new StationRequester(this, activity);
                }

                // The reply arrives in onNearStationsLoaded.
                stationsRequest.loadStationsNear(lat, lon);
                Prefs.putLong(getContext(), "last_stations_update",
                        Calendar.getInstance().getTimeInMillis());
            }

        }
    }

    /**
     * Opens the QR code screen for the reserved indoor station
     * @param station Station object for fetching additional info
     */
    private void openIndoorFragment(Station station) {

        // These keys are what the QR code screen receives. The environment is fixed to "indoor"
        // and the match code comes from onStationReserved.
        Bundle bundle = new Bundle();
        bundle.putString("environment_in_use", "indoor");
        bundle.putString("transaction_match_code", transactionMatchCode);
        bundle.putSerializable("selected_station", station);

        Fragment qrCodePayFragment = new QrCodePaymentFragment();
        qrCodePayFragment.setArguments(bundle);

        ((ActivityNavigator) activity).hideLoading();
        if (activity != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit. Adding the transaction
            // to the back stack lets the back button return to this list.
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                    R.anim.pull_in_left, R.anim.push_out_right);
            transaction.replace(R.id.content, qrCodePayFragment, "QRCODE_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Shows a confirmation dialog when exactly one station has been detected near the user,
     * or an info dialog when more stations have been detected.
     * @param detectedStations (an ArrayList of {@link Station}s) stations nearby user
     */
    private void showDetectedStations(ArrayList<Station> detectedStations) {
        Station detectedStation;

        // A single confirmation applies when there is exactly one station, or two with a
        // placeholder first. For example, [placeholder, X] confirms X.
        if (detectedStations.size() == 1 || (detectedStations.size() == 2
                && detectedStations.get(0).isPlaceholder())) {

            // Saved so that loadStationsNear can reuse them later without a server request.
            Prefs.saveDetectedStations(getContext(), detectedStations);
            detectedStation = detectedStations.size() == 1
                    ? detectedStations.get(0) : detectedStations.get(1);
            String stationName = detectedStations.get(
                    detectedStations.get(0).isPlaceholder()
                            ? 1 : 0).toString();

            // The name is inserted into an HTML string resource, then flattened to plain text for
            // the dialog.
            String body = String.format(activity.getResources().getString(
                    R.string.location_detected_body), stationName);
            if (activity != null) {
                confirmStationDialog = DialogHelper.createDialog(activity,
                        activity.getResources()
                                .getString(R.string.location_detected_title),
                        htmlToText(body),
                        activity.getResources().getString(R.string.confirm_text), view -> {
                            confirmStationDialog.dismiss();
                            // Confirming sends car e-wallet users whose station has a PPOI id
                            // other than the string "null" through matchStation, which answers in
                            // onStationMatched. Everyone else goes straight to onStationClick.
                            if (Prefs.getBoolean(getContext(), "is_car_e_wallet_user")
                                    && !detectedStation.getPpoiId().equals("null")) {
                                stationsRequest.matchStation(detectedStation);
                                ((ActivityNavigator) activity).showLoading();
                            } else {
                                onStationClick(detectedStation);
                            }
                        }, getResources().getString(R.string.cancel_text), view -> {
                            // Cancel shows all stations and forgets the detected ones.
                            confirmStationDialog.dismiss();
                            loadStations();
                            Prefs.clearDetectedStations(getContext());
                        });

                confirmStationDialog.show();
                dialogs.add(confirmStationDialog);
            }

        } else if (detectedStations.size() >= 2) {
            if (activity == null) {
                return;
            }

            // Several stations located
            moreStationsDialog = DialogHelper.createDialog(activity,
                    activity.getResources().getString(R.string.location_detected_title),
                    activity.getResources().getString(R.string.more_stations_located),
                    activity.getResources().getString(R.string.ok_text), v -> moreStationsDialog.dismiss(),
                    getResources().getString(R.string.cancel_text), v -> {
                        moreStationsDialog.dismiss();
                        loadStations();
                        Prefs.clearDetectedStations(getContext());
                    });
            moreStationsDialog.show();
            dialogs.add(moreStationsDialog);
        }
    }

    /**
     * Opens a maps app at the coordinates of the chosen station -- used when the
     * user chooses the "Navigate" option on a station without PPOI match.
     * @param station selected {@link Station}
     */
    private void openMaps(Station station) {
        // The URI carries the coordinates both as the position and as the query, with the
        // coordinates as the label. For example, 48.1 and 11.5 give "geo:48.1,11.5?q=48.1,11.5
        // (48.1 11.5)".
        LatLng centralPoint = new LatLng(station.getLatitude(), station.getLongitude());
        String uri = "";

        try {
            String name = centralPoint.latitude + " " + centralPoint.longitude;
            uri = "geo:" + centralPoint.latitude + "," + centralPoint.longitude + "?q=" + centralPoint.latitude
                    + "," + centralPoint.longitude + " (" + name + ")";

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            // The first attempt uses FLAG_ACTIVITY_NEW_TASK. If no app handles it, the same URI is
            // tried without the flag, and then a toast is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "This feature requires the Maps app",
                        Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Refreshes station list, directly or through the filter task when filters are active.
     * Possible reasons: continue (from location or stations request), back (restoring
     * the previously loaded stations) or stations_found_in_area (stations detected nearby)
     * @param reason string shown on result of location/set filter requests
     */
    private void refreshStationList(String reason) {

        // The direct path runs only when no filter is active and the view model has not marked
        // stations as loaded. onStationsLoaded sets that flag before calling here, so full-list
        // replies always go through FilterStationsTask to onStationsFiltered.
        if (!hasActiveFilters() && !filterViewModel.areStationsLoaded()) {
            stationAdapter.setStations(stations, true);
            filterViewModel.setFilteredStations(stations);
            // Only the nearby-stations reason opens the detected-station dialog.
            if (reason.equals("stations_found_in_area")) {
                showDetectedStations(stations);
            }

            if (activity != null) {
                ((ActivityNavigator) activity).hideLoading();
            }

            KeyboardUtils.setVisible(true, searchContainer);

        } else {
            // "back" restores cached data, so it skips the loading overlay.
            if (!reason.equals("back") &&
                    activity != null) {
                ((ActivityNavigator) activity).showLoading();
            }

            FilterStationsTask filterStationsTask = new FilterStationsTask(this,
                    getContext());
            filterStationsTask.setStations(stations);
            filterStationsTask.setReason(reason);
            // The result comes back in onStationsFiltered with the same reason.
            filterStationsTask.execute();
        }

    }

    /**
     * Extracts text from an HTML string (for better looking displays on dialogs)
     * @param html string that has HTML tags that are supposed to be extracted
     * @return string -- clean version of parsed string
     */
    @SuppressWarnings("deprecation")
    private static String htmlToText(String html) {
        Spanned spannedString;

        // Uses FROM_HTML_MODE_LEGACY from API 24 and the older one-argument call below that.
        // toString drops all styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedString = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedString = Html.fromHtml(html);
        }

        return spannedString.toString();
    }

    /**
     * Asks for the location permission if it hasn't been granted yet, else proceeds
     * to request location
     */
    private void requestLocationPermission() {
        if (activity != null) {
            if  (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Fragment.requestPermissions delivers the result to this fragment's
                // onRequestPermissionsResult. The code 131 must match the check there.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        131);
            } else {
                requestLocation();
            }
        }
    }

    /**
     * Checks for network status, if network -- proceed to GPS status check, else -- dialog
     * asking to turn on the network connection
     */
    private void checkLocationSetup() {
        if (activity != null) {
            // The order matters: the network is checked first, then GPS, then the permission, and
            // only then the location request.
            if (!NetworkUtils.isConnected(activity)) {
                showNoInternetDialog();
            } else {
                checkGpsEnabled();
            }
        }
    }

    /**
     * Checks whether GPS functionality is enabled on the device.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(
                Context.LOCATION_SERVICE);
        Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // With GPS off, the dialog offers location settings, and cancel loads all stations. If
        // locationManager is null, neither branch runs and nothing more happens.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (activity != null && isAdded()) {
                noGpsDialog = DialogHelper.createDialog(activity,
                        activity.getResources().getString(R.string.no_gps_connection_title),
                        activity.getResources().getString(R.string.no_GPS_connection_alert_message),
                        activity.getResources().getString(R.string.settings_text), v -> {
                            noGpsDialog.dismiss();
                            ((ActivityNavigator) activity).hideLoading();
                            activity.startActivity(intent);
                        }, getResources().getString(R.string.cancel_text), v -> {
                            noGpsDialog.dismiss();
                            loadStations();
                        });
                noGpsDialog.show();
                dialogs.add(noGpsDialog);
            }

        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS is on, so the next step is the permission check.
            requestLocationPermission();
        }
    }

    /**
     * Shows a news banner that opens the news screen when tapped.
     */
    private void showNewsBanner() {
        Alerter banner = Alerter.create(activity);
        banner.setText(R.string.news_banner_body);
        // The banner shows for 5 seconds. Tapping it opens the news screen and clears the banner.
        banner.setDuration(5000L);
        banner.setBackgroundColorInt(Color.rgb(65, 154, 215));
        banner.setOnClickListener(v -> {
            startActivity(new Intent(activity, NewsActivity.class));
            Alerter.clearCurrent(activity);
        });
        banner.show();
        // While this stays false, the news observer's condition fails, so later emissions don't
        // show the banner again.
        MainActivity.initialized = false;
    }

    /**
     * Unregisters the API client callbacks and releases the requests.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks are unregistered before the client is dropped, so a late connection event
        // can't reach this destroyed fragment.
        apiClient.unregisterConnectionCallbacks(this);
        apiClient.unregisterConnectionFailedListener(this);
        apiClient = null;

        // Dropping the requesters makes loadStations and onStationClick build fresh ones if this
        // object is reused.
        stationSelectRequest = null;
        stationsRequest = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the view to the container.
        View v = inflater.inflate(R.layout.fragment_select_station, container, false);

        Prefs.getString(getContext(), "payment_type_value").equals(ApiConfig.PaymentType.OTHER_PAYMENT.name());

        // Sets the toolbar through the DrawerLocker interface: back button hidden, title set, menu
        // button state set, and navigation item 0 checked.
        if (activity != null) {
            ((DrawerLocker) activity).setBackButtonVisibility(View.GONE);

            ((DrawerLocker) activity).setToolbarTitle(getString(R.string.select_opt_activity_title));
            ((DrawerLocker) activity).setMenuButtonState(true, true);
            ((DrawerLocker) activity).setNavigationItemChecked(0, true);

            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

            searchView = v.findViewById(R.id.filter_stations_list_sv);
            searchContainer = v.findViewById(R.id.search_view_cont);

            // The search view is wired only when the search service exists. It is kept expanded,
            // and focus is cleared so the keyboard does not open on arrival.
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setFocusable(false);
                searchView.clearFocus();
            }
        }

        swipeRefreshLayout = v.findViewById(R.id.stations_container_str);
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh reruns the full reset-and-locate sequence.
            swipeRefreshLayout.setOnRefreshListener(this::resetAndLoad);
        }

        noStationsText = v.findViewById(R.id.no_stations_found_tv);

        RecyclerView stationList = v.findViewById(R.id.opts_list_rv);
        // At this point the list is the one onCreate just created, so sorting only acts if it
        // already holds stations.
        sortStations();
        if (stationList != null) {
            stationList.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));
            // Fixed size lets RecyclerView skip relayout of the list itself when the items change.
            stationList.setHasFixedSize(true);
            stationAdapter = new StationAdapter(getContext(), this);
            stationList.setAdapter(stationAdapter);
        }

        // Only a fresh creation enables the one-time start in the connection callbacks.
        if (savedInstanceState == null) {
            firstLoad = true;
        }

        // This must follow adapter creation, because resetSearch calls stationAdapter.setStations.
        resetSearch();

        // Restores the previously loaded stations when returning to this screen
        if (filterViewModel.areStationsLoaded() && filterViewModel.getStations().getValue() != null) {

            // resetSearch cleared only the filtered list in the view model, so its raw stations
            // are still there to copy back. Setting canNavigate false makes the pending
            // onConnected or onConnectionFailed just reset the flag instead of reloading over the
            // restored list.
            stations.addAll(filterViewModel.getStations().getValue());
            refreshStationList("back");
            MainActivity.canNavigate = false;

        } else {
            // Nothing to restore, so the connection started by resetSearch should run the location
            // chain.
            MainActivity.canNavigate = true;
        }

        // Bound to the view lifecycle, so the observer stops when the view is destroyed. The
        // banner needs both the has_news_flag preference and MainActivity.initialized.
        filterViewModel.getNewsState().observe(
                getViewLifecycleOwner(),
                value -> {
                    if (Prefs.getBoolean(getContext(), "has_news_flag") && MainActivity.initialized) {
                        showNewsBanner();
                    }
                });

        return v;
    }

    /**
     * Reconnects the API client when the connection was suspended during the first load.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only during a visible first load. fromLocationRequest is set false, so a
        // later connection in this load won't request location updates. Clearing firstLoad limits
        // this to once until onPause sets it again.
        if (firstLoad && isVisible()) {

            fromLocationRequest = false;
            apiClient.connect();

            firstLoad = false;
        }
    }

    /**
     * Permission check method for denial of location retrieval.
     * @param requestCode integer value for identifying a permission check request code.
     * @param permissions array of String literal values requested by a permission request (e.g. Manifest.permission.ACCESS_FINE_LOCATION).
     * @param grantResults integer array of granting status
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 131 is the code used in requestLocationPermission.
        if (requestCode == 131) {

            // Clearing canNavigate here makes the next connection callback consume the flag
            // instead of restarting the chain. requestLocation sets it back to true on the granted
            // path.
            MainActivity.canNavigate = false;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                if (!permissionDenialShown) {
                    Toast.makeText(getContext(), getResources().getString(R.string.location_denied_title), Toast.LENGTH_LONG).show();
                    permissionDenialShown = true;
                }

                // A denied or cancelled request, shown by an empty grantResults, falls back to the
                // full list.
                loadStations();
            }
        }
    }

    /**
     * On a failed API client connection, proceeds with the network and GPS checks during the first load.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With canNavigate true on a visible first load, the checks still run, but
        // fromLocationRequest is false. requestLocation therefore shows the location-failed dialog
        // instead of requesting updates. With canNavigate false, the callback is consumed and the
        // flag is restored.
        if (MainActivity.canNavigate) {
            if (firstLoad && isVisible()) {

                fromLocationRequest = false;
                checkLocationSetup();

                firstLoad = false;
            }
        } else {
            MainActivity.canNavigate = true;
        }
    }

    /**
     * Handles opening of {@link PumpSelectFragment} or {@code ppoiMatchDialog} (for no ppoi matching)
     * @param station selected {@link Station}
     * @param matchCode string for the match code of the station
     * @param ppoiCode string for the PPOI code of the station
     */
    @Override
    public void onStationMatched(Station station, String matchCode, String ppoiCode) {
        ((ActivityNavigator) activity).hideLoading();

        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_station", station);

        // If either code is missing, the user gets a dialog offering navigation in a maps app.
        // With both codes present, the pump selection screen opens with the station.
        if (matchCode == null || ppoiCode == null) {
            ppoiMatchDialog = DialogHelper.createDialog(activity,
                    getString(R.string.ppoi_matching_dialog_title),
                    getString(R.string.ppoi_matching_dialog_text),
                    getString(R.string.bottom_sheet_navigate_button_text), view -> {
                        ppoiMatchDialog.dismiss();
                        openMaps(station);

                    }, getResources().getString(R.string.ok_text), view -> ppoiMatchDialog.dismiss());
            ppoiMatchDialog.show();
            dialogs.add(ppoiMatchDialog);

        } else {
            Fragment pumpSelectFragment = new PumpSelectFragment();
            pumpSelectFragment.setArguments(bundle);
            ((NavigationActivity) activity).showFragment(pumpSelectFragment,
                    "SELECT_PUMP_FRAGMENT");
        }

    }

    /**
     * Handles a successful station reservation by opening {@link QrCodePaymentFragment}
     * unless the fragment is paused
     * @param station reserved {@link Station}
     * @param matchCode string for the transaction match code
     * @param requestMileage whether the server asks for the mileage (not used here)
     */
    @Override
    public void onStationReserved(Station station, String matchCode, boolean requestMileage) {

        if (activity != null) {
            // The match code is kept for openIndoorFragment.
            transactionMatchCode = matchCode;
            // Records success, so onResume can open the QR screen if this reply arrived while
            // paused.
            awaitingStationResult = true;

            // When paused, stationSelectionPending stays true. onResume later opens the screen,
            // using the station JSON stored by onStationClick.
            if (!paused) {
                openIndoorFragment(station);
                stationSelectionPending = false;
            }
        }

    }

    /**
     * Handles canceling of pending states, fetches error message for the {@code reserveFailedDialog}
     * @param body string for station reservation failing response body
     * @param readable readability flag of the response body
     */
    @Override
    public void onReservationFailed(String body, Boolean readable) {
        // Clearing both flags stops onResume from opening the QR screen and lets onPause dismiss
        // dialogs again.
        stationSelectionPending = false;
        awaitingStationResult = false;
        if (activity != null && isAdded()) {
            String errorBody = body;
            // A body recognised as an error code is turned into a localized message. Any other
            // body is shown as it is.
            if (ErrorMessages.isErrorCode(body)) {
                errorBody = ErrorMessages.getMessage(Integer.parseInt(body), getContext());
            }
            String errorTitle = getResources().getString(R.string.fail_to_reserve_station);

            if (activity != null) {
                reserveFailedDialog = DialogHelper.createDialog(activity,
                        errorTitle,
                        errorBody,
                        activity.getResources().getString(R.string.ok_text), view ->
                                reserveFailedDialog.dismiss(), null, null);
                reserveFailedDialog.show();
            }
        }

        if (activity != null) {
            ((ActivityNavigator) activity).hideLoading();
        }
    }

    /**
     * Response handling method for {@code stationsRequest} that loads the stations,
     * and displays server error dialog ("ok" option) if response == null
     * @param stations an ArrayList of {@link Station}s for request response portrayal
     */
    @Override
    public void onStationsLoaded(ArrayList<Station> stations) {
        if (activity != null && isAdded()) {


            // The list is cleared even for a null reply, so a server error leaves it empty.
            this.stations.clear();
            if (stations != null) {

                this.stations.addAll(stations);
                // The raw list is stored for restoring on return. Setting the loaded flag sends
                // refreshStationList down the filter task path.
                filterViewModel.setStations(stations);
                filterViewModel.setStationsLoaded(true);

                refreshStationList("continue");

            } else {

                // A null reply means the request failed; the user gets an OK-only error dialog.
                serverErrorDialog = DialogHelper.createDialog(activity,
                        activity.getResources().getString(R.string.server_error_title),
                        activity.getResources().getString(R.string.server_error_stations_retrieving),
                        activity.getResources().getString(R.string.ok_text), view ->
                                serverErrorDialog.dismiss(), null, null);
                serverErrorDialog.show();
                dialogs.add(serverErrorDialog);

                if (activity != null) {
                    ((ActivityNavigator) activity).hideLoading();
                }

                hideRefresh();
            }

        }
    }

    /**
     * Result handling method for the filter task, applies filtered station list to stationAdapter
     * @param stations an ArrayList of {@link Station}
     * @param reason string telling why action was done
     */
    @Override
    public void onStationsFiltered(ArrayList<Station> stations, String reason) {
        // The adapter and the view model both receive the filtered list, so a restored screen
        // shows the same result.
        stationAdapter.setStations(stations, true);
        filterViewModel.setFilteredStations(stations);
        // With results, the empty-state text is hidden and the list and the search box are shown.
        // With none, the filter message appears and the search box is hidden, since there is
        // nothing to search.
        if (stations.size() > 0) {
            if (reason.equals("stations_found_in_area")) {
                showDetectedStations(stations);
            }

            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }

            KeyboardUtils.setVisible(true, searchContainer);
        } else {

            // The text reports that no station matches the filters.
            String noStationsMessage = activity.getResources().getString(
                    R.string.no_stations_by_filter);

            if (noStationsText != null) {
                noStationsText.setText(noStationsMessage);
                noStationsText.setVisibility(View.VISIBLE);
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }

            KeyboardUtils.setVisible(false, searchContainer);
        }

        // Reapplying the saved query keeps the text search across refilters. The adapter reports
        // the outcome through onSearchResult.
        stationAdapter.filter(lastQuery);
        if (activity != null) {
            ((ActivityNavigator) activity).hideLoading();
        }
    }

    /**
     * Result handling method for the search filtering of the station list
     * @param noResults notifies if the search filtered out all stations
     * @param query search query
     */
    @Override
    public void onSearchResult(boolean noResults, String query) {
        if (noResults) {
            // The message appears only for queries of three or more characters, matching the
            // threshold in onQueryTextChange, and the list is hidden while it shows. Shorter or
            // empty queries keep the list visible.
            if (activity != null && query != null && !query.equals("") && query.length() >= 3) {
                String noStationsMessage = String.format(
                        activity.getResources().getString(R.string.no_stations_found_through_filtering_text),
                        query
                );

                if (noStationsText != null) {
                    noStationsText.setText(noStationsMessage);
                    noStationsText.setVisibility(View.VISIBLE);
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                if (noStationsText != null) {
                    noStationsText.setVisibility(View.INVISIBLE);
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
        }

        // The selected station follows the first filtered result after every search.
        updateSelectedStation();
    }

    /**
     * Reserves an indoor station or opens the next screen for the selected station
     * @param station selected {@link Station}
     */
    @Override
    public void onStationClick(Station station) {
        if (activity != null) {
            String paymentType = Prefs.getString(getContext(), "payment_type_value");
            // The indoor reservation path applies when the environment is not "Outdoor" and the
            // payment type is not OTHER_PAYMENT. Every other combination navigates straight to a
            // screen.
            if (!station.getEnvironment().equals("Outdoor")
                    && !paymentType.equals(ApiConfig.PaymentType.OTHER_PAYMENT.name())) {
                // Ignores repeated clicks within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // elapsedRealtime is monotonic, so changing the clock can't defeat the one-second
                // window.
                lastClickTime = SystemClock.elapsedRealtime();

                if (activity != null) {
                    ((ActivityNavigator) activity).showLoading();
                }

                // Saved as JSON so that onResume can rebuild the station if the reservation
                // completes while the fragment is paused.
                String stationJson = new Gson().toJson(station);
                Prefs.putString(getContext(), "selected_station", stationJson);
                if (stationSelectRequest == null) {
                    stationSelectRequest = new IndoorReservation(this, activity);
                }
                // The reply arrives in onStationReserved or onReservationFailed.
                stationSelectRequest.reserveIndoor(station);
                // The selection is pending but not yet confirmed; onStationReserved sets
                // awaitingStationResult.
                stationSelectionPending = true;
                awaitingStationResult = false;
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("selected_station", station);

                // Pace stations have their own screen.
                if (station.getStationType().equals("PaceStation")) {
                    Fragment paceStationFragment = new PaceStationFragment();
                    paceStationFragment.setArguments(bundle);
                    ((NavigationActivity) activity).showFragment(paceStationFragment,
                            "PACE_STATION_FRAGMENT");
                } else {
                    boolean isCarEWalletUser = Prefs.getBoolean(getContext(), "is_car_e_wallet_user");
                    Prefs.getBoolean(getContext(), "is_distance_check_on");
                    // Car e-wallet users with a PPOI id other than the string "null" are matched
                    // first, with the result in onStationMatched. Everyone else goes straight to
                    // pump selection.
                    if (isCarEWalletUser && !station.getPpoiId().equals("null")) {
                        stationsRequest.matchStation(station);
                        ((ActivityNavigator) activity).showLoading();
                    } else {
                        Fragment pumpSelectFragment = new PumpSelectFragment();
                        pumpSelectFragment.setArguments(bundle);
                        ((NavigationActivity) activity).showFragment(pumpSelectFragment,
                                "SELECT_PUMP_FRAGMENT");
                    }
                }

                if (stationAdapter != null && stationAdapter.getAllStations() != null) {
                    // Replaces the working list with a copy of everything the adapter holds, kept
                    // for when the user returns.
                    stations = new ArrayList<>(stationAdapter.getAllStations());
                }
                // Publishes the choice to the activity-scoped view model for other screens.
                stationViewModel.setSelectedStation(station);
            }
        }
    }

    /**
     * Response handling method for the request of stations near the user
     * @param stations an ArrayList of {@link Station}s for request response portrayal
     */
    @Override
    public void onNearStationsLoaded(ArrayList<Station> stations) {
        if (activity != null && isAdded()) {
            if (stations != null) {
                // The server signals "no station nearby" with a single entry whose station id is
                // the string "null", or with an empty list. Any other first id is taken as a real result.
                if (!stations.isEmpty() && !stations.get(0).getStationId().equals("null")) {
                    // The list is stored in the view model, but the loaded flag is not set. So
                    // refreshStationList uses the direct path when no filter is active, and the
                    // "stations_found_in_area" reason triggers the detected-station dialog.
                    this.stations.clear();
                    this.stations.addAll(stations);
                    filterViewModel.setStations(stations);
                    refreshStationList("stations_found_in_area");
                } else if (stations.isEmpty() || stations.get(0).getStationId().equals("null") && stations.size() == 1) {
                    Prefs.clearDetectedStations(getContext());
                    if (activity != null) {
                        noNearStationDialog = DialogHelper.createDialog(activity,
                                activity.getResources().getString(R.string.no_near_station_title),
                                activity.getResources().getString(R.string.no_near_station_body),
                                activity.getResources().getString(R.string.ok_text), view -> {
                                    noNearStationDialog.dismiss();
                                    // When nothing is nearby, OK falls back to the full list.
                                    loadStations();
                                }, null, null);
                        noNearStationDialog.show();
                        dialogs.add(noNearStationDialog);
                    }
                }

            } else {
                // A null reply means the request failed, so the cached detected stations are
                // dropped as well.
                Prefs.clearDetectedStations(getContext());
                if (activity != null) {
                    serverErrorDialog = DialogHelper.createDialog(activity,
                            activity.getResources().getString(R.string.server_error_title),
                            activity.getResources().getString(R.string.server_error_stations_retrieving),
                            activity.getResources().getString(R.string.ok_text), view -> serverErrorDialog.dismiss(), null, null);
                    serverErrorDialog.show();
                    dialogs.add(serverErrorDialog);
                }
            }

        }

        // Runs on every path, even when the fragment is detached, so the overlay and the spinner
        // never stay on.
        if (activity != null) {
            ((ActivityNavigator) activity).hideLoading();
        }
        hideRefresh();
    }

    @Override
    public boolean isActive() {
        // Reports whether the fragment is currently attached to an activity.
        return isAdded();
    }

    /**
     * If {@code apiClient} is connected, stops location updates and disconnects it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Updates are removed before disconnecting. The next onCreateView reconnects through
        // resetSearch.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    /**
     * Builds the {@link GoogleApiClient} for the location services API and sets up the view models.
     * @param savedInstanceState Android activity state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity != null) {
            // The application context keeps the client from holding the activity. This fragment
            // receives both the connection callbacks and the failure callbacks.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity.getApplicationContext());
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();

            // Scoping to the activity shares these view models with its other fragments and keeps
            // them alive across this fragment's view recreation.
            stationViewModel = new ViewModelProvider(activity).get(SelectedStationViewModel.class);
            filterViewModel = new ViewModelProvider(activity).get(StationsViewModel.class);

            stationsRequest = new StationRequester(this, activity);
        }

        // Created even when activity is null, so later calls on stations don't meet a null list.
        stations = new ArrayList<>();

        // A fresh creation allows the first connection to run the location chain, and allows the
        // denial toast again.
        MainActivity.canNavigate = true;
        permissionDenialShown = false;
    }

    /**
     * On the first load or when no stations are loaded, starts the network and GPS checks.
     * @param bundle Android bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Read before any step can change the list.
        boolean stationsEmpty = stations.isEmpty();

        if (MainActivity.canNavigate) {
            // Runs on a visible first load, or whenever the list is empty. Setting
            // fromLocationRequest lets requestLocation actually ask for updates.
            if ((firstLoad && isVisible()) || stationsEmpty) {
                fromLocationRequest = true;
                checkLocationSetup();
                firstLoad = false;
            }
        } else {
            // The callback is consumed because onCreateView restored cached stations, and the flag
            // is re-armed for the next one.
            MainActivity.canNavigate = true;
        }
    }

    /**
     * Hides the keyboard and, unless a station selection is pending, closes open dialogs
     * and hides {@code swipeRefreshLayout}'s refreshing animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // onStationReserved and onResume check this before opening the QR screen.
        paused = true;
        // Makes the next connection callback eligible to reload after the fragment comes back.
        firstLoad = true;

        // While a reservation is in flight, dialogs and the spinner are left as they are so its
        // result can still be shown.
        if (!stationSelectionPending) {
            if (activity != null &&
                    !activity.isDestroyed()) {
                // Each open dialog is dismissed. The destroyed-activity check avoids dismissing
                // dialogs whose window is already gone.
                for (AlertDialog alertDialog : dialogs) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
            }

            hideRefresh();
        }
    }

    /**
     * Reloads the stations when the last update is older than ten minutes, applies
     * filter changes made on {@link MapFragment} and opens a pending indoor reservation.
     */
    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        hideKeyboard();
        if (fromLocationRequest && !stationSelectionPending) {

            long timestamp = Calendar.getInstance().getTimeInMillis();
            // 600000 ms is ten minutes. For example, an update 11 minutes ago gives 660000, which
            // is over the limit, so the list is reloaded, but only if the client is connected.
            if (timestamp - Prefs.getLong(getContext(), "last_stations_update") > 600000L) {

                MainActivity.canNavigate = true;
                if (apiClient.isConnected()) {
                    resetAndLoad();
                }
            }
        }

        // MapFragment's static flags are consumed here. The list is re-filtered only when the
        // filters actually changed, and both flags are reset so the work happens once.
        if (MapFragment.filtersUpdated) {
            if (MapFragment.filtersChanged) {
                refreshStationList("continue");
                MapFragment.filtersChanged = false;
            }

            MapFragment.filtersUpdated = false;
        } else {
            // A reservation that succeeded while paused is finished here. The station is rebuilt
            // from the JSON saved in onStationClick, and the QR screen is opened.
            if (stationSelectionPending && awaitingStationResult) {
                Station station = new Gson().fromJson(Prefs.getString(getContext(),
                        "selected_station"), Station.class);
                if (!paused) {
                    openIndoorFragment(station);
                    stationSelectionPending = false;
                    awaitingStationResult = false;
                }
            }
        }

        // Saved so that onStationsFiltered can reapply the current search text.
        lastQuery = searchView.getQuery().toString();
    }

    /**
     * Handle stations list filtering logic when search is closed.
     * @return {@code false} as callback
     */
    @Override
    public boolean onClose() {
        // An empty filter shows every station. Returning false lets SearchView carry out its
        // default close behaviour.
        stationAdapter.filter("");
        return false;
    }

    /**
     * Filters the stations list by the given query.
     * @param query string value for user input
     * @return {@code false} as callback
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Unlike onQueryTextChange, submitting filters by any query length. Returning false leaves
        // the default submit action to SearchView.
        stationAdapter.filter(query);
        return false;
    }

    /**
     * For location services -- handling of location updates, saves an accurate location
     * and loads the stations near it
     * @param location updated {@link Location} object
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            // Both thresholds come from integer resources, so they can be tuned without code
            // changes.
            int minAccuracy = getResources().getInteger(R.integer.location_accuracy),
                    maxUpdateNumAttempts = getResources().getInteger(R.integer.max_location_updates);

            // A fix is accepted only if it reports an accuracy radius no larger than
            // location_accuracy. Then updates stop, the coordinates are saved for the
            // user-location filter in hasActiveFilters, and nearby stations are loaded.
            if (location.hasAccuracy() && location.getAccuracy() <= minAccuracy) {

                locationUpdateCount = 0;
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

                Prefs.putString(getContext(), "user_latitude",
                        String.valueOf(location.getLatitude()));
                Prefs.putString(getContext(), "user_longitude",
                        String.valueOf(location.getLongitude()));
                Prefs.putBoolean(getContext(), "user_coordinates_saved", true);

                loadStationsNear(location.getLatitude(), location.getLongitude());
            }

            // This also runs after an accepted fix, so the counter ends at 1 on that path.
            locationUpdateCount++;

            // The counter starts at zero, so with max_location_updates set to 5 the sixth update
            // triggers this. Updates stop and the no-signal dialog appears; its OK button loads
            // all stations.
            if (locationUpdateCount > maxUpdateNumAttempts) {
                locationUpdateCount = 0;
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                }

                if (activity != null && isAdded()) {
                    noGpsSignalDialog = DialogHelper.createDialog(activity,
                            activity.getResources().getString(R.string.no_gps_signal_title),
                            activity.getResources().getString(R.string.no_gps_signal_body),
                            activity.getResources().getString(R.string.ok_text), view -> {
                                noGpsSignalDialog.dismiss();
                                loadStations();
                            }, null, null);
                    noGpsSignalDialog.show();
                    dialogs.add(noGpsSignalDialog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in this update is logged and the update is otherwise ignored.
            Log.e("SELECT_STATION_FRAGMENT", "Error occurred onLocationChanged", e);
        }
    }

    /**
     * Filters the stations list once the query has at least three characters
     * @param query the search text
     * @return {@code false} as callback
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // Nothing is filtered while the list is empty. Fewer than three characters resets the
        // filter: "Ar" shows all stations, while "Ara" filters them.
        if (stations.size() > 0) {
            if (query.length() >= 3) {
                stationAdapter.filter(query);
            } else {
                stationAdapter.filter("");
            }
        }

        return false;
    }
}
