package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.fragments.stations.ProductsView;
import com.mtbwahr.mtbtankapp.R;

import h.a.a.a;
import h.a.a.v.m_2;
import app.fuel.core.util.ApiConfig;
import app.fuel.core.util.Prefs;
import app.fuel.core.util.net.RequestManager;

import java.util.HashMap;
import java.util.Map;

/*
* Network class making gas products requests
* */
public class ProductListFetcher {

    private Context context;
    private ProductsView view;

    public ProductListFetcher(ProductsView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - GetProductsForStations
    //RequestManager.instance.enqueue - 1x
    public void fetchProducts() {

        // Nothing is sent when the view is null or inactive. The handlers check isActive again,
        // because the view can go inactive while the request is pending.
        if(view != null && view.isActive()) {

            String url = ApiConfig.BASE_URL + "/api/controllers/station/GetProductsForStations";
            m_2 request = new m_2(0, url,
                response -> {
                    if (view.isActive()) {
                        // The response string is handed to the view unparsed.
                        view.onProductsLoaded(response);
                    }
                },
                error -> {
                    if (view.isActive()) {
                        // Only errors of type a yield "authorization_error". An empty message
                        // means any other failure.
                        String message = "";
                        if (error instanceof a) {
                            message = "authorization_error";
                        }
                        view.onProductsError(message);
                    }
                }) {
                @Override
                public Map<String, String> j() {
                    // Only a cookie map is supplied; this request builds no parameter map.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie",
                            "ASP_COOKIE=" + getAccessToken());
                    return headers;
                }

            };
            request.a(
                new h.a.a.e_2(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );



            RequestManager.instance.enqueue(context, request);
        }
    }
}
