/*
 * Takes an odometer reading, typed in or read from a photo taken in ScannerActivity, and turns it
 * into a fuel authorization. The Next button parses the number and either sends it straight to a
 * FillingAuthorizer with an empty PIN (ignore-pin flag set, not indoor) or to a
 * MileageCardAuthorizer. Their callbacks then open the PIN screen or the refuelling screen. For
 * indoor transactions a Timer polls the indoor status with the transaction match code until the
 * receipt is reported, then fetches the last receipt and opens its details. Navigation asked for
 * while the fragment is paused or stopped is held in the submitOnResume and receiptOnResume flags
 * and replayed in onResume.
 */
package com.zenvoto.mobile_terminal.activities.refuelling.mileage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.PaymentStatusListener;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeListener;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptDetailsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptHistoryFragment2;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;
import com.zenvoto.mobile_terminal.activities.fragments.scanner.ScannerActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment;
import com.mtbwahr.mtbtankapp.R;

import app.stationfilter.ocr.RekognitionImageSubmitter;
import app.fuel.request.FillingAuthorizer;
import app.fuel.request.FillingStatusRequests;
import app.fuel.request.IndoorStatusRequests;
import app.fuel.request.MileageCardAuthorizer;
import app.model.response.Pump;
import app.model.response.Receipt;
import app.model.response.Station;
import app.model.response.VehicleProduct;
import app.repository.ReceiptsRepositoryImpl;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.ErrorMessages;
import com.zenvoto.mobile_terminal.utils.KeyboardUtils;
import com.zenvoto.mobile_terminal.utils.NetworkUtils;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the authorizers, the indoor status poller and the receipt repository,
 * so most of its public methods are callbacks from those objects.
 */
public class MileageFragment extends Fragment implements MileageView,
        PaymentStatusListener, PinCodeListener, ReceiptSelectionListener {

    /**
     * Set in onCreate and cast to NavigationActivity, ActivityNavigator and DrawerLocker
     * throughout, so the host activity must implement all three.
     */
    private Activity hostActivity;

    /**
     * Used only on the ignore-pin path outside indoor mode, created on the first Next click and
     * then reused.
     */
    private FillingAuthorizer pinRequest = null;
    /**
     * Created in onCreate and cleared in onDestroyView; the Next handler creates it again if it is
     * null.
     */
    private MileageCardAuthorizer mileageRequest = null;
    /**
     * Created lazily by the cancel dialog's Yes button, with a null listener, so no abort result
     * comes back to this fragment.
     */
    private FillingStatusRequests cancelRequest = null;
    /**
     * Created in onCreateView for indoor transactions, or lazily inside the polling task.
     */
    private IndoorStatusRequests receiptRequest = null;

    /**
     * The dialogs are kept in fields so that their own button lambdas can dismiss them; most are
     * rebuilt each time they are shown.
     */
    private AlertDialog serverErrorDialog;
    private AlertDialog authFailDialog;
    private AlertDialog abortDialog;
    private AlertDialog cancelDialog;
    private AlertDialog networkDialog;
    private AlertDialog receiptDialog;

    private EditText mileageInput = null;

    /**
     * A cancelled Timer cannot be scheduled again, so startNetworkPolling always replaces this
     * with a new instance.
     */
    private Timer pollTimer;
    /**
     * Source of the station, pump, environment and match code; when station or pump is missing
     * here, they are read from Gson JSON in Prefs.
     */
    private Bundle pendingArguments = null;

    /**
     * Set true in onPause and onStop, false in onStart and onResume. Callbacks that arrive while
     * it is true set submitOnResume (or receiptOnResume), so navigation is replayed in onResume
     * instead of happening in the background.
     */
    private boolean inBackground;
    /**
     * Set when a mileage confirmation or transaction guid arrives while in background. onResume
     * replays it, and onStart keeps the input text while it is set.
     */
    private boolean submitOnResume;
    /**
     * Set when RECEIPT_RECEIVED arrives in background; onResume then requests the receipt once and
     * clears it.
     */
    private boolean receiptOnResume;
    /**
     * Set when the scan button is pressed and never cleared here, so from then on onResume no
     * longer refocuses the input or raises the keyboard.
     */
    private boolean scanRequested;
    /**
     * Decides whether OK on the authorization failure dialog returns to the stations list. It is
     * true by default, false for codes 1017 and 117, and reset to true after each dismiss.
     */
    private boolean shouldNavigateOnDismiss;
    /**
     * True only when the argument environment_in_use is exactly "indoor".
     */
    private boolean indoorEnvironment = false;

    /**
     * Sent with every indoor status poll.
     */
    private String transactionMatchCode;

    /**
     * Filled from the product id of the vehicle_product argument and passed to FillingAuthorizer;
     * stays empty when no product was given.
     */
    private String vehicleProductName = "";
    /**
     * Read from Prefs in onCreateView.
     */
    private boolean ignorePinFlag = false;

    private RekognitionImageSubmitter odometerReader;
    /**
     * Forwarded to the PIN screen under vehicle_product when present.
     */
    VehicleProduct vehicleProduct;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MileageFragment() {
        inBackground = false;
        submitOnResume = false;
        scanRequested = false;
        shouldNavigateOnDismiss = false;
    }

    /**
     * Built once in onCreateView, and only shown again by showCancelDialog, so it must run before
     * that method is called.
     */
    private void buildCancelDialog() {
        // Creating the dialog that asks the user if they want to cancel the transaction
        cancelDialog = DialogHelper.createDialog(
                hostActivity,
                getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message),
                getResources().getString(R.string.yes_text),
                v -> {
                    cancelDialog.dismiss();
                    if(cancelRequest == null) {
                        cancelRequest = new FillingStatusRequests(null, getContext());
                    }
                    // The abort is sent and navigation follows at once, without waiting for the
                    // result of the request.
                    cancelRequest.abortTransaction();
                    returnToStations();
                },
                getResources().getString(R.string.no_text),
                v -> cancelDialog.dismiss()
        );
    }

    // Hides the network dialog
    private void hideNetworkDialog() {
        // Dismisses only while the host activity is alive and the dialog is actually showing.
        if(hostActivity != null && !hostActivity.isDestroyed()) {
            if(networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
        }
    }

    // Dismisses the network dialog
    private void dismissNetworkDialog() {
        if(hostActivity != null && !hostActivity.isDestroyed()) {
            // Called from the polling timer thread once connectivity is back.
            if(networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
        }
    }

    // Starts the process for receipt requesting
    private void requestReceipt() {
        // Passes this fragment as the listener, so the outcome arrives through its receipt
        // callbacks rather than as a return value.
        new ReceiptsRepositoryImpl().getLastReceipt(hostActivity, this);
    }

    private void returnToStations() {
        if(hostActivity != null) {
            ((NavigationActivity) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }

    // Shows the network dialog
    private void showNetworkDialog() {
        if(hostActivity != null) {
            // The polling task calls this from the Timer thread, so showing the dialog is posted
            // to the UI thread.
            hostActivity.runOnUiThread(() -> {
                if(networkDialog != null && !networkDialog.isShowing()) {
                    networkDialog.show();
                }
            });
        }
    }

    // Shows a server error dialog
    private void showServerError(int errorCode) {
        // isAdded is checked because Fragment.getResources throws when the fragment is not
        // attached.
        if(hostActivity != null && isAdded()) {
            // Set dialog parameters
            String title = getResources().getString(R.string.transaction_aborted_title);
            // The code is appended in brackets; for example, code 7 gives the server error title
            // followed by "[7]".
            String message = getResources().getString(R.string.server_error_title) + "[" + errorCode + "]";

            // Display dialog
            if(hostActivity != null) {
                // The OK button is the only button; it always leads back to the stations list.
                serverErrorDialog = DialogHelper.createDialog(
                        hostActivity,
                        title,
                        message,
                        hostActivity.getResources().getString(R.string.ok_text),
                        v -> {
                            serverErrorDialog.dismiss();
                            // Navigate back to the stations list on dialog OK click
                            ((NavigationActivity) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        },
                        null,

                        null
                );
                serverErrorDialog.show();
            }
        }
    }

    private void onScanClicked(View view){
        Intent mScanner = new Intent(hostActivity, ScannerActivity.class);
        // Request code 1; onActivityResult looks only at the result code, not at this value.
        startActivityForResult(mScanner, 1);
    }

    private void handleTransactionGuid(String transactionGuid) {
        // Indoor transactions never open the refuelling screen here; they wait for a receipt
        // through polling instead.
        if(indoorEnvironment) {
            startNetworkPolling();
        } else {
            if(!inBackground) { // open the refuelling screen if application is in foreground
                openRefuellingScreen(transactionGuid);
            } else {
                // onResume replays this later, taking the guid from Prefs on the ignore-pin path.
                submitOnResume = true;
            }
        }
    }

    private void setMileageText(String mileage) {
        mileageInput.setText(mileage);
        // Puts the cursor after the last digit.
        mileageInput.setSelection(mileageInput.getText().length());
    }

    /**
     * Opens RefuellingFragment for the given guid, with station and pump taken from the arguments
     * or else from the JSON stored in Prefs.
     */
    private void openRefuellingScreen(String transactionGuid) {
        // Initialize variables
        hideNetworkDialog();
        Station station = null;
        Pump pump = null;

        String key = "selected_station";

        // Fill the data if it exists
        if(pendingArguments != null) {
            station = (Station) pendingArguments.getSerializable(key);
            pump = (Pump) pendingArguments.getSerializable("selected_pump");
        }

        // Check resources
        if(station == null)
            station = new Gson().fromJson(
                    Prefs.getString(getContext(), key),
                    Station.class);
        if(pump == null)
            pump = new Gson().fromJson(
                    Prefs.getString(getContext(), "selected_pump"),
                    Pump.class);

        // Hide the loading animation
        if(hostActivity != null)
            ((ActivityNavigator) hostActivity).hideLoading();

        // RefuellingFragment reads these keys; the guid is the one returned by the authorization.
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, station);
        bundle.putSerializable("selected_pump", pump);
        bundle.putString("transactionGuid", transactionGuid);
        Fragment detailsFragment = new RefuellingFragment();
        detailsFragment.setArguments(bundle);
        // Display the details fragment.
        FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left,
                R.anim.push_out_right);
        fragmentTransaction.replace(R.id.content, detailsFragment, "REFUELLING_FRAGMENT");
        // Keeps this screen on the back stack so that going back returns to the mileage input.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Shows an offline dialog when there is no network and otherwise asks for the indoor status,
     * on every tick of a fixed-period Timer.
     */
    private void startNetworkPolling() {
        if(hostActivity != null) {

            // Create the network dialog
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);

            // Rebuilt on each call; its Settings button opens the system settings screen.
            networkDialog = DialogHelper.createDialog(
                    hostActivity,
                    getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message),
                    hostActivity.getResources().getString(R.string.settings_text),
                    v -> {
                        networkDialog.dismiss();
                        hostActivity.startActivity(settingsIntent);
                    },
                    getResources().getString(R.string.cancel_text),
                    v -> networkDialog.dismiss()
            );

            // Create the network polling timer
            TimerTask pollingTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; each tick either re-sends the status request or
                    // shows the offline dialog, and never stops the timer itself.
                    if(hostActivity != null) {

                        // Check if there is network
                        if(NetworkUtils.isConnected(hostActivity)) {

                            dismissNetworkDialog();

                            // Check for existing request and create if it does not exist
                            if(receiptRequest == null)
                                receiptRequest = new IndoorStatusRequests(
                                        MileageFragment.this,
                                        getContext()
                                );

                            // Start polling
                            receiptRequest.getIndoorStatus(transactionMatchCode);
                        } else {
                            showNetworkDialog();
                        }
                    }
                }
            };

            // Cancels any earlier timer first, so two timers never poll at the same time.
            stopPolling();

            pollTimer = new Timer();
            // The first tick runs at once (delay 0) and then repeats every polling_time
            // milliseconds until stopPolling is called.
            pollTimer.schedule(pollingTimerTask, 0, getResources().getInteger(R.integer.polling_time));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View v = inflater.inflate(R.layout.fragment_mileage, container, false);

        // Turns off the drawer menu button state while this screen is shown.
        if(hostActivity != null)
            ((DrawerLocker) hostActivity).setMenuButtonState(false, false);

        // Gets the input
        mileageInput = v.findViewById(R.id.enter_mileage_edit_text);

        if(mileageInput != null) {
            // Limits the input to a number keyboard, so only digits are typed in.
            mileageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Check if pin authorization is required or not
        ignorePinFlag = Prefs.getBoolean(getContext(), "ignore_pin_flag");

        // Get an instance of the RekognitionImageSubmitter
        odometerReader = RekognitionImageSubmitter.getInstance(hostActivity.getApplicationContext());

        ImageView mileageScanButton = v.findViewById(R.id.mileage_scan_button);
        // Hides the keyboard and sets scanRequested before the scanner activity opens, so that on
        // return onResume does not raise the keyboard again.
        mileageScanButton.setOnClickListener(rv->{
            KeyboardUtils.hideKeyboard(hostActivity);
            scanRequested = true;
            onScanClicked(rv);
        });

        // Get arguments
        pendingArguments = getArguments();
        // Stays false when there are no arguments, so polling starts here only when indoor and
        // waiting_for_receipt are both set.
        boolean waitingForReceipt = false;
        if(pendingArguments != null) {
            String envInUse = pendingArguments.getString("environment_in_use");
            transactionMatchCode = pendingArguments.getString("transaction_match_code");
            indoorEnvironment = (envInUse != null && envInUse.equals("indoor"));
            waitingForReceipt = pendingArguments.getBoolean("waiting_for_receipt");
            // The product is optional; without it, vehicleProductName keeps its empty default.
            if (pendingArguments.containsKey("vehicle_product")) {
                vehicleProduct = (VehicleProduct) pendingArguments.getSerializable("vehicle_product");
                if (vehicleProduct != null) {
                    vehicleProductName = vehicleProduct.getProductId();
                }
            }
        }

        // Instantiate objects
        if(indoorEnvironment)
            receiptRequest = new IndoorStatusRequests(this, getContext());

        // Indoor transactions waiting for a receipt start polling right away
        if(indoorEnvironment && waitingForReceipt) {
            if(hostActivity != null) {
                ((ActivityNavigator) hostActivity).showLoading(); // Show the loading animation
                KeyboardUtils.hideKeyboard(hostActivity);
            }
            // Starts polling straight away, without waiting for the user to press Next.
            startNetworkPolling();
        }

        Button nextToPinButton = v.findViewById(R.id.next_to_pin_button);
        if(nextToPinButton != null) {
            // On each click the handler parses the typed mileage and sends it down one of the two
            // authorization paths.
            nextToPinButton.setOnClickListener(v1 -> {
                // Check that we have a valid mileage value
                if(mileageInput != null) {
                    String mileageTxt = mileageInput.getText().toString();

                    try {
                        // For example "12345" gives 12345. Empty text or a value above 2147483647
                        // throws NumberFormatException, which is only logged, so the click then
                        // does nothing visible.
                        int mileage = Integer.parseInt(mileageTxt);

                        // Show the loading animation
                        if(hostActivity != null) {
                            ((ActivityNavigator) hostActivity).showLoading();
                            KeyboardUtils.hideKeyboard(hostActivity);
                        }

                        // With ignorePinFlag set and outdoor, authorization goes out with an empty
                        // PIN and skips the PIN screen; the guid comes back through
                        // onTransactionSuccess. Otherwise the card authorizer reports back to
                        // this fragment as MileageView.
                        if (ignorePinFlag && !indoorEnvironment){
                            // Created once and reused on later clicks.
                            if(pinRequest == null)
                                pinRequest = new FillingAuthorizer(this, getContext());
                            pinRequest.authorize("", mileage, false, vehicleProductName);
                        } else {
                            if(mileageRequest == null)
                                mileageRequest = new MileageCardAuthorizer(this, getContext());

                            // The result comes back through onMileageEntered or
                            // showTransactionError.
                            mileageRequest.authorize(mileage);
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        pendingArguments = getArguments();

        // Build the cancel dialog
        buildCancelDialog();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // A photo comes back as JPEG-style bytes under the extra "Bitmap"; it is decoded and sent
        // for text reading. A scan failure gets a short toast instead.
        if(resultCode == Activity.RESULT_OK) {

            if (hostActivity != null) {
                ((ActivityNavigator) hostActivity).showLoading(); // Show the loading animation
                KeyboardUtils.hideKeyboard(hostActivity);
            }

            byte[] byteArray = data.getByteArrayExtra("Bitmap");
            Bitmap odometerReadingPhoto = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            // The loading animation stays up until the recognized text arrives; the text only
            // fills the input, and the user must still press Next.
            odometerReader.submitImage(odometerReadingPhoto, result -> {

                if (hostActivity != null) {
                    ((ActivityNavigator) hostActivity).hideLoading();
                }

                setMileageText(result);

            }, getContext());

        }else if(resultCode == ScannerActivity.RESULT_SCAN_FAILED) {

            Toast.makeText(hostActivity, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens ReceiptDetailsFragment with the receipt's guid, flag, dates and text; comesFromRefuel
     * marks that it was reached from refuelling.
     */
    @Override
    public void onReceiptSelected(Receipt receipt) {
        // Passing arguments
        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receipt.getTransactionGuid());
        bundle.putString("transactionFlag", receipt.getTransactionFlag());
        bundle.putString("receiptStartDate", receipt.getReceiptStartDate());
        bundle.putString("receiptEndDate", receipt.getReceiptEndDate());
        bundle.putString("receipt", receipt.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        // Sending to the receipts fragment
        Fragment detailsFragment = new ReceiptDetailsFragment();
        detailsFragment.setArguments(bundle);
        // Display the details fragment.
        ((ActivityNavigator) hostActivity).hideLoading(); // Hide the loading animation

        if(hostActivity != null) {
            ((NavigationActivity) hostActivity).showFragment(
                    detailsFragment,
                    "RECEIPT_FRAGMENT"
            );
        }
    }

    /**
     * Parses the status JSON. Code 0 with a Status other than RECEIPT_RECEIVED leaves the timer
     * running. For example, {"Status":"WAITING","Code":0} does nothing, and
     * {"Status":"X","Code":4} stops polling and shows error [4].
     */
    @Override
    public void onStatusReceived(String status) {
        try {
            JSONObject parsedStatus = new JSONObject(status);

            String receiptStatus = parsedStatus.get("Status").toString();
            int code = parsedStatus.getInt("Code");

            if(code == 0) {

                if ("RECEIPT_RECEIVED".equals(receiptStatus)) {

                    // stop polling and start receipt request
                    stopPolling();
                    // Polling stops first, so no later tick can ask for the receipt again.
                    hideNetworkDialog();

                    // In background the receipt is requested in onResume, as polling has already
                    // stopped.
                    if (!inBackground) {
                        requestReceipt();
                    } else {
                        receiptOnResume = true;
                    }
                }
            } else {
                stopPolling();
                showServerError(code);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            stopPolling();
            // -999 marks a status that could not be parsed, including one without Status or Code.
            showServerError(-999);
        }
    }

    /**
     * When hasMessage is true, the text is shown as it is. Otherwise it is parsed as JSON and its
     * Code is mapped to a message through ErrorMessages, with -999 used when parsing fails.
     */
    @Override
    public void showTransactionError(String errorMessage, boolean hasMessage) {
        // Reset UI elements
        mileageInput.setText("");

        if(hostActivity != null && isAdded()) {
            // Set dialog content
            String title = getResources().getString(R.string.transaction_aborted_title);
            String message = errorMessage;

            // Get error message from resources parsing integer from JSON response
            if(!hasMessage) {
                int errorCode;

                try {
                    JSONObject errorData = new JSONObject(errorMessage);
                    errorCode = errorData.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }
                // Assign error message
                message = ErrorMessages.getMessage(errorCode, getContext());
            }

            // Display the dialog
            if(hostActivity != null) {
                // OK always returns to the stations list after this error.
                abortDialog = DialogHelper.createDialog(
                        hostActivity,
                        title,
                        message,
                        hostActivity.getResources().getString(R.string.ok_text),
                        v -> {
                            abortDialog.dismiss();
                            returnToStations();
                        },
                        null,
                        null
                );
                abortDialog.show();
            }
        }

        // Runs whether or not a dialog was shown, so the loading animation never stays up after an
        // error.
        if(hostActivity != null)
            ((ActivityNavigator) hostActivity).hideLoading();
    }

    /**
     * Called after the card authorization accepts the mileage. It opens the PIN screen with
     * station, pump, product and mileage, or leaves submitOnResume set so that onResume calls it
     * again.
     */
    @Override
    public void onMileageEntered(int mileage) {
        // Hide the loading animation
        if(hostActivity != null)
            ((ActivityNavigator) hostActivity).hideLoading();

        // Set first and cleared only on the foreground path, so a call while in background stays
        // pending.
        submitOnResume = true;

        if (!inBackground) {

            submitOnResume = false;

            Bundle pinBundle = new Bundle();
            Station station = null;
            Pump pump = null;
            String envInUse = "";
            String matchCode = "";
            if (pendingArguments != null) {
                String key = "selected_station";
                station = (Station) pendingArguments.getSerializable(key);
                pump = (Pump) pendingArguments.getSerializable("selected_pump");
                envInUse = pendingArguments.getString("environment_in_use");
                matchCode = pendingArguments.getString("transaction_match_code");
                if(station != null && station.getStationType().equals("LNGStation")) {
                    VehicleProduct lngVehicleProduct = (VehicleProduct) pendingArguments.getSerializable("vehicle_product");
                }
            }

            // Station and pump fall back to the JSON copies in Prefs, so the PIN screen gets
            // values even when the arguments lack them.
            String key = "selected_station";
            String pumpKey = "selected_pump";
            String vehicleToFuelKey = "vehicle_product";

            // Avoid passing NULL objects
            if(station == null)
                station = new Gson().fromJson(
                        Prefs.getString(getContext(), key),
                        Station.class);
            if(pump == null)
                pump = new Gson().fromJson(
                        Prefs.getString(getContext(), pumpKey),
                        Pump.class);

            pinBundle.putSerializable(key, station);
            pinBundle.putSerializable(pumpKey, pump);
            if (vehicleProduct!=null)
            pinBundle.putSerializable(vehicleToFuelKey, vehicleProduct);
            // The PIN screen gets the mileage as an int under mileage_number.
            pinBundle.putInt("mileage_number", mileage);
            // TextUtils.isEmpty treats null as empty, so the environment and match code are
            // forwarded only when environment_in_use was given.
            if(!TextUtils.isEmpty(envInUse)) {
                pinBundle.putString("transaction_match_code", matchCode);
                pinBundle.putString("environment_in_use", envInUse);
            }

            PinCodeFragment fragment = new PinCodeFragment();
            fragment.setArguments(pinBundle);
            ((NavigationActivity) hostActivity).showFragment(
                    fragment,
                    "PIN_CODE_FRAGMENT"
            );
        }
    }

    /**
     * Like showTransactionError, but codes 1017 and 117 get the card authorization title and keep
     * the user on this screen after OK, so the mileage can be entered again.
     */
    @Override
    public void onTransactionError(String errorMessage, Boolean readable) {

        if(hostActivity != null && isAdded()) {
            String title = getResources().getString(R.string.transaction_aborted_title);
            String message = errorMessage;
            shouldNavigateOnDismiss = true;

            int errorCode;

            if(!readable) {

                try {
                    JSONObject errorData = new JSONObject(errorMessage);
                    errorCode = errorData.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }

                if(errorCode == 1017 || errorCode == 117) {
                    title = getResources().getString(R.string.message_title_fail_authorize_card);
                    shouldNavigateOnDismiss = false;
                }
                // Get error message from resources parsing integer from JSON response
                message = ErrorMessages.getMessage(errorCode, getContext());
            }
            // Display the dialog
            if(hostActivity != null) {
                authFailDialog = DialogHelper.createDialog(
                    hostActivity,
                    title,
                    message,
                    hostActivity.getResources().getString(R.string.ok_text),
                    v -> {
                        authFailDialog.dismiss();
                        if (shouldNavigateOnDismiss) {
                            returnToStations();
                        }
                        // Reset so that the next dialog navigates by default.
                        shouldNavigateOnDismiss = true;
                    },
                    null,
                    null);
                authFailDialog.show();
            }
        }

        if(hostActivity != null)
            ((ActivityNavigator) hostActivity).hideLoading();
    }

    /**
     * Called by FillingAuthorizer on the ignore-pin path.
     */
    @Override
    public void onTransactionSuccess(String transactionGuid, boolean saveGuid) {
        // The guid is stored only when saveGuid is true. onResume reads it back when replaying
        // with ignorePinFlag outdoor.
        if(saveGuid) {
            Prefs.putString(getContext(), "m_transaction_guid", transactionGuid);
        }
        handleTransactionGuid(transactionGuid);
    }

    @Override
    public boolean isScreenActive() {
        // Reports true only while the fragment is attached to its activity.
        return isAdded();
    }

    /**
     * Stops the timer so that no poll calls back into a fragment without a view. Only
     * mileageRequest and cancelRequest are dropped; both are rebuilt lazily.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPolling();
        // Clean requests
        mileageRequest = null;
        cancelRequest = null;
    }

    /**
     * Timer.cancel does not interrupt a tick already running, so one last status request may still
     * finish after this call.
     */
    @Override
    public void stopPolling() {
        if(pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instantiate objects
        mileageRequest = new MileageCardAuthorizer(this, getContext());
        // Set here, before onCreateView runs, which relies on it for the scanner reader and drawer
        // state.
        hostActivity = getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment as background, so callbacks from now on defer their navigation.
        inBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the replays so that the replayed calls take their foreground paths.
        inBackground = false;
        if (receiptOnResume) {
            receiptOnResume = false;
            requestReceipt();
        }

        // The replay parses the input again: a stored guid for the ignore-pin outdoor path, or
        // onMileageEntered otherwise. If the text no longer parses, nothing is replayed but the
        // flag is still cleared.
        if(submitOnResume) {
            String mileageText = mileageInput.getText().toString();
            try {
                int mileageTxt = Integer.parseInt(mileageText);
                // Runs 500 ms after resume and checks isAdded first, in case the fragment was
                // removed in the meantime.
                new Handler().postDelayed(() -> {
                    if (!isAdded()) return;
                    if (ignorePinFlag && !indoorEnvironment){
                        // saveGuid is false, so the stored guid is not written again.
                        onTransactionSuccess(Prefs.getString(getContext(), "m_transaction_guid"), false);
                    } else {
                        onMileageEntered(mileageTxt);
                    }
                }, 500);
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
            submitOnResume = false;
        } else {
            if(!scanRequested) {
                // Delayed 100 ms so that the view can take focus before the soft keyboard is asked
                // for.
                mileageInput.postDelayed(() -> {
                    mileageInput.requestFocus();
                    // Display the keyboard again
                    if(hostActivity != null) {
                        InputMethodManager mgr = (InputMethodManager) hostActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(mgr != null) {
                            mgr.showSoftInput(mileageInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here as well as in onResume, because onStart runs first.
        inBackground = false;

        // The input is emptied on every start, including returns from background, unless onResume
        // is to replay the mileage it holds.
        if (!submitOnResume) mileageInput.setText("");

        // Shows the back button and sets the toolbar title each time the fragment becomes visible.
        if(hostActivity != null) {
            ((DrawerLocker) hostActivity).setBackButtonVisibility(View.VISIBLE);
            // Set fragment title
            ((DrawerLocker) hostActivity).setToolbarTitle(getString(R.string.mileage_fragment_title));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set again here to mark the fragment as stopped, matching the flag set in onPause.
        inBackground = true;
    }

    /**
     * Offers two ways out: the stations list, or the receipt history for a receipt that arrives
     * later.
     */
    @Override
    public void onReceiptNotReceived(String reason) {
        // Display the dialog
        if (hostActivity != null) ((ActivityNavigator) hostActivity).hideLoading();
        receiptDialog = DialogHelper.createDialog(
                hostActivity,
                getResources().getString(R.string.receipt_not_received_title),
                getResources().getString(R.string.receipt_not_received_message),
                getResources().getString(R.string.stations_header),
                v -> { receiptDialog.dismiss(); ((NavigationActivity) hostActivity).showFragment(
                        new StationsTabsFragment(),
                        "STATIONS_VIEW_TABS_FRAGMENT"
                ); },
                getResources().getString(R.string.share_receipts_subject),
                v -> { receiptDialog.dismiss(); ((NavigationActivity) hostActivity).showFragment(
                        new ReceiptHistoryFragment2(),
                        "RECEIPT_HISTORY_FRAGMENT"
                ); }
        );
        receiptDialog.show();
    }

    /**
     * Relies on buildCancelDialog having run in onCreateView.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }
}
