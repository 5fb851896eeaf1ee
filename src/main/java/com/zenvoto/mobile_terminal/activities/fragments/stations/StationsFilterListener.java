/*
 * It has a single abstract method, so a lambda can implement it; the call carries the filtered
 * stations and a reason text.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import java.util.ArrayList;

import app.model.response.Station;

/**
 * Receives the stations left after the saved filters are applied, with the reason the list was refreshed.
 */
public interface StationsFilterListener {
    void onStationsFiltered(ArrayList<Station> stations, String reason);
}
