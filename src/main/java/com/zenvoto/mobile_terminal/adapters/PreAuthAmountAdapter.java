/*
 * Shows amounts in an ArrayAdapter-backed list. setItems stores the currency and replaces the
 * amounts, and getView appends the currency to the text that ArrayAdapter already put in each row.
 */
package com.zenvoto.mobile_terminal.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The pre-authorization amounts to choose from, each shown with the currency.
 */
public class PreAuthAmountAdapter extends ArrayAdapter<Integer> {

    private String currency;

    /** layoutRes is a TextView layout. */
    public PreAuthAmountAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public void setItems(ArrayList<Integer> amounts, String currency) {
        // Stored before the amounts are replaced, so rows redrawn after the change already show
        // the new currency.
        this.currency = currency;
        clear();
        addAll(amounts);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // An amount of 50 with currency EUR reads 50 EUR; with a null currency it reads just 50.
        view.setText(getItem(position) + (currency != null ? " " + currency : ""));
        return view;
    }
}
