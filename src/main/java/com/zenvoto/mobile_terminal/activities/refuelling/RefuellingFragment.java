/*
 * Shows the live state of a fuel pump transaction and lets the user cancel it only while filling
 * has just started. On view creation it takes the station and pump from the arguments, or from
 * JSON saved in preferences, and then polls the filling status on a Timer at an interval read from
 * resources; while the device is offline it shows a network dialog instead of polling. Each JSON
 * status reply updates the on-screen text and whether the back/cancel button can be used. A
 * receipt status stops polling and fetches the last receipt, while code 1023 stops polling and
 * shows a timeout dialog. The receipt-pending, timed-out and paused flags are static, so every
 * instance shares them, and onResume replays any work that was deferred while paused.
 */
package com.zenvoto.mobile_terminal.activities.refuelling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptDetailsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptHistoryFragment2;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment;
import com.mtbwahr.mtbtankapp.R;

import app.common.core.databinding.RefuellingBinding;
import app.fuel.request.FillingStatusRequests;
import app.model.response.Pump;
import app.model.response.Receipt;
import app.model.response.Station;
import app.repository.ReceiptsRepositoryImpl;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RefuellingFragment extends Fragment implements RefuellingView, ReceiptSelectionListener {

    /**
     * Captured in onCreate from getActivity(); several methods return early when it is null, and
     * the casts elsewhere require it to be a NavigationActivity and a DrawerLocker.
     */
    private FragmentActivity hostActivity;
    /**
     * Replaced on each startPolling call, because a cancelled Timer cannot schedule tasks again.
     */
    private Timer pollTimer;
    /**
     * Period between status polls in milliseconds, read from R.integer.polling_time in onCreate;
     * it is static, so every instance shares it.
     */
    private static int pollIntervalMs;
    private AlertDialog cancelDialog;
    private AlertDialog cancelFailDialog;
    private AlertDialog networkDialog;
    private AlertDialog abortedDialog;
    private AlertDialog receiptDialog;

    private FillingStatusRequests statusPoller;
    private ReceiptsRepositoryImpl receiptFetcher;
    private String statusText = "";
    private TextView statusView = null;
    private ImageButton backButton;
    /**
     * receiptPending means onResume must fetch the receipt or show the timeout dialog, and
     * timedOut chooses the timeout dialog; onCreateView resets both.
     */
    private static boolean receiptPending = false;
    private static boolean timedOut = false;
    /**
     * True after onPause or onStop and false after onStart or onResume; while it is true, the
     * receipt fetch and the timeout dialog wait for onResume.
     */
    private static boolean isPaused;
    /**
     * Once true, applyStatus keeps cancelling disabled for every later status; the cancel
     * confirmation and onCancelFailed set it.
     */
    private boolean cancelRequested = false;

    /**
     * Skips the dismiss when no live activity is attached.
     */
    private void dismissNetworkDialog() {
        if (hostActivity == null || hostActivity.isDestroyed()) {
            return;
        }

        if (networkDialog != null && networkDialog.isShowing()) {
            networkDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each call; its OK button clears timedOut and opens the station tabs.
     */
    private void showTimeoutDialog() {
        if (hostActivity == null || !isAdded()) {
            return;
        }

        String title = getResources()
                .getString(R.string.transaction_aborted_title);
        String message = getResources()
                .getString(R.string.webapi_timeout_wait_status_change_fail_body_1023);

        if (hostActivity != null) {
            abortedDialog = DialogHelper.createDialog(
                    hostActivity,
                    title,
                    message,
                    hostActivity.getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            abortedDialog.dismiss();
                            timedOut = false;
                            NavigationActivity navigationActivity = (NavigationActivity) hostActivity;
                            navigationActivity.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        }
                    },
                    null,
                    null
            );

            abortedDialog.show();
        }

    }

    /**
     * Called from the Timer's background thread, so the show is posted to the UI thread, and the
     * cancel dialogs are closed in the same step.
     */
    private void showNetworkDialog() {

        if (hostActivity != null) {

            hostActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // The visibility check stops the dialog from being shown again on every poll
                    // tick while the device stays offline.
                    if (networkDialog != null && !networkDialog.isShowing()) {
                        networkDialog.show();
                    }

                    dismissDialogs();

                }
            });

        }
    }

    /**
     * Enabling restores the activity's back button to full opacity; disabling dims it to half and
     * also makes the fragment view swallow the hardware back key.
     */
    private void setCancelEnabled (boolean enabled) {

        if (enabled) {
            if (backButton != null) {
                backButton.setEnabled(true);
                backButton.setAlpha(1.0f);
            }
        } else {
            if (backButton != null) {
                backButton.setEnabled(false);
                backButton.setAlpha(.5f);
            }

            // The root view must be focusable and focused to receive key events through this
            // listener.
            if (getView() != null) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the release of BACK is consumed; every key-down event and every
                        // other key passes through.
                        if (event.getAction() != KeyEvent.ACTION_UP) {
                            return false;
                        }
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    private void createCancelFailDialog(String errorMessage) {

        String title = getResources()
                .getString(R.string.fail_to_cancel_transaction_title);

        // A null message from the caller falls back to the generic resource text.
        String message = (errorMessage != null
                ? errorMessage
                : getResources().getString(R.string.fail_to_cancel_transaction_message)
        );

        String okButtonText = getResources().getString(R.string.ok_text);

        cancelFailDialog = DialogHelper.createDialog(
                hostActivity,
                title,
                message,
                okButtonText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelFailDialog.dismiss();
                    }
                },
                null,
                null
        );
    }

    /**
     * Cancelling is allowed only when the status is "started" in any letter case, or equals the
     * localized start text, and no cancel has been requested. For example, "TRIGGER_PULLED" fails
     * both checks, so the button is disabled and any open cancel dialogs are closed, while
     * "STARTED" lowercases to "started" and enables the button unless cancelRequested is true.
     */
    private void applyStatus(String status) {
        if (!status.toLowerCase().equals("started")
                && !status.equals(getResources().getString(R.string.start_filling_status))
                || cancelRequested
        ) {
            setCancelEnabled(false);
            dismissDialogs();
        } else {
            setCancelEnabled(true);
        }
    }

    /**
     * A network that is still connecting counts as available; the result is false when there is no
     * activity or no ConnectivityManager.
     */
    private boolean isNetworkAvailable () {
        boolean isConnected = false;

        if (hostActivity != null) {
            ConnectivityManager cm = (ConnectivityManager) hostActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                isConnected = null != networkInfo && networkInfo.isConnectedOrConnecting();
            }
        }

        return isConnected;
    }

    /**
     * Built once per view creation and reused by showCancelDialog. "Yes" turns cancelling off and
     * marks the cancel as requested before the abort request is sent.
     */
    private void createCancelDialog() {
        String title = getResources().getString(R.string.ask_cancel_transaction_title);

        String message = getResources().getString(R.string.ask_cancel_transaction_message);

        String yesButtonText = getResources().getString(R.string.yes_text);
        String noButtonText = getResources().getString(R.string.no_text);

        cancelDialog = DialogHelper.createDialog(
                hostActivity, title, message,
                yesButtonText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCancelEnabled(false);
                        cancelRequested = true;
                        cancelDialog.dismiss();

                        // onDestroyView sets the poller to null, so it is recreated here on
                        // demand.
                        if (statusPoller == null) {
                            statusPoller = new FillingStatusRequests(RefuellingFragment.this, getContext());
                        }

                        statusPoller.abortTransaction();
                    }
                },
                noButtonText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RefuellingBinding refuellingBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_refuelling, container, false);

        if (hostActivity != null) {
            ((DrawerLocker) hostActivity).setMenuButtonState(true, true);
        }

        statusView = refuellingBinding.getRoot().findViewById(R.id.refuelling_state);
        // Looked up in the activity layout because the button belongs to the host activity, not to
        // this fragment's view.
        backButton = hostActivity.findViewById(R.id.back_button);
        statusText = getResources().getString(R.string.started_status);

        // These static flags are reset so values left by an earlier instance do not start a
        // receipt fetch or a timeout dialog on this one's first resume.
        receiptPending = false;
        timedOut = false;
        // Stays empty when there are no arguments; the argument value itself may be null if the
        // key is missing.
        String transactionGuid = "";

        Bundle bundle = getArguments();
        Station station = null;
        Pump pump = null;
        if (bundle != null) {
            station = (Station) bundle.getSerializable("selected_station");
            pump = (Pump) bundle.getSerializable("selected_pump");
            String statusReceived = bundle.getString("status");
            transactionGuid = bundle.getString("transactionGuid");

            // An empty or missing status keeps the default started text.
            if (statusReceived != null) {
                if (!statusReceived.equals("")) {
                    statusText = statusReceived;
                }
            }
        }

        // Falls back to the JSON copy stored in preferences when the argument is absent.
        if (station == null) {
            station = new Gson().fromJson(Prefs.getString(this.getContext(), "selected_station"), Station.class);
        }

        if (pump == null) {
            pump = new Gson().fromJson(Prefs.getString(this.getContext(), "selected_pump"), Pump.class);
        }

        refuellingBinding.setStation(station);
        refuellingBinding.setPump(pump);

        // The text is set only on a fresh creation; after recreation onActivityCreated restores it.
        // Polling starts either way.
        if (savedInstanceState == null) {
            statusView.setText(statusText);
            applyStatus(statusText);
        }
        // The timer's first run has zero delay, so the first status request goes out at once.
        startPolling(transactionGuid);

        receiptFetcher = new ReceiptsRepositoryImpl();

        createCancelDialog();

        return refuellingBinding.getRoot();
    }

    /**
     * Passes the chosen receipt's fields to the details screen; comesFromRefuel marks that it was
     * opened from this flow.
     */
    @Override
    public void onReceiptSelected(Receipt r) {
        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", r.getTransactionGuid());
        bundle.putString("transactionFlag", r.getTransactionFlag());
        bundle.putString("receiptStartDate", r.getReceiptStartDate());
        bundle.putString("receiptEndDate", r.getReceiptEndDate());
        bundle.putString("receipt", r.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        Fragment fragment = new ReceiptDetailsFragment();
        fragment.setArguments(bundle);

        if (hostActivity != null) {
            ((NavigationActivity) hostActivity).showFragment(fragment, "RECEIPT_FRAGMENT");
        }
    }

    /**
     * Expects a JSON object with "Status" and "Code". A missing key or a malformed body throws
     * JSONException, which is only logged, so the displayed text stays unchanged.
     */
    @Override
    public void onStatusReceived(String status) {
        String newStatus = "";

        try {

            JSONObject response = new JSONObject(status);

            newStatus = response.get("Status").toString();

            int code = response.getInt("Code");
            // The raw status is applied before the code is checked, so replies with any code still
            // update the cancel button state.
            applyStatus(newStatus);

            // Code 0 is a normal update; each known status replaces the text with its localized
            // string.
            if (code == 0) {

                switch (newStatus) {
                    case "STARTED":
                        newStatus = getResources().getString(R.string.start_filling_status);
                        statusText = newStatus;
                        statusView.setText(statusText);
                        receiptPending = false;
                        break;
                    case "TRIGGER_PULLED":
                        newStatus = getResources().getString(R.string.trigger_pulled_status);
                        statusText = newStatus;
                        statusView.setText(statusText);
                        receiptPending = false;
                        break;
                    case "RECEIPT_RECEIVED":
                        // A received receipt ends polling; if the fragment is paused,
                        // receiptPending makes onResume do the fetch instead.
                        stopPolling();
                        newStatus = getResources().getString(R.string.receipt_received_status);
                        statusText = newStatus;
                        statusView.setText(statusText);
                        receiptPending = true;

                        if (!isPaused) {
                            // This fragment is passed in as the listener for the result.
                            receiptFetcher.getLastReceipt(hostActivity, this);
                        }
                        break;
                    case "COMPLETED":
                        newStatus = getResources().getString(R.string.completed_status);
                        statusText = newStatus;
                        statusView.setText(statusText);

                        receiptPending = false;

                        break;
                    // An unknown status returns before timedOut is reset and leaves the text
                    // unchanged.
                    default:
                        return;
                }

                timedOut = false;
            } else if (code == 1023) {
                stopPolling();

                receiptPending = true;
                timedOut = true;

                if (!isPaused) {
                    showTimeoutDialog();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the text saved under the same key in onSaveInstanceState; this covers the step
     * onCreateView skips after recreation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("refuelling-status-text");
            statusView.setText(statusText);
            applyStatus(statusText);
        }
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Stops the timer together with the view; the poller is recreated on demand when next needed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPolling();
        statusPoller = null;
        receiptFetcher = null;
    }

    /**
     * Cancelling drops future ticks of the timer; it does nothing if polling never started.
     */
    @Override
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Stored here; pollIntervalMs must also be set here before onCreateView calls
        // startPolling.
        hostActivity = getActivity();
        pollIntervalMs = getResources().getInteger(R.integer.polling_time);
    }

    /**
     * Dialogs are closed before pausing, and isPaused makes status replies defer the receipt fetch
     * and the timeout dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissNetworkDialog();
        dismissDialogs();
        isPaused = true;
    }

    /**
     * Reapplies the text and the cancel state, then replays deferred work: a pending receipt is
     * fetched, unless a timeout was flagged, in which case the timeout dialog is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;
        statusView.setText(statusText);
        applyStatus(statusText);

        if (receiptPending) {

            if (!timedOut) {
                receiptFetcher.getLastReceipt(hostActivity, this);
            } else {
                showTimeoutDialog();
            }
        }

        // Closes an offline dialog left open if the connection came back while away.
        if (isNetworkAvailable()) {
            dismissNetworkDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("refuelling-status-text", statusText);
    }

    @Override
    public void onStart() {
        // Shows the activity back button and sets the toolbar title for this screen.
        isPaused = false;
        super.onStart();
        if (hostActivity != null) {
            ((DrawerLocker) hostActivity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerLocker) hostActivity).setToolbarTitle(getString(R.string.refuelling_activity_title));
        }
    }

    /**
     * Re-enables the activity-owned back button so other screens do not inherit it dimmed or
     * disabled.
     */
    @Override
    public void onStop() {
        super.onStop();
        setCancelEnabled(true);
        isPaused = true;
    }

    /**
     * Builds a new dialog with two exits: the positive button opens the station tabs and the
     * negative button opens the receipt history; the reason is not shown.
     */
    @Override
    public void onReceiptNotReceived(String reason){

        String title = getResources().getString(R.string.receipt_not_received_title);
        String content = getResources().getString(R.string.receipt_not_received_message);
        String positiveButtonText = getResources().getString(R.string.stations_header);
        String negativeButtonText = getResources().getString(R.string.share_receipts_subject);

        receiptDialog = DialogHelper.createDialog(
                hostActivity,
                title,
                content,
                positiveButtonText,
                view -> {
                    receiptDialog.dismiss();
                    NavigationActivity navigationActivity = (NavigationActivity) hostActivity;
                    navigationActivity.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                },
                negativeButtonText,
                view -> {
                    receiptDialog.dismiss();
                    NavigationActivity navigationActivity = (NavigationActivity)
                            hostActivity;
                    navigationActivity.showFragment(new ReceiptHistoryFragment2(),
                            "RECEIPT_HISTORY_FRAGMENT");
                }
        );
        receiptDialog.show();
    }

    /**
     * Marks the cancel as requested so applyStatus keeps cancelling disabled, then shows a new
     * failure dialog with the given message or the default one.
     */
    @Override
    public void onCancelFailed(String errorMessage) {
        cancelRequested = true;
        createCancelFailDialog(errorMessage);
        cancelFailDialog.show();
    }

    /**
     * Enables cancelling and builds the offline dialog, whose settings button opens the system
     * settings. It then schedules a task that on each tick requests the status when online and
     * shows the offline dialog otherwise.
     */
    public void startPolling(String transactionId) {

        setCancelEnabled(true);

        if (statusPoller == null) {
            statusPoller = new FillingStatusRequests(this, getContext());
        }

        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        if (hostActivity != null) {
            networkDialog = DialogHelper.createDialog(
                    hostActivity,
                    getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message),
                    hostActivity.getResources().getString(R.string.settings_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            networkDialog.dismiss();

                            hostActivity.startActivity(intent);
                        }
                    },
                    getResources().getString(R.string.cancel_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            networkDialog.dismiss();
                        }
                    }
            );
        }

        TimerTask pollTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                if (hostActivity != null) {

                    if (isNetworkAvailable()) {
                        dismissNetworkDialog();

                        if (statusPoller == null) {
                            statusPoller = new FillingStatusRequests(RefuellingFragment.this, getContext());
                        }

                        statusPoller.getFillingStatus(transactionId);

                    } else {
                        showNetworkDialog();
                    }
                }
            }
        };

        // Any earlier timer is cancelled first so only one poll loop runs. With zero delay and,
        // for example, a polling_time of 2000, requests fire at 0, 2000 and 4000 ms.
        stopPolling();
        pollTimer = new Timer();
        pollTimer.schedule(pollTask, 0, pollIntervalMs);
    }

    /**
     * Needs onCreateView to have run, since cancelDialog is created there.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }

    /**
     * Closes only the cancel and cancel-failure dialogs; the network dialog is closed separately.
     */
    public void dismissDialogs () {
        if (hostActivity == null || hostActivity.isDestroyed()) {
            return;
        }

        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }

        if (cancelFailDialog != null && cancelFailDialog.isShowing()) {
            cancelFailDialog.dismiss();
        }
    }
}
