/*
 * createDialog attaches its text button listeners only once the dialog is showing.
 * buildImageChoiceDialog lays two image buttons side by side in a custom view. Neither dialog can
 * be cancelled, so the caller shows it and closes it from its own listeners.
 */
package com.zenvoto.mobile_terminal.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Builds the app's dialogs. They are returned unshown, and their buttons do not dismiss them: each listener decides.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    public static AlertDialog createDialog(Context context, String title, String message,
                                           String positiveText, View.OnClickListener positiveListener,
                                           String negativeText, View.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, null);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, null);

        AlertDialog dialog = builder.create();
        // getButton returns null until the dialog is shown, which is why the handlers are attached
        // here. Set directly on the button, they replace the builder's click handling, which would
        // otherwise dismiss the dialog.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positiveListener);
            // Mirrors the builder: with no negative text, there is no negative button to wire.
            if (negativeText != null)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        });
        return dialog;
    }

    /** A dialog whose two choices are pictures. */
    public static AlertDialog buildImageChoiceDialog(Context context, String title, String body,
                                                     int firstImage, View.OnClickListener firstListener,
                                                     int secondImage, View.OnClickListener secondListener) {
        LinearLayout choices = new LinearLayout(context);
        // Zero width with weight 1 on each button splits the row evenly, and LinearLayout's
        // default horizontal orientation puts the buttons side by side.
        choices.addView(imageChoice(context, firstImage, firstListener),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        choices.addView(imageChoice(context, secondImage, secondListener),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setView(choices)
                .create();
    }

    private static ImageButton imageChoice(Context context, int image, View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(image);
        button.setOnClickListener(listener);
        return button;
    }
}
