/*
 * Posts a customer sign-up form to the user registration endpoint and reports the outcome to a
 * RegistrationView. The form holds email, names, password, confirmation, an application id and
 * sometimes a payment flag. registerCustomer builds a Volley StringRequest whose body comes from
 * getParams, gives it a single-attempt retry policy and queues it. The response listener parses
 * the JSON reply into a success or error message, and the error listener maps network failures.
 * The view's isActive is checked before sending and again before each callback, because the reply
 * is delivered after the request completes.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.registration.RegistrationView;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class for registering user to API based system
* */
public class CustomerRegistration {

    /**
     * Receives the success and error messages; an authorization failure goes to the activity
     * instead.
     */
    private RegistrationView view;
    /**
     * Used for string and integer resources and for the queue. In the auth-failure branch it is
     * cast to NavigationActivity, so it must be one there or a ClassCastException is thrown.
     */
    private Context context;

    public CustomerRegistration(RegistrationView view, Context context) {
        this.view = view;
        this.context = context;
    }

    //Register a customer to the System
    //Request for the API - RegisterCustomerWithPasswordByEmail
    //Volley.newRequestQueue().add() - 1x
    public void registerCustomer(final String email, final String firstName,
                                  final String lastName, final String password,
                                  final String confirmPassword) {
        // Nothing is sent while the view is inactive, so no callback follows.
        if(view.isActive()) {
            final String url = ApiConfig.BASE_URL + "/api/controllers/user/RegisterCustomerWithPasswordByEmail";
            Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString coerces a JSON boolean, so both true and "true" pass the
                            // check below. A missing Success or Message key throws JSONException
                            // and lands in the catch, which shows the generic JSON error text.
                            String success = json.getString("Success");
                            if (success.equals("true")) {
                                if (view.isActive()) {
                                    view.onRegistrationSuccess(json.getString("Message"));
                                }
                            } else {
                                if (view.isActive()) {
                                    view.onRegistrationError(json.getString("Message"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (view.isActive()) {
                                view.onRegistrationError(context.getResources().getString(R.string.json_error_text));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley raises AuthFailureError for a 401 or 403 reply; that case skips
                        // the isActive check and asks the activity to show the session-expired
                        // screen.
                        if (error instanceof AuthFailureError) {
                            ((NavigationActivity) context).showSessionExpired();
                        } else {
                            if (view.isActive()) {
                                view.onRegistrationError(context.getResources()
                                    .getString(R.string.server_error_title));
                            }
                        }
                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Email", email);
                    params.put("FirstName", firstName);
                    params.put("LastName", lastName);
                    params.put("Password", password);
                    params.put("ConfirmPassword", confirmPassword);


                    params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");

                    // IsPSP is sent only when the stored payment type equals the OTHER_PAYMENT
                    // enum name; for any other value the key is absent rather than false.
                    if(Prefs.getString(context, "payment_type_value")
                            .equals(ApiConfig.PaymentType.OTHER_PAYMENT.name())) {
                        params.put("IsPSP", String.valueOf(true));
                    }

                    return params;
                }
            };
            // Timeout from resources, zero retries and zero backoff give one attempt, so a timeout
            // reaches the error listener and shows the server error text.
            request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );
            // The request is added through Volley.newRequestQueue with the application context, not through
            // RequestManager.instance.enqueue.
            Volley.newRequestQueue(context.getApplicationContext()).add(request);
        }
    }
}
