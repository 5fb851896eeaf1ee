/*
 * Collects the credentials, sends the login through LoginRequests and, once one of the
 * FlowCallback answers arrives, stores the session in Prefs and hands over to MainActivity or to
 * the screen StatusRouter picks for an open transaction. Both loginActive and
 * SessionState.sessionActive are set just before that hand-over. This screen is finished at that
 * point, so Back from the next screen does not return here. A failed answer only shows a dialog
 * and leaves the form as it was.
 */
package com.zenvoto.mobile_terminal.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.flow.routing.FlowCallback;
import com.zenvoto.mobile_terminal.activities.flow.routing.SessionState;
import com.zenvoto.mobile_terminal.activities.flow.routing.StatusRouter;
import com.zenvoto.mobile_terminal.activities.fragments.registration.RegistrationActivity;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.UUID;

import app.fuel.core.model.ApiException;
import app.fuel.core.model.ApiResult;
import app.fuel.core.model.LoginResponse;
import app.fuel.request.LoginRequests;

/**
 * Login screen: logs in with e-mail and password or as a guest, or opens the registration, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity implements FlowCallback {

    /** True once a user has logged in; MainActivity shows this screen while it is false. */
    public static boolean loginActive = false;

    private EditText email;
    private EditText password;
    private AlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every start, so MainActivity sees no login until openMain sets it again.
        loginActive = false;
        setContentView(R.layout.activity_login);

        // The login requests send this id as DeviceIMEI (and as the guest's user name).
        if (Prefs.getString(this, "device_id_key").isEmpty()) {
            // Kept once stored: the ANDROID_ID is read only on the first start, and a random UUID
            // is used when it is null or empty.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Prefs.putString(this, "device_id_key", TextUtils.isEmpty(deviceId) ? UUID.randomUUID().toString() : deviceId);
        }
        // Recomputed on every start: a 411 dp wide phone stores true, and an 800 dp tablet stores
        // false.
        Prefs.putBoolean(this, "is_mobile_device_key", getResources().getConfiguration().smallestScreenWidthDp < 600);

        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(v -> {
            // A whitespace-only e-mail counts as empty; the password is checked and sent
            // untrimmed.
            if (email.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty()) {
                showError(getString(R.string.login_empty_fields_message));
                return;
            }
            new LoginRequests(this, this).login(email.getText().toString().trim(), password.getText().toString(), false);
        });
        findViewById(R.id.guest_login_button).setOnClickListener(v -> new LoginRequests(this, this).loginAsGuest());
        findViewById(R.id.register_button).setOnClickListener(v ->
                startActivity(new Intent(this, RegistrationActivity.class)));
    }

    @Override
    public boolean isActive() {
        // Lets the answer handling skip a screen that is finishing or already destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onLoginResult(LoginResponse loginResponse, ApiResult result) {
        // A null response means the login failed; result then carries the reason.
        if (loginResponse == null) {
            showError(result);
            return;
        }
        Prefs.putBoolean(this, "guest_mode_active", false);
        // Both values are read from the e-mail field as it is when the answer arrives, not when
        // the login was sent.
        Prefs.putString(this, "username_current_user", email.getText().toString().trim());
        Prefs.putString(this, "user_email", email.getText().toString().trim());
        Prefs.putString(this, "user_first_name", loginResponse.getFirstName());
        Prefs.putString(this, "user_last_name", loginResponse.getLastName());
        Prefs.putString(this, "payment_type_value", loginResponse.getPaymentType());
        openMain(loginResponse);
    }

    @Override
    public void onGuestLoginResult(LoginResponse loginResponse, ApiResult result) {
        if (loginResponse == null) {
            showError(result);
            return;
        }
        // A guest pays through the payment provider (the guest login always sends IsPSP=true).
        Prefs.putBoolean(this, "guest_mode_active", true);
        // The guest branch leaves the stored names and e-mail as they were.
        Prefs.putString(this, "payment_type_value", ApiConfig.PaymentType.OTHER_PAYMENT.name());
        openMain(loginResponse);
    }

    /** Stores the session and opens MainActivity, on the transaction's screen when one is in flow. */
    private void openMain(LoginResponse loginResponse) {
        // Everything the next screens read from Prefs is stored before the next activity is
        // started.
        Prefs.putString(this, "access_token", loginResponse.getAccessToken());
        Prefs.putString(this, "user_guid_key", loginResponse.getUserGuid());
        Prefs.putString(this, "mandator_guid_key", loginResponse.getMandatorGuid());
        Prefs.putBoolean(this, "user_is_logged_in", true);
        Prefs.putBoolean(this, "has_news_flag", loginResponse.hasNews());
        Prefs.putBoolean(this, "charging_stations_available", loginResponse.isChargingStationsAvailable());
        Prefs.putBoolean(this, "is_car_e_wallet_user", loginResponse.isCarEWalletUser());
        loginActive = true;
        SessionState.sessionActive = true;

        // An empty or null transaction status opens the plain MainActivity; any other status lets
        // StatusRouter build the intent from the transaction and station data.
        Intent intent = TextUtils.isEmpty(loginResponse.getTransactionStatus())
                ? new Intent(this, MainActivity.class)
                : StatusRouter.buildStatusIntent(this, loginResponse.getTransactionStatus(),
                loginResponse.getTransactionGuid(), loginResponse.getTransactionMatchCode(),
                loginResponse.getStation(), loginResponse.getPump());
        startActivity(intent);
        finish();
    }

    /** The server's message (a wrong password), or the local one when there is none. */
    private void showError(ApiResult result) {
        // Only an ApiException's message is shown; a null result or any other exception falls back
        // to the local message.
        Exception error = result != null ? result.getException() : null;
        showError(error instanceof ApiException ? error.getMessage() : getString(R.string.login_failed_message));
    }

    private void showError(String message) {
        // The dialog is kept in a field so the button's lambda can dismiss it; each error replaces
        // the previous reference.
        errorDialog = DialogHelper.createDialog(this, getString(R.string.login_failed_title), message,
                getString(R.string.ok_text), v -> errorDialog.dismiss(), null, null);
        errorDialog.show();
    }
}
