/*
 * Reports whether the device has an active network, as seen by ConnectivityManager.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Also true while a connection is still being set up. A missing manager or network gives
        // false.
        return info != null && info.isConnectedOrConnecting();
    }
}
