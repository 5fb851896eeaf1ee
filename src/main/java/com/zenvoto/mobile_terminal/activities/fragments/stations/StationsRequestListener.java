/*
 * Extends StationListView, so any screen implementing it can be handed to code that expects that
 * view. It receives all stations, the near stations, or one matched station with its codes.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import java.util.ArrayList;

import app.model.response.Station;

/**
 * Answers of StationRequester; a null list means the request failed.
 */
public interface StationsRequestListener extends StationListView {
    boolean isActive();

    void onStationsLoaded(ArrayList<Station> stations);

    void onNearStationsLoaded(ArrayList<Station> stations);

    void onStationMatched(Station station, String matchCode, String ppoiCode);
}
