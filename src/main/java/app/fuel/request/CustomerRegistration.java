package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.registration.RegistrationView;
import com.mtbwahr.mtbtankapp.R;

import h.a.a.a;
import h.a.a.m_2;
import h.a.a.o;
import h.a.a.t;
import h.a.a.v.n_2;
import app.fuel.core.util.ApiConfig;
import app.fuel.core.util.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class for registering user to API based system
* */
public class CustomerRegistration {

    private RegistrationView view;
    private Context context;

    public CustomerRegistration(RegistrationView view, Context context) {
        this.view = view;
        this.context = context;
    }

    //Register a customer to the System
    //Request for the API - RegisterCustomerWithPasswordByEmail
    //n_2.a().a() - 1x
    public void registerCustomer(final String email, final String firstName,
                                  final String lastName, final String password,
                                  final String confirmPassword) {
        // Results go to onRegistrationSuccess or onRegistrationError with the server's Message, or
        // with a local string when parsing or the request fails.
        if(view.isActive()) {
            final String url = ApiConfig.BASE_URL + "/api/controllers/user/RegisterCustomerWithPasswordByEmail";
            m_2<String> request = new h.a.a.v.m_2(1, url,
                new o.b<String>() {
                    @Override
                    public void a(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString also turns a JSON boolean into text, so both true and
                            // "true" count as success. Any other value is a failure.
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
                            // A missing Success or Message key also lands here and shows
                            // json_error_text.
                            e.printStackTrace();
                            if (view.isActive()) {
                                view.onRegistrationError(context.getResources().getString(R.string.json_error_text));
                            }
                        }
                    }
                }, new o.a() {
                    @Override
                    public void a(t error) {
                        // Authorization errors skip the isActive check and require the context to
                        // be a NavigationActivity, or the cast throws.
                        if (error instanceof a) {
                            ((NavigationActivity) context).onAuthorizationError();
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
                protected Map<String, String> m() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Email", email);
                    params.put("FirstName", firstName);
                    params.put("LastName", lastName);
                    params.put("Password", password);
                    params.put("ConfirmPassword", confirmPassword);


                    params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");

                    // IsPSP is sent only for OTHER_PAYMENT and omitted otherwise. Login, by
                    // contrast, always sends "true" or "false".
                    if(Prefs.getString(context, "payment_type_value")
                            .equals(ApiConfig.PaymentType.OTHER_PAYMENT.name())) {
                        params.put("IsPSP", String.valueOf(true));
                    }

                    return params;
                }
            };
            request.a(
                new h.a.a.e_2(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );
            // The request is added through n_2.a with the application context, not through
            // RequestManager.instance.enqueue.
            n_2.a(context.getApplicationContext()).a(request);
        }
    }
}
