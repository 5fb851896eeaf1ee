package com.zenvoto.mobile_terminal.activities.fragments.stations;

/**
 * The stations list screen, as the requests that serve it (StationRequester, PaceStationFetcher) know it.
 */
public interface StationListView {
}
