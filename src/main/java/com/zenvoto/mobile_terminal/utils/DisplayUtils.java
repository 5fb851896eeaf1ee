/*
 * Pixel helpers for scaling a bitmap to a width and converting dp to pixels.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Sizes on the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The bitmap scaled to the given width in pixels, keeping its proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // The float cast avoids integer division. A 200x100 bitmap scaled to width 50 gets height
        // round(100 * 50 / 200) = 25, and the floor of 1 keeps a very flat bitmap from getting
        // height 0.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int dpToPx(Context context, int dp) {
        // At density 1.5, 10 dp becomes 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
