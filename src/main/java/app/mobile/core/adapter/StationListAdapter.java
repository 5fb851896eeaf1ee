/*
 * Backs the station list of the map's bottom sheet. setStations rebuilds an owned copy and can
 * refresh the view, after which the two sizing queries let the caller choose the sheet's peek
 * height and whether to open it. A tap on a row reaches the Listener with the station bound to
 * that row.
 */
package app.mobile.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;

import java.util.ArrayList;

import app.model.response.Station;

/**
 * The stations of the map's bottom sheet (current-location entries are left out).
 */
public class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.ViewHolder> {

    /**
     * Implemented by the screen that owns the sheet; this adapter calls only onStationClick.
     */
    public interface Listener {
        void onSearchResult(boolean noResults, String query);

        void onStationClick(Station station);
    }

    private final Context context;
    private final Listener listener;
    /**
     * An owned copy: later changes to the caller's list do not reach the adapter until setStations
     * runs again.
     */
    private final ArrayList<Station> stations = new ArrayList<>();

    public StationListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Pass notify false to fill the list without a refresh, when the caller refreshes or attaches
     * the adapter itself.
     */
    public void setStations(ArrayList<Station> stations, boolean notify) {
        this.stations.clear();
        for (Station station : stations) {
            if (!station.isCurrentLocation()) {
                this.stations.add(station);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Several stations: the collapsed sheet shows more than one row. */
    public boolean needsLargerPeekHeight() {
        // Counts only the stations setStations kept, so a list of one station plus a
        // current-location entry returns false.
        return stations.size() > 1;
    }

    /** A single station is shown opened. */
    public boolean shouldExpand() {
        // With zero stations this and needsLargerPeekHeight both return false.
        return stations.size() == 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.station_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Station station = stations.get(position);
        holder.name.setText(station.getName());
        holder.address.setText(station.getAddress());
        holder.favorite.setVisibility(station.isFavorite() ? View.VISIBLE : View.GONE);
        // The lambda captures the bound station, so a recycled holder reports the station of its
        // latest bind.
        holder.itemView.setOnClickListener(v -> listener.onStationClick(station));
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final View favorite;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.sheet_station_name_tv);
            address = itemView.findViewById(R.id.sheet_station_address_tv);
            favorite = itemView.findViewById(R.id.sheet_station_favorite_iv);
        }
    }
}
