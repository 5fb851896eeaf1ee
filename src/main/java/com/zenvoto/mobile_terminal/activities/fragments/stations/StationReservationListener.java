/*
 * Callback for a station reservation. Success brings the station, its match code and the
 * requestMileage flag, and failure brings a text.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import app.model.response.Station;

/**
 * Answers of IndoorReservation. readable is true for a local text, false for the server's error code.
 */
public interface StationReservationListener {
    boolean isActive();

    void onStationReserved(Station station, String matchCode, boolean requestMileage);

    void onReservationFailed(String body, Boolean readable);
}
