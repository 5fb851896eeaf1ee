/*
 * Adds a fixed gap under every row of a vertical list, including the last row, and nothing above
 * or at the sides.
 */
package com.terminal.core.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;

/**
 * Puts R.dimen.spacing_in_pixels below each row of a one-column list.
 */
public class LinearSpacing extends RecyclerView.ItemDecoration {

    private final int spacing;

    public LinearSpacing(Context context) {
        // Read once when the decoration is made; getDimensionPixelSize rounds the dimension to
        // whole pixels for the device's density.
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, spacing);
    }
}
