/*
 * Gives every tile the same inset on all four sides, so the insets of two neighbouring tiles add
 * up to the full gap, and the grid's outer edges get half of it.
 */
package com.terminal.core.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same gap, in pixels, between the tiles of a grid.
 */
public class GridSpacing extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacing(int spacingPx) {
        // Integer division: 16 px gives 8 per side, a 16 px gap; an odd 5 px gives 2 per side, a 4
        // px gap.
        this.halfSpacing = spacingPx / 2;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
