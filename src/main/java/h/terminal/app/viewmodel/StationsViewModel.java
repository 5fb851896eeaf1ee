/*
 * Keeps station data in a ViewModel that outlives the views using it. The two lists are LiveData,
 * set with setValue and so from the main thread. The two flags are plain booleans, read and
 * written directly. A caller can use areStationsLoaded to skip loading again once the list is in.
 */
package h.terminal.app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import app.model.response.Station;

/**
 * The stations shared by the list and the map: the loaded list (restored by the list on return), the filtered
 * one (observed by the map, so that it shows what the list shows), and the news state the list shows its banner for.
 */
public class StationsViewModel extends ViewModel {
    private final MutableLiveData<ArrayList<Station>> stations = new MutableLiveData<>();
    /**
     * Starts at true and nothing in this class changes it, so every observer receives true.
     */
    private final MutableLiveData<Boolean> newsState = new MutableLiveData<>(true);
    private final MutableLiveData<ArrayList<Station>> filteredStations = new MutableLiveData<>();
    /**
     * Plain fields, not LiveData: they survive with the ViewModel across configuration changes but
     * notify no one when they are set.
     */
    private boolean stationsLoaded;
    private boolean hasStations;

    public LiveData<ArrayList<Station>> getStations() {
        return stations;
    }

    public void setStations(ArrayList<Station> stations) {
        this.stations.setValue(stations);
    }

    public void setFilteredStations(ArrayList<Station> filteredStations) {
        this.filteredStations.setValue(filteredStations);
    }

    public LiveData<ArrayList<Station>> getFilteredStations() {
        return filteredStations;
    }

    public boolean areStationsLoaded() {
        return stationsLoaded;
    }

    public void setStationsLoaded(boolean stationsLoaded) {
        this.stationsLoaded = stationsLoaded;
    }

    public void setHasStations(boolean hasStations) {
        this.hasStations = hasStations;
    }

    /** Emits once to each new observer, so the list checks the news flag whenever its view is built. */
    public LiveData<Boolean> getNewsState() {
        return newsState;
    }
}
