/*
 * Gives repositories one entry point to the shared request queue and turns each Volley failure
 * into a short error code.
 */
package com.terminal.app.utils.network

import android.content.Context

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

import app.fuel.core.util.net.RequestManager

/**
 * Sends the repositories' requests through the shared queue and turns their failures into a message.
 */
class Network {
    companion object {
        fun addRequest(context: Context, request: Request<String>) {
            RequestManager.instance.enqueue(context, request)
        }

        /**
         * Checks run in order: timeouts, then missing connections, then any HTTP response, e.g.
         * status 404 gives "HTTP_404"; otherwise the error's message, or "UNKNOWN_ERROR" when it
         * has none.
         */
        fun getErrorMessage(error: VolleyError): String = when {
            error is TimeoutError -> "TIMEOUT"
            error is NoConnectionError -> "NO_CONNECTION"
            error.networkResponse != null -> "HTTP_" + error.networkResponse.statusCode
            else -> error.message ?: "UNKNOWN_ERROR"
        }
    }
}
