/*
 * Two static view helpers: one hides the soft keyboard for an activity, the other switches a
 * container between visible and gone.
 */
package com.zenvoto.mobile_terminal.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view; with no focus or no input manager, nothing
        // happens.
        if (focused != null && manager != null)
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /** Shows or hides a container, such as the search box. */
    public static void setVisible(boolean visible, FrameLayout container) {
        // Unlike INVISIBLE, GONE also frees the container's space in the layout. A null container
        // is ignored.
        if (container != null)
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
