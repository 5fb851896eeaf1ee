/*
 * Holds the process-wide Volley queue that the request classes here enqueue into, plus the
 * Basic-auth value built from client credentials. The queue is created on the first enqueue. It is
 * rebuilt, after the old one is stopped, whenever the caller's application context differs from
 * the one it was made with.
 */
package app.fuel.core.util.net;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;

/**
 * The one Volley queue the requests share, and the app's client credentials for the login requests.
 */
public class RequestManager {

    public static final RequestManager instance = new RequestManager();

    private RequestQueue requestQueue;
    private Context appContext;

    private RequestManager() {
    }

    /**
     * Synchronized so two threads cannot both build a queue, or replace it while the other adds to
     * it.
     */
    public synchronized void enqueue(Context context, Request<?> request) {
        // A new application (a new process, or a new test) gets a new queue.
        if (requestQueue == null || appContext != context.getApplicationContext()) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            appContext = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(appContext);
        }
        requestQueue.add(request);
    }

    /**
     * Base64 of "client id:client secret". The credentials are settings (system properties api.client.id and
     * api.client.secret) with development defaults.
     */
    public String basicAuth() {
        String credentials = System.getProperty("api.client.id", "mobile-app") + ":"
                + System.getProperty("api.client.secret", "dev-secret");
        // NO_WRAP keeps the value on one line so it fits in a header. Example: id a and secret b
        // encode "a:b" as YTpi.
        return Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
