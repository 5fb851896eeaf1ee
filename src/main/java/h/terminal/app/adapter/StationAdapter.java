/*
 * Backs a RecyclerView of stations with a search. allStations holds everything that was set,
 * filteredStations holds what is shown, and every count and bind reads only the filtered list.
 * filter rebuilds the shown list from the full one and tells the Listener whether anything
 * matched; clicks on real stations go to the same Listener.
 */
package h.terminal.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import app.model.response.Station;

/**
 * The stations list with its search: a query keeps the stations whose name or address contains it.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder> {

    public interface Listener {
        void onStationClick(Station station);

        /** noResults is true when the query left no station. */
        void onSearchResult(boolean noResults, String query);
    }

    private final Context context;
    private final Listener listener;
    private final ArrayList<Station> allStations = new ArrayList<>();
    /**
     * Returned live by getFilteredStations, so changes made through that reference alter the rows
     * without any notify.
     */
    private final ArrayList<Station> filteredStations = new ArrayList<>();

    public StationAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Replaces the stations (none for null) and drops the search; notify redraws the list at once. */
    public void setStations(ArrayList<Station> stations, boolean notify) {
        allStations.clear();
        filteredStations.clear();
        // Both lists are copies, so later changes to the caller's list do not reach the adapter.
        if (stations != null) {
            allStations.addAll(stations);
            filteredStations.addAll(stations);
        }
        if (notify) {
            // With notify false, the caller must redraw the list itself.
            notifyDataSetChanged();
        }
    }

    public List<Station> getFilteredStations() {
        return filteredStations;
    }

    public Collection<Station> getAllStations() {
        return allStations;
    }

    /** An empty query shows all stations; otherwise only real stations match. */
    public void filter(String query) {
        // Trimmed and lower-cased in the default locale, like the texts in contains, so " Main "
        // matches a station named Main Street.
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        filteredStations.clear();
        for (Station station : allStations) {
            if (normalizedQuery.isEmpty() || (!station.isPlaceholder() && !station.isCurrentLocation()
                    && (contains(station.getName(), normalizedQuery) || contains(station.getAddress(), normalizedQuery)))) {
                filteredStations.add(station);
            }
        }
        notifyDataSetChanged();
        // Without any station there is nothing to search, and nothing to report.
        if (!allStations.isEmpty()) {
            // The listener gets the query as typed, not the normalized one.
            listener.onSearchResult(filteredStations.isEmpty(), query);
        }
    }

    private static boolean contains(String text, String query) {
        // A null name or address never matches.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.station_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Station station = filteredStations.get(position);
        holder.name.setText(station.getName());
        holder.address.setText(station.getAddress());
        // Set both ways, since a recycled holder may still show the mark of its previous station.
        holder.preferred.setVisibility(station.isPreferred() ? View.VISIBLE : View.GONE);
        // Every row gets a click handler, null for entries that are not real stations, so a
        // recycled holder never keeps the previous station's click.
        holder.itemView.setOnClickListener(station.isPlaceholder() || station.isCurrentLocation()
                ? null : v -> listener.onStationClick(station));
    }

    @Override
    public int getItemCount() {
        return filteredStations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final View preferred;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.station_name_tv);
            address = itemView.findViewById(R.id.station_address_tv);
            preferred = itemView.findViewById(R.id.station_preferred_iv);
        }
    }
}
