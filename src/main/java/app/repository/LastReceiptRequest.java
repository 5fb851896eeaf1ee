/*
 * Volley string request for the newest receipt, which adds the session cookie to the headers. The
 * receipt holder and listener passed in are not kept, because results go only through the success
 * and error listeners given to StringRequest.
 */
package app.repository;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;

import app.model.response.Receipt;
import com.zenvoto.mobile_terminal.utils.Prefs;

import kotlin.jvm.internal.Ref;

import java.util.HashMap;
import java.util.Map;

public final class LastReceiptRequest extends StringRequest {
    final private Context context;

    LastReceiptRequest(Context context, String tag, Ref.ObjectRef<Receipt> receiptRef, final
    ReceiptSelectionListener mListener, int
                               method, String url, Response.Listener<String> mAccountDetailsSuccessListener,
                       Response.ErrorListener mAccountDetailsErrorListener) {
        super(method, url, mAccountDetailsSuccessListener, mAccountDetailsErrorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Reads the access token on every header build and sends it as the ASP_COOKIE cookie
        // value.
        headers.put("Cookie", "ASP_COOKIE=" + Prefs.getString(context, "access_token"));
        return headers;
    }
}
