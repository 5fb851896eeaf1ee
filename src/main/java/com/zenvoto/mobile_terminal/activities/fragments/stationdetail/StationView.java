/*
 * Callback for a single station fetch: an isActive check and the fetched Station.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stationdetail;

import app.model.response.Station;

/**
 * Answer of PaceStationFetcher.
 */
public interface StationView {
    boolean isActive();

    void onStationFetched(Station station);
}
