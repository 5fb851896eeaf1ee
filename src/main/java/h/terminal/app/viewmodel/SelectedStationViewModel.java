/*
 * Holds one Station in a MutableLiveData so that every screen sharing this ViewModel observes the
 * same choice; setSelectedStation uses setValue, so it must run on the main thread.
 */
package h.terminal.app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.response.Station;

/**
 * The station chosen on the stations screen, shared with the pump screen.
 */
public class SelectedStationViewModel extends ViewModel {
    private final MutableLiveData<Station> station = new MutableLiveData<>();

    public void setSelectedStation(Station station) {
        this.station.setValue(station);
    }

    public LiveData<Station> getStation() {
        return station;
    }
}
