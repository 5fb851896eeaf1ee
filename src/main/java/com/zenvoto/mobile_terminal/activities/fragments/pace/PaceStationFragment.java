/*
 * Shows the station passed in the arguments at once, then asks PaceStationFetcher for fresh data
 * by its ppoi id and redraws from the answer through the StationView callbacks. Without a station
 * argument, nothing is shown or fetched.
 */
package com.zenvoto.mobile_terminal.activities.fragments.pace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.fragments.stationdetail.StationView;

import java.util.LinkedHashSet;
import java.util.Set;

import app.fuel.request.PaceStationFetcher;
import app.model.response.Pump;
import app.model.response.PumpNozzle;
import app.model.response.Station;

/**
 * A PACE station (argument "selected_station"): fetched again from PACE, then shown with its name, address
 * and fuel prices.
 */
public class PaceStationFragment extends Fragment implements StationView {
    private TextView nameText;
    private TextView addressText;
    private TextView pricesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pace_station, container, false);
        nameText = view.findViewById(R.id.pace_station_name_tv);
        addressText = view.findViewById(R.id.pace_station_address_tv);
        pricesText = view.findViewById(R.id.pace_station_prices_tv);

        Station station = getArguments() != null ? (Station) getArguments().getSerializable("selected_station") : null;
        if (station != null) {
            nameText.setText(station.getName());
            addressText.setText(station.getAddress());
            // The answer arrives later in onStationFetched; isActive tells the fetcher whether
            // this fragment can still take it.
            new PaceStationFetcher(this, requireActivity()).fetchStation(station.getPpoiId());
        }
        return view;
    }

    @Override
    public boolean isActive() {
        // False once the fragment is detached from its activity.
        return isAdded();
    }

    @Override
    public void onStationFetched(Station station) {
        // An answer that arrives after the view is gone, or a null station, is ignored.
        if (getView() == null || station == null) {
            return;
        }
        nameText.setText(station.getName());
        addressText.setText(station.getAddress());

        // A LinkedHashSet lists each nozzle once, in first-seen order: if two pumps both have an
        // equal Diesel nozzle, Diesel gets one line.
        Set<PumpNozzle> nozzles = new LinkedHashSet<>();
        if (station.getPumps() != null) {
            for (Pump pump : station.getPumps()) {
                nozzles.addAll(pump.getNozzles());
            }
        }
        StringBuilder prices = new StringBuilder();
        for (PumpNozzle nozzle : nozzles) {
            // Three spaces separate the name from the price; one line per nozzle.
            prices.append(nozzle.getName()).append("   ").append(nozzle.getPriceText()).append('\n');
        }
        // trim removes the final newline; a station with no pumps leaves the price text empty.
        pricesText.setText(prices.toString().trim());
    }
}
