/*
 * Shows the vehicle products of a pump as tiles and forwards a tapped product to a
 * VehicleSelectionListener. The list is fixed at construction: the field is final, there is no
 * setter, and the adapter keeps the caller's list rather than a copy. Changes made to that list
 * appear only after the caller refreshes the adapter.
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

import app.model.response.VehicleProduct;

/**
 * The vehicle products of an LNG pump as a grid of tiles; a tap hands the product to the listener.
 */
public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.VehicleHolder> {

    public interface VehicleSelectionListener {
        void onVehicleSelected(VehicleProduct vehicleProduct);
    }

    private final VehicleSelectionListener listener;
    private final ArrayList<VehicleProduct> vehicles;

    public VehiclesAdapter(VehicleSelectionListener listener, ArrayList<VehicleProduct> vehicles) {
        this.listener = listener;
        // Must be non-null, since getItemCount reads its size without a check.
        this.vehicles = vehicles;
    }

    @NonNull
    @Override
    public VehicleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VehicleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VehicleHolder holder, int position) {
        VehicleProduct vehicle = vehicles.get(position);
        holder.name.setText(vehicle.getName());
        // The lambda captures the bound product, so a recycled tile reports the product of its
        // latest bind.
        holder.itemView.setOnClickListener(v -> listener.onVehicleSelected(vehicle));
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    static class VehicleHolder extends RecyclerView.ViewHolder {
        final TextView name;

        VehicleHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.vehicle_name_tv);
        }
    }
}
