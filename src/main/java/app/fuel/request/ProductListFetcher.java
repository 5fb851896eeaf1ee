/*
 * Loads the fuel product list for stations with a GET to the station API. The raw reply text goes
 * to an iProductsCallback, which does its own parsing. The stored access token travels as a
 * cookie, and every failure is reported through failToGetProducts.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.fragments.select_station.iProductsCallback;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;

import java.util.HashMap;
import java.util.Map;

/*
* Network class making gas products requests
* */
public class ProductListFetcher {

    private Context context;
    private iProductsCallback view;

    public ProductListFetcher(iProductsCallback view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Called when headers are built, so the cookie carries the token stored at send time.
     */
    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - GetProductsForStations
    //RequestManager.instance.enqueue - 1x
    public void fetchProducts() {

        // A null view or an inactive one stops the request; the listeners check only isActive,
        // relying on this guard for non-null.
        if(view != null && view.isActive()) {

            String url = ApiConfig.BASE_URL + "/api/controllers/station/GetProductsForStations";
            StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (view.isActive()) {
                        // The body is passed unparsed, so an empty body reaches setProductsList as
                        // it is.
                        view.setProductsList(response);
                    }
                },
                error -> {
                    if (view.isActive()) {
                        // Only AuthFailureError yields "authorization_error". An empty message
                        // means any other failure.
                        String message = "";
                        if (error instanceof AuthFailureError) {
                            message = "authorization_error";
                        }
                        view.failToGetProducts(message);
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie",
                            "ASP_COOKIE=" + getAccessToken());
                    return headers;
                }

            };
            // One attempt with the default timeout; a timeout reaches the error listener and
            // yields an empty message.
            request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );



            // Queued through the shared RequestManager.
            RequestManager.instance.enqueue(context, request);
        }
    }
}
