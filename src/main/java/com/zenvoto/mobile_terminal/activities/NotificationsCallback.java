/*
 * Logs the server's answer to a push subscription change and, on success only, records the new
 * choice.
 */
package com.zenvoto.mobile_terminal.activities;

import android.content.Context;
import android.util.Log;

import com.zenvoto.mobile_terminal.utils.Prefs;

/**
 * Answer to a device subscribe (subscribe = true) or unsubscribe request for push notifications.
 */
public class NotificationsCallback {

    private final Context context;
    private final boolean subscribe;

    public NotificationsCallback(Context context, boolean subscribe) {
        // The application context is held, so a callback that arrives late does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        this.subscribe = subscribe;
    }

    /** The server took the request: the stored choice now matches the server's state. */
    public void onResponse(String response) {
        Log.i("NotificationsCallback", (subscribe ? "Subscribed: " : "Unsubscribed: ") + response);
        // Stored as the text "true" or "false"; onError leaves the stored value unchanged, so it
        // still shows the last confirmed state.
        Prefs.putString(context, "device_allow_notifications", String.valueOf(subscribe));
    }

    public void onError(String message) {
        Log.e("NotificationsCallback", "The device could not be " + (subscribe ? "subscribed: " : "unsubscribed: ") + message);
    }
}
