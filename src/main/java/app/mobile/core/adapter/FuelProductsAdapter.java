/*
 * Shows a station's fuel products in a list that switches between one summary row and every
 * product. setNozzles only stores the products and does not notify, so collapse or expand must
 * follow to rebuild the shown rows and refresh the view. Both modes remember the selected fuel
 * type so that onBindViewHolder can bold the rows whose type matches it.
 */
package app.mobile.core.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;

import java.util.ArrayList;
import java.util.Set;

import app.model.response.PumpNozzle;

/**
 * The fuel prices of the selected station: collapsed, one row (the selected fuel, else diesel, else the first);
 * expanded, every product with the selected fuel in bold.
 */
public class FuelProductsAdapter extends RecyclerView.Adapter<FuelProductsAdapter.ViewHolder> {
    /**
     * All products, in the iteration order of the set given to setNozzles; that order decides
     * which product counts as first.
     */
    private final ArrayList<PumpNozzle> nozzles = new ArrayList<>();
    /**
     * The rows currently bound; getItemCount and onBindViewHolder read only this list.
     */
    private final ArrayList<PumpNozzle> shown = new ArrayList<>();
    private String selectedFuelType;

    public void setNozzles(Set<PumpNozzle> nozzles) {
        this.nozzles.clear();
        this.nozzles.addAll(nozzles);
    }

    public void collapse(String selectedFuelType) {
        this.selectedFuelType = selectedFuelType;
        shown.clear();
        PumpNozzle main = null;
        // Example with no selection and nozzles Super, Diesel, AdBlue: Super is taken as first,
        // Diesel replaces it because its name is diesel, AdBlue is ignored, so the single row is
        // Diesel. A type match breaks the loop at once and wins over any diesel found before it.
        for (PumpNozzle nozzle : nozzles) {
            if (selectedFuelType != null && selectedFuelType.equals(nozzle.getType())) {
                main = nozzle;
                break;
            }
            if (main == null || "diesel".equalsIgnoreCase(nozzle.getName()) && !"diesel".equalsIgnoreCase(main.getName())) {
                main = nozzle;
            }
        }
        // With no nozzles the list stays empty and the adapter shows no row.
        if (main != null) {
            shown.add(main);
        }
        notifyDataSetChanged();
    }

    public void expand(String selectedFuelType) {
        this.selectedFuelType = selectedFuelType;
        shown.clear();
        shown.addAll(nozzles);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fuel_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PumpNozzle nozzle = shown.get(position);
        holder.name.setText(nozzle.getName());
        holder.price.setText(nozzle.getPriceText());
        // Matching is by type, not name, so in the expanded list every nozzle of the selected type
        // is bold, and a null selection bolds nothing. Both branches set a typeface because a
        // recycled holder would otherwise keep the style of an earlier row.
        boolean selected = selectedFuelType != null && selectedFuelType.equals(nozzle.getType());
        holder.name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.price.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.fuel_product_name_tv);
            price = itemView.findViewById(R.id.fuel_product_price_tv);
        }
    }
}
