/*
 * Backs the fuel type spinner. setItems copies the products into the adapter's own list and
 * redraws. getPosition finds a product by code so the caller can select it, and getView fills each
 * row with the description and a price text.
 */
package com.zenvoto.mobile_terminal.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.model.HFProduct;

import java.util.ArrayList;

/**
 * The fuel types of the filter screen's spinner: each row shows the product and, when known, its unit price.
 */
public class FuelTypeSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final int layout;
    /**
     * An owned copy, so later changes to the list passed to setItems do not reach the spinner.
     */
    private final ArrayList<HFProduct> items = new ArrayList<>();

    public FuelTypeSpinnerAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    public void setItems(ArrayList<HFProduct> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /** The position of the product with this code, or -1. */
    public int getPosition(String code) {
        for (int i = 0; i < items.size(); i++) {
            // When codes repeat, the first matching product wins.
            if (items.get(i).getCode().equals(code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HFProduct getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both texts are rewritten below, so nothing of its
        // previous product remains.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        // TextUtils.isEmpty covers both null and empty prices, which leave the price text blank. A
        // price of 1.89 with measure l shows as 1.89 / l.
        HFProduct product = items.get(position);
        ((TextView) view.findViewById(R.id.fuel_type_name_tv)).setText(product.getDescription());
        ((TextView) view.findViewById(R.id.fuel_type_price_tv)).setText(TextUtils.isEmpty(product.getUnitPrice())
                ? "" : product.getUnitPrice() + " / " + product.getUnitMeasure());
        return view;
    }
}
