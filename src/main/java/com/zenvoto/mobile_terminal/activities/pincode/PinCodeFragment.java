/*
 * Takes a four-digit PIN for a refuelling transaction, sends it through FillingAuthorizer, and
 * then routes the user based on whether the arguments mark the session as "indoor". After a
 * successful authorization, outdoor sessions open RefuellingFragment. Indoor sessions start a
 * Timer that checks connectivity and asks IndoorStatusRequests for the transaction status until a
 * receipt is reported, then fetch the last receipt and open its details. The static flags
 * inBackground and receiptPending let lifecycle callbacks hold navigation back while the screen is
 * paused and replay it in onResume. A PIN can be stored in preferences and replayed after a
 * successful biometric prompt, and the user is asked once, after the first successful
 * authorization, whether to enable that.
 */
package com.zenvoto.mobile_terminal.activities.pincode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.PaymentStatusListener;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptDetailsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptHistoryFragment2;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;

import com.mtbwahr.mtbtankapp.R;

import com.zenvoto.mobile_terminal.utils.BiometricsChecker;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.ErrorMessages;
import com.zenvoto.mobile_terminal.utils.KeyboardUtils;
import com.zenvoto.mobile_terminal.utils.NetworkUtils;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.model.response.Pump;
import app.model.response.Station;
import app.model.response.VehicleProduct;
import app.model.response.Receipt;
import app.repository.ReceiptsRepositoryImpl;
import app.fuel.request.FillingAuthorizer;
import app.fuel.request.FillingStatusRequests;
import app.fuel.request.IndoorStatusRequests;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for authorization, indoor status and receipt callbacks, so all of those
 * results act on the fields of this one instance.
 */
public class PinCodeFragment extends Fragment implements PinCodeListener, PaymentStatusListener,
        ReceiptSelectionListener {
    /**
     * Static, so every instance of this fragment shares it. onPause and onStop set it and onStart
     * and onResume clear it. While it is true, status and success handling only record
     * receiptPending and do not navigate.
     */
    private static boolean inBackground;
    /**
     * Static and loaded from a resource only in indoor mode, then used as the Timer period in
     * startPolling. It must be positive, because Timer rejects a non-positive period.
     */
    private static int pollingTime;
    /**
     * Static flag meaning a receipt fetch or the refuelling screen is due. onResume replays it
     * after a 500 ms delay, and onCreateView and onTransactionError reset it.
     */
    private static boolean receiptPending;
    private EditText pinEditText = null;
    /**
     * Captured in onCreateView and read later by submitPin, openRefuelFragment and hasMileage. It
     * stays null until the view is created, so hasMileage returns false before then.
     */
    public Bundle arguments = null;
    private IndoorStatusRequests statusPoller;
    private FillingAuthorizer pinSubmitter;
    private FillingStatusRequests cancelRequest;
    private BiometricPrompt biometricPrompt;
    private boolean indoorEnvironment;
    /**
     * Decides whether dismissing the transaction-error dialog opens the stations tab.
     * onTransactionError clears it only for its two special error codes.
     */
    private boolean returnToStations = false;
    private FragmentActivity activity;
    private AlertDialog biometricsDialog;
    private AlertDialog guidanceDialog;
    private AlertDialog cancelDialog;
    private AlertDialog receiptDialog;
    private AlertDialog receiptFailDialog;
    private AlertDialog noInternetDialog;
    private AlertDialog errorDialog;
    private Timer pollTimer;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * elapsedRealtime of the last accepted tap on the enter button, used to drop rapid repeat
     * taps.
     */
    private long lastClickTime = 0;
    /**
     * Sent with every indoor status request to identify the transaction being polled.
     */
    private String transactionMatchCode;
    /**
     * Stays empty unless the arguments carry a vehicle product, and is passed unchanged to
     * authorize.
     */
    private String vehicleProduct = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_code, container, false);
        // activity is assigned in onCreate, which runs before onCreateView, so the drawer controls
        // are normally reachable here.
        if (activity != null) ((DrawerLocker) activity).setMenuButtonState(false, false);
        pinEditText = view.findViewById(R.id.enterPinCodeEditText);
        if (pinEditText != null) {
            // Shows a numeric keypad and masks the typed digits.
            pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Defaults to false when there are no arguments, so the screen then starts in plain
        // PIN-entry mode.
        boolean waitingForReceipt = false;
        // Reset because the static value may still be set from an earlier instance of this
        // fragment.
        receiptPending = false;
        Button enterButton = view.findViewById(R.id.pin_code_enter_button);
        if (enterButton != null) {
            enterButton.setOnClickListener(v -> {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                // The time is recorded before submitting, so any tap less than 1000 ms after this
                // one is dropped. For example, taps at 5000 and 5600 ms give a difference of 600,
                // and the second tap returns early.
                lastClickTime = SystemClock.elapsedRealtime();
                submitPin();
            });
        }
        arguments = getArguments();
        if (arguments != null) {
            String environment = arguments.getString("environment_in_use");
            transactionMatchCode = arguments.getString("transaction_match_code");
            // Indoor mode is chosen only by the exact value "indoor". A missing or different value
            // means outdoor.
            indoorEnvironment = environment != null && environment.equals("indoor");
            // getBoolean returns false when the key is absent.
            waitingForReceipt = arguments.getBoolean("waiting_for_receipt");
            if (arguments.containsKey("vehicle_product")) {
                VehicleProduct vehicleProductObject = (VehicleProduct) arguments.getSerializable("vehicle_product");
                if (vehicleProductObject != null) {
                    vehicleProduct = vehicleProductObject.getProductId();
                }
            }
        }
        // The status poller and the polling interval are only needed indoors, because only
        // finishPinEntry's indoor branch and the receipt-waiting branch below start polling.
        if (indoorEnvironment) {
            statusPoller = new IndoorStatusRequests(this, getContext());
            pollingTime = getResources().getInteger(R.integer.polling_time);
        }
        // Re-entering while a receipt is awaited skips PIN entry. It shows loading and polls at
        // once, with the first tick at zero delay.
        if (indoorEnvironment && waitingForReceipt) {
            if (activity != null) {
                ((ActivityNavigator) activity).showLoading();
                KeyboardUtils.hideKeyboard(activity);
            }
            startPolling();
        }
        ImageView pinCodeGuidance = view.findViewById(R.id.help_pin_code);
        if (pinCodeGuidance != null) {
            String infoType = getString(R.string.pin_code_info_type);
            // The string resource picks the guidance mode. "none" hides the icon and "dialog"
            // shows a dialog on tap. Any other value keeps the icon visible, but tapping it does
            // nothing.
            if (infoType.equals("none")) {
                pinCodeGuidance.setVisibility(View.GONE);
            } else {
                pinCodeGuidance.setOnClickListener(view1 -> {
                    if (activity != null && getString(R.string.pin_code_info_type).equals("dialog")) {
                        // Kept in a field so the OK handler's lambda can dismiss the same dialog.
                        guidanceDialog = DialogHelper.createDialog(activity,
                                getResources().getString(R.string.pin_user_guidance_title),
                                getResources().getString(R.string.pin_user_guidance_body),
                                getResources().getString(R.string.ok_text),
                                v -> guidanceDialog.dismiss(), null, null);
                        guidanceDialog.show();
                    }
                });
            }
        }
        // Built here so that showCancelDialog, which other code can call, has a dialog ready once
        // the view exists.
        setupCancelDialog();
        // The prompt opens by itself only when biometrics were enabled and confirmed and a PIN is
        // stored. Success then fills in that PIN and submits it.
        if (isBiometricsEnabled(getContext())) {
            setupBiometrics();
            biometricPrompt.authenticate(promptInfo);
        }
        return view;
    }

    @Override
    public void onReceiptSelected(Receipt receipt) {
        Bundle arguments = new Bundle();
        arguments.putString("transactionGuid", receipt.getTransactionGuid());
        arguments.putString("transactionFlag", receipt.getTransactionFlag());
        arguments.putString("receiptStartDate", receipt.getReceiptStartDate());
        arguments.putString("receiptEndDate", receipt.getReceiptEndDate());
        arguments.putString("receipt", receipt.getReceipt());
        arguments.putBoolean("comesFromRefuel", true);
        Fragment receiptDetailsFragment = new ReceiptDetailsFragment();
        receiptDetailsFragment.setArguments(arguments);
        ((ActivityNavigator) activity).hideLoading();
        if (activity != null) {
            ((NavigationActivity) activity).showFragment(
                    receiptDetailsFragment, "RECEIPT_FRAGMENT");
        }
    }

    @Override
    public void onStatusReceived(String s) {
        try {
            JSONObject statusObject = new JSONObject(s);
            String status = statusObject.get("Status").toString();
            int statusCode = statusObject.getInt("Code");
            if (statusCode == 0) {
                if ("RECEIPT_RECEIVED".equals(status)) {
                    stopPolling();
                    dismissNoInternetDialog();
                    // Set before the receipt request so that, if the screen is paused, onResume
                    // fetches the receipt instead.
                    receiptPending = true;
                    if (!inBackground) {
                        requestReceipt();
                    }
                }
            } else {
                stopPolling();
                showServerError(statusCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            stopPolling();
            showServerError(-999);
        }
    }

    @Override
    public void onTransactionError(String error, Boolean readable) {
        String title;
        if (activity != null && isAdded()) {
            receiptPending = false;
            title = getResources().getString(R.string.transaction_aborted_title);
            // The default for every error is to go back to the stations tab after the dialog.
            returnToStations = true;
            if (!readable) {
                int errorCode;
                try {
                    JSONObject errorObject = new JSONObject(error);
                    errorCode = errorObject.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures fall through to the generic title and ErrorMessages lookup
                    // with -999.
                    errorCode = -999;
                }
                if (errorCode == 1017 || errorCode == 117) {
                    title = getResources().getString(R.string.message_title_fail_authorize_card);
                    returnToStations = false;
                }
                error = ErrorMessages.getMessage(errorCode, getContext());
            }
            if (activity != null) {
                receiptDialog = DialogHelper.createDialog(activity, title, error,
                        activity.getResources().getString(R.string.ok_text),
                        v -> {
                            receiptDialog.dismiss();
                            if (returnToStations) openStationsTab();
                            // Restores the default after each dismissal.
                            returnToStations = true;
                        }, null, null);
                receiptDialog.show();
            }
        }
        // Loading is hidden even when the fragment is detached and no dialog could be shown.
        if (activity != null) ((ActivityNavigator) activity).hideLoading();
    }

    @Override
    public void onTransactionSuccess(String guid, boolean saveGuid) {
        if (saveGuid) {
            Prefs.putString(getContext(), "m_transaction_guid", guid);
        }
        checkBiometricsPrompt(guid);
    }

    @Override
    public boolean isScreenActive() {
        return isAdded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPolling();
        pinSubmitter = null;
        statusPoller = null;
        cancelRequest = null;
        biometricPrompt = null;
        promptInfo = null;
    }

    @Override
    public void stopPolling() {
        if (pollTimer != null) pollTimer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        pinSubmitter = new FillingAuthorizer(this, getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets onStatusReceived and finishPinEntry defer navigation until the screen returns.
        inBackground = true;
        KeyboardUtils.hideKeyboard(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        // The delayed action checks isAdded, because the fragment may have left in the 500 ms
        // since resuming. Indoor sessions fetch the receipt, and outdoor sessions replay the
        // success path with the saved guid.
        if (receiptPending) {
            String guid = Prefs.getString(getContext(), "m_transaction_guid");
            new Handler().postDelayed(() -> {
                if (!isAdded()) return;
                if (indoorEnvironment) {
                    requestReceipt();
                } else {
                    onTransactionSuccess(guid, false);
                }
            }, 500);
        } else {
            // Otherwise the PIN field gets focus and the keyboard after a 100 ms delay, giving the
            // view time to attach first.
            pinEditText.postDelayed(() -> {
                pinEditText.requestFocus();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onStart() {
        // Sets the toolbar title. Pump and station come from the arguments first and fall back to
        // JSON saved in preferences.
        super.onStart();
        inBackground = false;
        if (activity != null) {
            ((DrawerLocker) activity).setBackButtonVisibility(View.VISIBLE);
            Bundle arguments = getArguments();
            String environment = "";
            Pump selectedPump = null;
            Station selectedStation = null;
            if (arguments != null) {
                selectedPump = (Pump) arguments.getSerializable("selected_pump");
                environment = arguments.getString("environment_in_use");
                selectedStation = (Station) arguments.getSerializable("selected_station");
            }
            if (selectedPump == null) selectedPump = new Gson()
                    .fromJson(Prefs.getString(getContext(), "selected_pump"), Pump.class);
            if (selectedStation == null) selectedStation = new Gson()
                    .fromJson(Prefs.getString(getContext(), "selected_station"), Station.class);
            String title = "";
            // With no environment argument, the title is the pump label plus its number, for
            // example pump 3 gives the label followed by " 3". Otherwise the station name is used,
            // and if neither is available the title stays empty.
            if (TextUtils.isEmpty(environment) && selectedPump != null) {
                title = getResources().getString(R.string.pump_name) + " " + selectedPump.getNumber();
            } else if (selectedStation != null) {
                title = selectedStation.getName();
            }
            ((DrawerLocker) activity).setToolbarTitle(title);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
    }

    private void dismissNoInternetDialog() {
        // Returns early when there is no live activity, and dismisses only a dialog that is
        // showing.
        if (activity == null || activity.isDestroyed()) return;
        if (noInternetDialog != null) {
            if (noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
            }
        }
    }

    private void hideNoInternetDialog() {
        // Same guards as dismissNoInternetDialog. It is called from the polling task on each
        // connected tick.
        if (activity == null || activity.isDestroyed()) return;
        if (noInternetDialog != null) {
            if (noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
            }
        }
    }

    @Override
    public void onReceiptNotReceived(String reason) {
        if (activity != null) ((ActivityNavigator) activity).hideLoading();
        receiptFailDialog = DialogHelper.createDialog(activity,
                getResources().getString(R.string.receipt_not_received_title),
                getResources().getString(R.string.receipt_not_received_message),
                getResources().getString(R.string.stations_header),
                v -> { receiptFailDialog.dismiss(); ((NavigationActivity) activity)
                        .showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT"); },
                getResources().getString(R.string.share_receipts_subject),
                v -> { receiptFailDialog.dismiss(); ((NavigationActivity) activity)
                        .showFragment(new ReceiptHistoryFragment2(), "RECEIPT_HISTORY_FRAGMENT"); });
        receiptFailDialog.show();
    }

    private void startPolling() {
        // Each call builds a new no-internet dialog. The timer task runs first at once and then
        // every pollingTime ms. When connected, it hides that dialog and requests the status. When
        // offline, it shows the dialog instead.
        if (activity == null) return;
        final Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);

        noInternetDialog = DialogHelper.createDialog(activity,
                getResources().getString(R.string.no_internet_connection_title),
                getResources().getString(R.string.no_internet_connection_alert_message),
                activity.getResources().getString(R.string.settings_text), v -> {
                    noInternetDialog.dismiss();
                    // The settings button opens the system settings screen through the intent
                    // prepared above.
                    activity.startActivity(settingIntent);
                },
                getResources().getString(R.string.cancel_text),
                v -> noInternetDialog.dismiss());
        TimerTask networkCheckerTimerTask;
        networkCheckerTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    if (NetworkUtils.isConnected(activity)) {
                        hideNoInternetDialog();
                        // Recreated here because onDestroyView may have cleared the poller.
                        if (statusPoller == null)
                            statusPoller = new IndoorStatusRequests(PinCodeFragment.this, getContext());
                        statusPoller.getIndoorStatus(transactionMatchCode);
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        };

        // Cancels any earlier timer, so two timers never poll the same transaction at once.
        stopPolling();
        pollTimer = new Timer();
        pollTimer.schedule(networkCheckerTimerTask, 0, pollingTime);
    }

    public void showCancelDialog() {
        // Relies on setupCancelDialog having run in onCreateView.
        cancelDialog.show();
    }

    private void openRefuelFragment(String refuellingGuid) {
        // Takes station and pump from this.arguments and falls back to preferences. It then
        // replaces the content container with RefuellingFragment and adds the step to the back
        // stack, so going back returns here.
        dismissNoInternetDialog();
        Pump refuelingPump = null;
        Station selectedStation = null;
        Bundle bundle = this.arguments;
        if (bundle != null) {
            selectedStation = (Station) bundle.getSerializable("selected_station");
            refuelingPump = (Pump) bundle.getSerializable("selected_pump");
        }
        if (selectedStation == null) selectedStation = new Gson()
                .fromJson(Prefs.getString(getContext(), "selected_station"), Station.class);
        if (refuelingPump == null) refuelingPump = new Gson()
                .fromJson(Prefs.getString(getContext(), "selected_pump"), Pump.class);
        if (activity != null) ((ActivityNavigator) activity).hideLoading();
        Bundle arguments = new Bundle();
        arguments.putSerializable("selected_station", selectedStation);
        arguments.putSerializable("selected_pump", refuelingPump);
        arguments.putString("transactionGuid", refuellingGuid);
        Fragment refuellingFragment = new RefuellingFragment();
        refuellingFragment.setArguments(arguments);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
        transaction.replace(R.id.content, refuellingFragment, "REFUELLING_FRAGMENT");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void requestReceipt() {
        // Passes this fragment as the target for the receipt result.
        new ReceiptsRepositoryImpl().getLastReceipt(activity, this);
    }

    private void openStationsTab() {
        if (activity == null) return;
        ((NavigationActivity) activity).showFragment(
                new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void fillPinFromBiometrics() {
        // Submits the PIN that was stored when biometrics were enabled, just as if it had been
        // typed.
        String pinVal = Prefs.getString(getContext(), "biometrics_pin_val_key");
        pinEditText.setText(pinVal);
        submitPin();
    }

    private void setupBiometrics() {
        // Callbacks run on the main thread, so they can show toasts and change the PIN field.
        Executor executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(PinCodeFragment.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getContext(),
                        getString(R.string.authentication_failed_message), Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getContext(),
                        errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getContext(),
                        getString(R.string.authentication_succeeded_message),
                        Toast.LENGTH_LONG).show();
                fillPinFromBiometrics();
            }
        });

        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(getString(R.string.biometrics_auth_title));
        builder.setSubtitle(getString(R.string.biometrics_auth_subtitle));
        // No extra confirmation step is asked for, and the device credential is allowed as an
        // alternative to biometrics.
        builder.setConfirmationRequired(false);
        builder.setDeviceCredentialAllowed(true);
        promptInfo = builder.build();
    }

    private void submitPin() {
        // Only input of exactly four characters is submitted, and any other length is silently
        // ignored. Mileage is -1 when no argument supplies it.
        KeyboardUtils.hideKeyboard(activity);
        if (pinEditText != null) {
            String pin = pinEditText.getText().toString();
            int mileage = -1;
            Bundle bundle = this.arguments;
            if (bundle != null) {
                mileage = bundle.getInt("mileage_number", -1);
            }
            if (pin.length() == 4) {
                if (activity != null) {
                    ((ActivityNavigator) activity).showLoading();
                }
                // Recreated if onDestroyView cleared it, for example when a biometric replay comes
                // after the view was rebuilt.
                if (pinSubmitter == null) {
                    pinSubmitter = new FillingAuthorizer(this, getContext());
                }
                pinSubmitter.authorize(pin, mileage, indoorEnvironment, vehicleProduct);
            }
        }
    }

    private void setupCancelDialog() {
        // Yes aborts the transaction through a FillingStatusRequests with no listener. It stops
        // indoor polling so no status arrives afterwards, then opens stations. No only closes the
        // dialog.
        cancelDialog = DialogHelper.createDialog(activity,
                getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message),
                getResources().getString(R.string.yes_text),
                v -> {
                    cancelDialog.dismiss();
                    if (cancelRequest == null)
                        cancelRequest = new FillingStatusRequests(null, getContext());
                    cancelRequest.abortTransaction();
                    if (indoorEnvironment) stopPolling();
                    openStationsTab();
                }, getResources().getString(R.string.no_text), v -> cancelDialog.dismiss());
    }

    private void showServerError(int errorCode) {
        if (activity == null || !isAdded()) return;
        String title = getResources().getString(R.string.transaction_aborted_title);
        // The code is appended in brackets, so code 5 gives the server error title followed by
        // "[5]". OK leads back to stations.
        String message = getResources().getString(R.string.server_error_title) + "[" + errorCode + "]";
        if (activity != null) {
            errorDialog = DialogHelper.createDialog(activity, title, message,
                    activity.getResources().getString(R.string.ok_text), v -> {
                        errorDialog.dismiss();
                        ((NavigationActivity) activity).showFragment(new StationsTabsFragment(),
                                "STATIONS_VIEW_TABS_FRAGMENT");
                    }, null, null);
            errorDialog.show();
        }
    }

    private void showNoInternetDialog() {
        if (activity != null) {
            // Posted to the UI thread because the polling Timer thread calls this. A dialog that
            // is already showing is left alone, so repeated offline ticks do not stack.
            activity.runOnUiThread(() -> {
                if (noInternetDialog != null) {
                    if (!noInternetDialog.isShowing()) {
                        noInternetDialog.show();
                    }
                }
            });
        }
    }

    private void finishPinEntry(String guid) {
        // Indoor sessions start polling for the receipt. Outdoor sessions mark the refuel as
        // pending and open it now, unless the screen is in the background, in which case onResume
        // opens it.
        if (indoorEnvironment) {
            startPolling();
        } else {
            receiptPending = true;
            if (!inBackground) openRefuelFragment(guid);
        }
        // Cleared last, because the biometrics yes handler reads the typed PIN before calling
        // this.
        pinEditText.setText("");
    }

    private boolean isBiometricsEnabled(Context context) {
        // Biometric login needs all three: enabled, already asked, and a non-empty stored PIN.
        boolean biometricsChecked = Prefs.getBoolean(context, "pin_biometrics_auth_checked");
        boolean biometricsEnabled = Prefs.getBoolean(context, "pin_biometrics_auth_enabled");
        String cachedBiometricsPin = Prefs.getString(getContext(), "biometrics_pin_val_key");
        boolean isPinBlank = TextUtils.isEmpty(cachedBiometricsPin);
        return biometricsEnabled && biometricsChecked && !isPinBlank;
    }

    private void checkBiometricsPrompt(String guid) {
        // The first time the device has biometrics and the user has not been asked, it asks. Yes
        // stores the typed PIN and enables biometric login, and No disables it. Both answers mark
        // the question as asked, so it never appears again.
        if (BiometricsChecker.hasBiometrics(activity) &&
                !Prefs.getBoolean(getContext(), "pin_biometrics_auth_checked")) {
            biometricsDialog = DialogHelper.createDialog(activity,
                    getResources().getString(R.string.ask_pin_biometrics_auth_title),
                    getResources().getString(R.string.ask_pin_biometrics_auth_message),
                    getResources().getString(R.string.yes_text), v -> {
                        biometricsDialog.dismiss();
                        Prefs.putString(getContext(), "biometrics_pin_val_key",
                                pinEditText.getText().toString());
                        Prefs.putBoolean(getContext(), "pin_biometrics_auth_enabled", true);
                        Prefs.putBoolean(getContext(), "pin_biometrics_auth_checked", true);
                        finishPinEntry(guid);
                    }, getResources().getString(R.string.no_text), v -> {
                        biometricsDialog.dismiss();
                        finishPinEntry(guid);
                        Prefs.putBoolean(getContext(), "pin_biometrics_auth_enabled", false);
                        Prefs.putBoolean(getContext(), "pin_biometrics_auth_checked", true);
                    });
            biometricsDialog.show();
        } else {
            // If biometric login is already on and the typed PIN differs from the stored one, it
            // replaces the stored PIN and confirms with a toast.
            if (BiometricsChecker.hasBiometrics(activity) &&
                    Prefs.getBoolean(getContext(), "pin_biometrics_auth_enabled")) {
                if (!Prefs.getString(getContext(), "biometrics_pin_val_key").equals(
                        pinEditText.getText().toString())) {
                    Prefs.putString(getContext(), "biometrics_pin_val_key",
                            pinEditText.getText().toString());
                    Toast.makeText(getContext(),
                            getString(R.string.biometrics_pin_saved),
                            Toast.LENGTH_LONG).show();
                }
            }
            finishPinEntry(guid);
        }
    }

    public boolean hasMileage() {
        // True only for a positive mileage. A missing key, which reads as -1, and a mileage of 0
        // both give false.
        if (arguments == null) return false;
        return arguments.getInt("mileage_number", -1) > 0;
    }
}
