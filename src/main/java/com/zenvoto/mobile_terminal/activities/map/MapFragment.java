/*
 * Shows the filtered stations of an activity-scoped StationsViewModel on a Google map as clustered
 * custom bitmap markers, and in a list inside a bottom sheet. Each non-empty stations update runs
 * through updateNavigateButton, updateFuelPanel and fitMapToStations, then fills the list adapter;
 * a marker tap pushes a one-station list through the same adapter, button and panel methods. When
 * the list holds a single station, or the current location plus one station, selectedLocation and
 * selectedStation are set, which enables the navigation intent and the expandable fuel price
 * panel. onCreate must run before onCreateView, because hostActivity and viewModel come from it,
 * and the fragment must be placed directly in a ViewPager.
 */
package com.zenvoto.mobile_terminal.activities.map;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenvoto.mobile_terminal.activities.FilterActivity;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.SelectStationFragment;
import com.mtbwahr.mtbtankapp.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import app.mobile.core.adapter.FuelProductsAdapter;
import app.mobile.core.adapter.StationListAdapter;
import app.model.response.MapMarker;
import app.model.response.Pump;
import app.model.response.PumpNozzle;
import app.model.response.Station;
import com.zenvoto.mobile_terminal.utils.DisplayUtils;
import com.zenvoto.mobile_terminal.utils.Prefs;
import com.zenvoto.mobile_terminal.utils.ViewAnimator;
import h.terminal.app.viewmodel.StationsViewModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MapFragment extends Fragment implements StationListAdapter.Listener {
    /**
     * Passed to startActivityForResult when FilterActivity is opened, and matched in
     * onActivityResult; results with any other request code go to the superclass.
     */
    public static final int REQUEST_CODE_FILTERS = 8700;

    /**
     * Cached by getInstance, which creates it on first call and returns the same object
     * afterwards.
     */
    private static MapFragment instance = null;
    /**
     * Created from the bottom_sheet_layout view in onCreateView; the stations observer and the
     * marker click listener switch its hideable flag and state.
     */
    BottomSheetBehavior bottomSheetBehavior;
    private StationListAdapter listAdapter;
    private RecyclerView optionsRecyclerView;
    private StationsViewModel viewModel;
    private FragmentActivity hostActivity;

    /**
     * Static, so the values are shared across instances; onActivityResult sets them from the
     * filter screen's "filter_status" extra.
     */
    public static boolean filtersUpdated = false;
    public static boolean filtersChanged = false;

    /**
     * The page at index 1 of the parent ViewPager's adapter; station clicks from the list are
     * forwarded to it.
     */
    private SelectStationFragment parentListener;
    private Button navigateButton;

    private GoogleMap googleMap;
    private MapView mapView;

    /**
     * Stays null until the map is ready and setupClusterManager has run.
     */
    private ClusterManager<MapMarker> clusterManager;
    /**
     * Starts at 1.0, below the threshold of 15, so until the first camera-idle event any group of
     * two or more items renders as a cluster.
     */
    private float currentZoom = 1.0f;

    private RecyclerView fuelProductsRecyclerView;
    private ConstraintLayout unitPriceLayout;
    private ImageView downArrow;
    private boolean fuelPanelExpanded = false;
    /**
     * Number of distinct nozzles of selectedStation; toggleFuelPanel sizes the expanded panel from
     * it, e.g. 3 nozzles give 16 + 3 * 32 = 112 dp.
     */
    private int fuelTypeCount = 0;
    private FuelProductsAdapter fuelAdapter;

    /**
     * Non-null only while updateNavigateButton saw a single-station list; openNavigation does
     * nothing while it is null.
     */
    private LatLng selectedLocation = null;
    private Station selectedStation;

    private void openNavigation() {
        if (selectedLocation != null) {
            // Declared outside the try block so that the catch branch can reuse the same URI.
            String uriString = "";
            try {
                // Builds the URI from the two coordinate fields, e.g. latitude=47.5, longitude=8.7 gives
                // "geo:47.5,8.7?q=47.5,8.7 (47.5 8.7)". If the first attempt throws
                // ActivityNotFoundException, the same URI is retried without
                // FLAG_ACTIVITY_NEW_TASK. A second failure only shows a toast.
                String label = selectedLocation.latitude + " " + selectedLocation.longitude;
                uriString = "geo:" + selectedLocation.latitude + "," + selectedLocation.longitude + "?q=" + selectedLocation.latitude + "," + selectedLocation.longitude + " (" + label + ")";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    startActivity(unrestrictedIntent);
                } catch (ActivityNotFoundException innerEx) {
                    Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Must run after googleMap is assigned, which is why it is called from inside the getMapAsync
     * callback. On every camera-idle event the zoom is recorded and the items are re-clustered, so
     * markers split or merge as the user zooms.
     */
    private void setupClusterManager() {
        clusterManager = new ClusterManager<>(hostActivity, googleMap);
        clusterManager.setRenderer(new MarkerRenderer(hostActivity, googleMap, clusterManager));

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // currentZoom feeds the zoom-15 test in MarkerRenderer. It is assigned before
                // clusterManager.cluster() is called.
                currentZoom = googleMap.getCameraPosition().zoom;
                clusterManager.cluster();
            }
        });

        // Routing marker clicks through the cluster manager is what makes the item and cluster
        // click listeners set in onCreateView receive taps.
        googleMap.setOnMarkerClickListener(clusterManager);
    }

    /**
     * Runs only for a non-null, non-empty logo URL. Picasso loads the image asynchronously; on
     * success the logo is shown and both views are invalidated, on failure the logo view is
     * hidden.
     */
    private void loadLogo(Station station, View markerView) {
        if (station.getLogoUrl() != null && !station.getLogoUrl().equals("")) {
            final ImageView logoView = markerView.findViewById(R.id.mandator_logo);

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    logoView.setImageBitmap(bitmap);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.invalidate();
                    markerView.invalidate();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    logoView.setVisibility(View.GONE);
                }
            };
            // Picasso holds a Target only weakly, so the tag keeps a strong reference until the
            // load finishes.
            logoView.setTag(target);

            RequestCreator request = Picasso.get().load(station.getLogoUrl());
            // Disables Picasso's fade-in animation for this load.
            request.noFade();
            request.into(target);
        }
    }

    private void setNavigateVisible(boolean visible, Station station) {
    }

    /**
     * Inflates map_marker_layout into a fresh ConstraintLayout, fills in the name, bubble colour,
     * price, favourite icon and logo, then measures, lays out and draws the view into an ARGB_8888
     * bitmap. MarkerRenderer calls it for every single item it renders.
     */
    private Bitmap createMarkerIcon(Station station) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ConstraintLayout markerF = new ConstraintLayout(getContext());
        View markerView = inflater.inflate(R.layout.map_marker_layout, markerF);

        BubbleLayout marker = markerView.findViewById(R.id.marker_bubble_layout);
        TextView stationName = markerView.findViewById(R.id.station_name_tv);
        if (stationName != null) {
            stationName.setText(station.getName());
        }

        // A set merges nozzles that compare equal across pumps. When the set is empty, the price
        // panel keeps the visibility it has in the layout.
        Set<PumpNozzle> fuelNozzles = new HashSet<>();
        for (Pump pump : station.getPumps()) {
            fuelNozzles.addAll(pump.getNozzles());
        }

        // "ChargingStation" and "MixtStation" get chargingColor and every other type gets
        // mainColor; a null type throws NullPointerException, since switch on a null String does.
        String stType = station.getType();
        switch (stType) {
            case "ChargingStation":
            case "MixtStation":
                marker.setBubbleColor(getResources().getColor(R.color.chargingColor));
                break;
            default:
                marker.setBubbleColor(getResources().getColor(R.color.mainColor));
                break;
        }

        // The price is chosen in three steps: the first nozzle whose type equals the stored search
        // preference, else a nozzle named "diesel" in any letter case, else the first nozzle
        // visited. For example, with the preference "X" and nozzles "Super" and "Diesel", the
        // Diesel price is shown.
        if (fuelNozzles.size() > 0) {
            View fuelPricePanel = markerView.findViewById(R.id.fuel_price_cl);
            if (fuelPricePanel != null) {
                fuelPricePanel.setVisibility(View.VISIBLE);
            }
            TextView price = markerView.findViewById(R.id.price_tv);
            if (price != null) {
                boolean priceFound = false;

                // search from selected products
                String selectedFuelType = Prefs.getString(getContext(), "fuel_type_search_value");
                // The preference is read from Prefs directly and not through getSelectedFuelType,
                // so a stored "no_selection" matches no nozzle type and the price falls through to
                // the diesel step.
                if (!selectedFuelType.isEmpty()) {
                    for (PumpNozzle nozzle : fuelNozzles) {
                        if (selectedFuelType.equals(nozzle.getType())) {
                            price.setText(nozzle.getPriceText());
                            priceFound = true;
                            break;
                        }
                    }
                }
                if (!priceFound) {
                    // prefer diesel, otherwise use the first product price
                    PumpNozzle defaultNozzle = null;
                    for (PumpNozzle nozzle : fuelNozzles) {
                        // The first nozzle visited in HashSet order, which is not the order the
                        // pumps list them in.
                        if (defaultNozzle == null) {
                            defaultNozzle = nozzle;
                        }
                        if ("diesel".equals(nozzle.getName().toLowerCase())) {
                            price.setText(nozzle.getPriceText());
                            priceFound = true;
                            break;
                        }
                    }
                    if (defaultNozzle != null && !priceFound) {
                        price.setText(defaultNozzle.getPriceText());
                    }
                }
            }
        }

        if (station.isFavorite()) {
            ImageView favIcon = markerView.findViewById(R.id.favorite_icon);
            if (favIcon != null) {
                favIcon.setVisibility(View.VISIBLE);
            }
        }

        loadLogo(station, markerView);

        markerF.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // UNSPECIFIED specs let the layout take its natural size. Without measure and layout the
        // measured width and height stay 0, and Bitmap.createBitmap throws for a zero dimension.
        markerF.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        markerF.layout(0, 0, markerF.getMeasuredWidth(),
                markerF.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(markerF.getMeasuredWidth(),
                markerF.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerF.draw(canvas);

        return bitmap;
    }

    /**
     * Single items are drawn with createMarkerIcon, scaled by DisplayUtils.scaleBitmap with 280.
     * Clusters keep the default bubble rendering, tinted with mainColor for every cluster size.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<MapMarker> {
        MarkerRenderer(Context context, GoogleMap map, ClusterManager<MapMarker> cl) {
            super(context, map, cl);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapMarker> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected void onBeforeClusterItemRendered(MapMarker itm, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                    DisplayUtils.scaleBitmap(createMarkerIcon(itm.getItem()), 280)));
        }

        @Override
        protected int getColor(int clusterSize) {
            return MapFragment.this.getResources().getColor(R.color.mainColor);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MapMarker> cluster) {
            // For example, 4 nearby stations at zoom 12 render as one cluster, while at zoom 15 or
            // more they render as 4 separate markers; a group of one item is never a cluster.
            return cluster.getSize() > 1 && currentZoom < 15;
        }
    }

    /**
     * Uses the single-station rule: one entry, or two entries where the first is the current
     * location; the last entry is then the station, e.g. [current location, A] selects A. The
     * panel is refilled, collapsed to 48 dp, and its arrow is shown only for more than one nozzle.
     * Any other list hides the panel and sets fuelTypeCount to 0.
     */
    private void updateFuelPanel(ArrayList<Station> stations) {
        if (unitPriceLayout != null) {
            if (stations.size() == 1 || (stations.size() == 2 && stations.get(0).isCurrentLocation())) {
                unitPriceLayout.setVisibility(View.VISIBLE);
                selectedStation = stations.get(stations.size() - 1);

                Set<PumpNozzle> fuelNozzles = new HashSet<>();
                for (Pump pump : selectedStation.getPumps()) {
                    fuelNozzles.addAll(pump.getNozzles());
                }
                fuelTypeCount = fuelNozzles.size();

                // The panel is hidden for a station without nozzles, but the remaining steps still
                // run, so the adapter ends up holding the empty set.
                if (fuelNozzles.isEmpty()) {
                    unitPriceLayout.setVisibility(View.GONE);
                }

                // The adapter survives view recreation because onDestroyView does not clear it;
                // setAdapter on every call binds it to the current RecyclerView.
                if (fuelAdapter == null) {
                    fuelAdapter = new FuelProductsAdapter();
                }
                fuelProductsRecyclerView.setAdapter(fuelAdapter);
                fuelAdapter.setNozzles(fuelNozzles);
                fuelAdapter.collapse(getSelectedFuelType());
                fuelPanelExpanded = false;
                // Rotation 0 marks the collapsed state; toggleFuelPanel uses 180 for expanded.
                downArrow.setVisibility(fuelNozzles.size() > 1 ? View.VISIBLE : View.GONE);
                downArrow.setRotation(0);
                ViewAnimator.collapse(unitPriceLayout, DisplayUtils.dpToPx(getContext(), 48));
            } else {
                unitPriceLayout.setVisibility(View.GONE);
                fuelTypeCount = 0;
            }
        } else {
            fuelTypeCount = 0;
        }
    }

    /**
     * Uses the same single-station rule as updateFuelPanel, taking the coordinates from the last
     * entry. Any other list clears selectedLocation, hides the navigate button and shows the
     * options list.
     */
    private void updateNavigateButton(ArrayList<Station> stations) {
        if (stations.size() == 1 || (stations.size() == 2 && stations.get(0).isCurrentLocation())) {
            selectedLocation = new LatLng(stations.get(stations.size() - 1).getLatitude(),
                    stations.get(stations.size() - 1).getLongitude());

            navigateButton.setVisibility(View.VISIBLE);
            setNavigateVisible(true, stations.get(stations.size() - 1));
        } else {
            selectedLocation = null;
            navigateButton.setVisibility(View.GONE);
            setNavigateVisible(false, null);
            optionsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until the map is ready. It clears all overlays and cluster items, re-adds every
     * station that is not the current location, re-clusters, and moves the camera to their bounds;
     * a null or empty list only clears the map.
     */
    private void fitMapToStations(ArrayList<Station> stations) {
        if (googleMap != null) {
            googleMap.clear();
            clusterManager.clearItems();

            if (stations != null && !stations.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean hasMarker = false;
                for (Station station : stations) {
                    if (!station.isCurrentLocation()) {
                        MapMarker mapMarker = new MapMarker(station);
                        clusterManager.addItem(mapMarker);
                        builder.include(mapMarker.getPosition());
                        hasMarker = true;
                    }
                }
                clusterManager.cluster();
                // Only current-location entries: no bounds to fit, the camera stays.
                if (!hasMarker) return;

                LatLngBounds bounds = builder.build();

                // For example, a 1080 px wide screen gives 216 px of padding.
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.20); // offset from edges of the map 20% of screen width
                // The overload with explicit width and height can be used before the map view has
                // been laid out; it uses the full screen size rather than the map view's size.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, padding);

                googleMap.moveCamera(cu);
            }
        }
    }

    /**
     * Reached only through the down arrow, and needs fuelAdapter to exist, which updateFuelPanel
     * ensures. Collapsing returns the panel to 48 dp; expanding grows it to 16 + 32 dp per nozzle,
     * e.g. 4 nozzles give 144 dp.
     */
    private void toggleFuelPanel() {
        if (fuelPanelExpanded) {
            fuelAdapter.collapse(getSelectedFuelType());
            ViewAnimator.collapse(unitPriceLayout, DisplayUtils.dpToPx(getContext(), 48));
            downArrow.setRotation(0);
        } else {
            fuelAdapter.expand(getSelectedFuelType());
            int sizeDp = 16 + fuelTypeCount * 32;
            int size = DisplayUtils.dpToPx(getContext(), sizeDp);
            ViewAnimator.expand(unitPriceLayout, DisplayUtils.dpToPx(getContext(), 48), size);
            downArrow.setRotation(180);
        }
        // Flipped after the animation starts, so the next tap takes the other branch.
        fuelPanelExpanded = !fuelPanelExpanded;
    }

    /**
     * Returns the stored preference, or null when it is empty or "no_selection"; the fuel adapter
     * receives that null in expand and collapse.
     */
    private String getSelectedFuelType() {
        if (!Prefs.getString(getContext(), "fuel_type_search_value").isEmpty()
                && !Prefs.getString(getContext(), "fuel_type_search_value").equals("no_selection")) {
            return Prefs.getString(getContext(), "fuel_type_search_value");
        }
        return null;
    }

    /**
     * Creates the instance lazily, without synchronization, and returns that same object on every
     * later call.
     */
    public static MapFragment getInstance() {
        if (instance == null) {
            instance = new MapFragment();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the MapView created in onCreateView.
        mapView.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        RelativeLayout bottomSheet = view.findViewById(R.id.bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(false);
        // The peek height is in pixels; the stations observer raises it to 370 when the list
        // adapter asks for it.
        bottomSheetBehavior.setPeekHeight(290);

        optionsRecyclerView = view.findViewById(R.id.opts_list_sheet_rv);
        if (optionsRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            optionsRecyclerView.setLayoutManager(layoutManager);
            optionsRecyclerView.setHasFixedSize(true);
        }

        navigateButton = view.findViewById(R.id.navigate_button);
        navigateButton.setOnClickListener(v -> openNavigation());

        unitPriceLayout = view.findViewById(R.id.unit_price_cl);
        downArrow = view.findViewById(R.id.down_arrow);
        // A new view starts with the panel collapsed, so the flag is reset to match.
        fuelPanelExpanded = false;
        if (downArrow != null) {
            downArrow.setOnClickListener(v -> toggleFuelPanel());
        }

        fuelProductsRecyclerView = view.findViewById(R.id.fuel_products_rv);
        if (fuelProductsRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            fuelProductsRecyclerView.setLayoutManager(layoutManager);
            fuelProductsRecyclerView.setHasFixedSize(true);
        }

        View filterSearchRl = view.findViewById(R.id.filter_search_rl);
        // Opens FilterActivity for a result, which comes back in onActivityResult with
        // REQUEST_CODE_FILTERS, and slides it in from the bottom.
        filterSearchRl.setOnClickListener(v -> {
            Intent intent = new Intent(hostActivity, FilterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FILTERS);
            hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        });

        mapView = view.findViewById(R.id.map_view);
        // A MapView needs the host lifecycle forwarded to it; onCreate and onResume are called
        // here, and the overrides below forward pause, resume, low memory and destroy.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        if (hostActivity != null) {
            try {
                // An initialization failure is only logged; getMapAsync is still called.
                MapsInitializer.initialize(hostActivity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback runs once the map is ready. Before that, googleMap and clusterManager
            // are null and fitMapToStations does nothing.
            mapView.getMapAsync(map -> {
                googleMap = map;

                // The my-location layer is enabled only when fine location permission is already
                // granted.
                if (getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                // Bottom map padding of 36 px.
                googleMap.setPadding(0, 0, 0, 36);

                setupClusterManager();

                // Created inside the map callback and used for the delayed expansion of the sheet
                // after a marker tap.
                Handler handler = new Handler();
                clusterManager.setOnClusterItemClickListener(marker -> {
                    Station station = marker.getItem();

                    ArrayList<Station> stations = new ArrayList<>();
                    stations.add(station);

                    listAdapter.setStations(stations, true);
                    updateNavigateButton(stations);
                    updateFuelPanel(stations);
                    bottomSheetBehavior.setHideable(false);
                    // A marker tap shows only that station. The sheet is expanded after 500 ms,
                    // unless it is already expanded.
                    if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        handler.postDelayed(() -> {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }, 500);
                    }
                    // Returning false lets the map's default marker-click handling run after this
                    // listener.
                    return false;
                });
                // A cluster tap zooms the camera to cover all of the cluster's items with 100 px
                // padding; returning true consumes the tap. A failing camera move is only logged.
                clusterManager.setOnClusterClickListener(cluster -> {
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (ClusterItem item : cluster.getItems()) {
                        builder.include(item.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    try {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                });
            });
        }

        // Setup observers
        if (this.viewModel != null) {
            // The observer is bound to the view lifecycle, so it stops when the view is destroyed.
            // The stations come from the activity-scoped ViewModel, shared with other fragments of
            // that activity.
            this.viewModel.getFilteredStations().observe(this.getViewLifecycleOwner(), stations -> {
                if (stations != null && !stations.isEmpty()) {
                    viewModel.setHasStations(true);

                    updateNavigateButton(stations);
                    updateFuelPanel(stations);

                    fitMapToStations(stations);

                    // The adapter is created once per view. onDestroyView resets it to null, so a rebuilt
                    // view gets a new adapter bound to its new RecyclerView.
                    if (listAdapter == null) {
                        listAdapter = new StationListAdapter(getContext(), this);
                        optionsRecyclerView.setAdapter(listAdapter);
                    }

                    listAdapter.setStations(stations, true);

                    if (listAdapter.needsLargerPeekHeight()) {
                        // The 370 px peek height applies only when the adapter asks for it;
                        // otherwise the 290 px set at view creation is kept.
                        bottomSheetBehavior.setPeekHeight(370);
                    }
                    bottomSheetBehavior.setHideable(false);
                    if (listAdapter.shouldExpand()) {
                        // The sheet expands after 700 ms when the adapter asks for it; otherwise
                        // it collapses to its peek height at once.
                        new Handler().postDelayed(() -> {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }, 700);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                } else {
                    // An empty or null list clears the map. The sheet is made hideable before
                    // STATE_HIDDEN is requested, and every non-empty update sets it back with
                    // setHideable(false).
                    fitMapToStations(null);
                    bottomSheetBehavior.setHideable(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });
        }

        // The container is cast to ViewPager, so this fragment must be added directly to one. The
        // object at the adapter's getItem(1) must be a SelectStationFragment.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) container).getAdapter();
        if (adapter != null) {
            this.parentListener = (SelectStationFragment) adapter.getItem(1);
        }

        ViewPager parentView = ((ViewPager) container);
        // Whenever a page swipe settles, the map is refitted to the ViewModel's current list; a
        // null value only clears the map.
        parentView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    fitMapToStations(viewModel.getFilteredStations().getValue());
                }
            }
        });

        final View topSwipe = bottomSheet.findViewById(R.id.top_swipe);

        // The top handle shows up_arrow while the sheet is collapsed and down_arrow in every other
        // state, including hidden and expanded.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    topSwipe.setBackgroundResource(R.drawable.up_arrow);
                } else {
                    topSwipe.setBackgroundResource(R.drawable.down_arrow);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_CANCELED result with data is read. "filters_changed" falls through to the
        // next case and also sets filtersUpdated; "close" sets only filtersUpdated;
        // "session_expired" casts the host to NavigationActivity, which throws ClassCastException
        // for any other host; unknown values are ignored.
        if (requestCode == REQUEST_CODE_FILTERS) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String filterStatus = data.getStringExtra("filter_status");
                if (filterStatus != null) {
                    switch (filterStatus) {
                        case "filters_changed":
                            filtersChanged = true;
                        case "close":
                            filtersUpdated = true;
                            break;
                        case "session_expired":
                            ((NavigationActivity) hostActivity).showSessionExpired();
                            break;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSearchResult(boolean result, String status) {

    }

    @Override
    public void onStationClick(Station station) {
        if (this.parentListener != null) {
            this.parentListener.onStationClick(station);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.listAdapter = null;
        this.optionsRecyclerView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = this.getActivity();
        // If getActivity() returns null, viewModel stays null, and the view setup skips both the stations
        // observer and the map callback.
        if (hostActivity != null) {
            this.viewModel = new ViewModelProvider(hostActivity).get(StationsViewModel.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards pause to the MapView, which is created in onCreateView.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the MapView, which is created in onCreateView.
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal to the MapView.
        mapView.onLowMemory();
    }
}
