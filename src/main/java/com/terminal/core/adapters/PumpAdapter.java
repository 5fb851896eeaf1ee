/*
 * Shows a station's pumps as tiles and forwards a tapped pump to a PumpClickListener. The
 * constructor takes the first list without refreshing, while setPumps replaces the list and
 * refreshes. The adapter keeps the caller's list itself rather than a copy, so changes to that
 * list appear only after a refresh.
 */
package com.terminal.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;

import java.util.ArrayList;

import app.model.response.Pump;

/**
 * The station's pumps as a grid of tiles; a tap hands the pump to the listener.
 */
public class PumpAdapter extends RecyclerView.Adapter<PumpAdapter.PumpHolder> {

    public interface PumpClickListener {
        void showLngInstructions(Pump pump);
    }

    private final PumpClickListener listener;
    /**
     * May be null; getItemCount then reports no tiles.
     */
    private ArrayList<Pump> pumps;

    public PumpAdapter(PumpClickListener listener, ArrayList<Pump> pumps) {
        this.listener = listener;
        this.pumps = pumps;
    }

    /** A null list empties the grid. */
    public void setPumps(ArrayList<Pump> pumps) {
        this.pumps = pumps;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PumpHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PumpHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pump_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PumpHolder holder, int position) {
        Pump pump = pumps.get(position);
        // The label joins the pump_name string, a space and the pump number, e.g. number 3 gives
        // the resource text followed by " 3"; a pump sent without a number shows 0.
        holder.number.setText(holder.itemView.getResources().getString(R.string.pump_name) + " " + pump.getNumber());
        // Every tapped pump goes to showLngInstructions; this adapter does not check the pump's
        // type.
        holder.itemView.setOnClickListener(v -> listener.showLngInstructions(pump));
    }

    @Override
    public int getItemCount() {
        return pumps == null ? 0 : pumps.size();
    }

    static class PumpHolder extends RecyclerView.ViewHolder {
        final TextView number;

        PumpHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.pump_number_tv);
        }
    }
}
