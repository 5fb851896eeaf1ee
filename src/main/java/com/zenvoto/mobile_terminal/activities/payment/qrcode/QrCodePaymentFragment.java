/*
 * Runs the indoor QR payment step. It shows the transaction match code as a QR image and polls
 * IndoorStatusRequests on a Timer at pollingIntervalMs. Each status comes back through
 * onStatusReceived, which either keeps polling, moves on to the PIN or mileage screen when mobile
 * authorisation is awaited, or shows an error and returns to the stations tabs. The flags
 * waitingForAuth, transactionFailed and inBackground are static, so they are shared across
 * instances. When the app is in the background, they let onResume finish the move later. onCreate
 * must run before onCreateView, because it sets activity and the polling interval.
 */
package com.zenvoto.mobile_terminal.activities.payment.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.refuelling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment;
import com.mtbwahr.mtbtankapp.R;

import app.model.response.Station;
import app.fuel.request.IndoorStatusRequests;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.Prefs;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodePaymentFragment extends Fragment implements PaymentStatusListener {

    /**
     * Created lazily by startPolling, the timer task and the cancel dialog, and cleared by
     * onDestroyView.
     */
    private IndoorStatusRequests transactionTask;
    /**
     * Built in onCreateView after polling starts. showCancelDialog uses it directly, so
     * onCreateView must have run first.
     */
    private AlertDialog cancelDialog;
    private AlertDialog errorDialog;
    /**
     * Rebuilt on each startPolling call; the polling thread shows it when the network is down, and
     * it is hidden again once a poll finds a connection.
     */
    private AlertDialog noInternetDialog;

    /**
     * Captured once in onCreate and used for toolbar calls, navigation and opening the system
     * settings.
     */
    private Activity activity;
    /**
     * Replaced on each startPolling call. A cancelled Timer cannot schedule again, which is why a
     * new one is made.
     */
    private Timer pollingTimer;
    /**
     * Taken from the "transaction_match_code" argument. It is encoded in the QR image, sent with
     * every poll and passed on to the next screen.
     */
    private String matchCode;
    /**
     * Copied from the latest status; true selects MileageFragment instead of PinCodeFragment.
     */
    private boolean requestMileage = false;
    /**
     * Set in onCreate() from R.integer.polling_time and used as the Timer period in startPolling.
     * java.util.Timer rejects a period of zero or less, so onCreate() must run before polling starts.
     */
    private static int pollingIntervalMs;

    /**
     * Becomes true on an authorisation status or on an error code; onCreateView resets it to
     * false.
     */
    private static boolean waitingForAuth;
    /**
     * Becomes true only for a nonzero Code; the error dialog's OK button clears it again.
     */
    private static boolean transactionFailed;
    /**
     * Set true by onPause() and onStop(), and false by onResume(). onStatusReceived opens the next screen only
     * while it is false; otherwise onResume() does it later.
     */
    private static boolean inBackground;

    /**
     * Comes from the "selected_station" argument, or else from the JSON saved in Prefs under the
     * same key.
     */
    private Station station = null;

    /**
     * Does nothing when the fragment is detached, the activity is destroyed or the dialog has not
     * been built.
     */
    private void dismissNoInternetDialog() {
        if (getActivity() == null || getActivity().isDestroyed() || noInternetDialog == null) {
            return;
        }
        if (noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    /**
     * Called from the Timer thread, so the dialog work is posted to the UI thread. It also hides
     * the cancel dialog so that only the network dialog stays up.
     */
    private void showNoInternetDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (noInternetDialog != null && !noInternetDialog.isShowing()) {
                        noInternetDialog.show();
                    }
                    dismissCancelDialog();
                }
            });
        }
    }

    /**
     * The message is the server error title followed by the code in brackets, e.g. "[3]"; -999
     * marks a status that could not be parsed. OK clears transactionFailed and shows the stations
     * tabs.
     */
    private void showErrorDialog(int errorCode) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        String title = getResources().getString(R.string.transaction_aborted_title);
        String text = getResources().getString(R.string.server_error_title) + "[" + errorCode + "]";

        if( getActivity() != null ) {
            errorDialog = DialogHelper.createDialog(getActivity(), title, text, getActivity().getResources().getString(R.string.ok_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    transactionFailed = false;
                    ((NavigationActivity) activity).showFragment(
                            new StationsTabsFragment(),
                            "STATIONS_VIEW_TABS_FRAGMENT");
                }
            }, null, null);
            errorDialog.show();
        }
    }

    /**
     * Returns false when the fragment is detached or no ConnectivityManager is available.
     */
    private boolean isNetworkConnected() {
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return netInfo != null && netInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * "Yes" aborts the transaction, stops polling and returns to the stations tabs; "No" only
     * closes the dialog.
     */
    private void createCancelDialog() {
        cancelDialog = DialogHelper.createDialog(
                getActivity(),
                getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message),
                getResources().getString(R.string.yes_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();

                // onDestroyView() clears transactionTask, so it is rebuilt here if needed.
                if (transactionTask == null) {
                    transactionTask = new IndoorStatusRequests(QrCodePaymentFragment.this, getContext());
                }
                transactionTask.abortTransaction();
                stopPolling();

                if (activity != null) {
                    ((NavigationActivity) activity).showFragment(
                            new StationsTabsFragment(),
                            "STATIONS_VIEW_TABS_FRAGMENT");
                }
            }
        }, getResources().getString(R.string.no_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);

        final ImageView qrCodeIv = view.findViewById(R.id.qr_code_iv);
        // Clears flags that a previous instance may have left set, so onResume does not move on
        // for an old transaction.
        waitingForAuth = false;
        transactionFailed = false;

        // Extract the match code
        Bundle args = getArguments();

        if (args != null) {
            station = (Station) args.getSerializable("selected_station");
            matchCode = args.getString("transaction_match_code");
        }

        // Without arguments, the station saved in Prefs is used instead.
        if (station == null) {
            Gson gson = new Gson();
            String stationJson = Prefs.getString(getContext(), "selected_station");
            station = gson.fromJson(stationJson, Station.class);
        }

        String qrCodeText = matchCode;

        // The toolbar and the QR image are set only when a host activity was captured, but polling
        // below starts either way.
        if (activity != null) {

            // Set title
            ((DrawerLocker) activity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerLocker) activity).setToolbarTitle(station.getName());
            ((DrawerLocker) activity).setMenuButtonState(false, false);

            WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            int smallestDimension = width < height ? width : height;
            // The QR code is 3/4 of the smaller screen side; for example, 1080 x 1920 gives 810
            // px.
            smallestDimension = smallestDimension * 3 / 4;

            QRGEncoder qrCodeWriter = new QRGEncoder(qrCodeText, null,
                    QRGContents.Type.TEXT, smallestDimension);

            try {
                Bitmap bitmap = qrCodeWriter.encodeAsBitmap();
                qrCodeIv.setImageBitmap(bitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        // Starts polling before the cancel dialog is built; the first poll runs right away on the
        // Timer thread.
        startPolling(qrCodeText);

        createCancelDialog();

        return view;
    }

    /**
     * Reads Status, Code and RequestMileage; if any is missing or the text is not JSON, polling
     * stops and error -999 is shown. RequestMileage is saved to Prefs before Code is checked, even
     * for a failed status.
     */
    @Override
    public void onStatusReceived(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            String status = payload.get("Status").toString();
            int code = payload.getInt("Code");
            requestMileage = payload.getBoolean("RequestMileage");
            Prefs.putBoolean(getContext(), "request_mileage", requestMileage);
            if (code == 0) {
                // With Code 0, any status other than the two below leaves the flags unchanged and
                // polling continues.
                switch (status) {
                    // The transaction is reserved but not yet ready, so polling continues.
                    case "INDOOR_RESERVED":
                        waitingForAuth = false;
                        transactionFailed = false;
                        break;
                    case "WAITING_FOR_MOBILEAUTH_RESPONSE":
                        // Polling stops first, so no later status can trigger the move a second
                        // time.
                        stopPolling();
                        waitingForAuth = true;
                        transactionFailed = false;
                        // If inBackground is true, nothing opens now; onResume() opens the next screen using
                        // waitingForAuth.
                        if( !inBackground ) {
                            Bundle bundle = new Bundle();
                            bundle.putString("transaction_match_code", matchCode);
                            bundle.putString("environment_in_use", "indoor");
                            bundle.putSerializable("selected_station", station);
                            Fragment nextScreen;
                            String tag;
                            if (!requestMileage) {
                                nextScreen = new PinCodeFragment();
                                nextScreen.setArguments(bundle);
                                tag = "PIN_CODE_FRAGMENT";
                            } else {
                                nextScreen = new MileageFragment();
                                nextScreen.setArguments(bundle);
                                tag = "MILEAGE_FRAGMENT";
                            }
                            ((NavigationActivity)activity).showFragment(nextScreen, tag);
                        }
                        break;
                }
            } else {
                // A nonzero Code ends polling and shows the code. waitingForAuth is set together
                // with transactionFailed, so the check in onResume fails.
                stopPolling();
                // transactionFailed stops onResume() from opening the PIN or mileage screen.
                waitingForAuth = true;
                transactionFailed = true;
                showErrorDialog(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            stopPolling();
            showErrorDialog(-999);
        }
    }

    @Override
    public boolean isScreenActive() {
        // True only while the fragment is attached to an activity.
        return isAdded();
    }

    /**
     * Stops polling and drops the request object; every user recreates it when it finds it null.
     * onCreateView starts polling again.
     */
    @Override
    public void onDestroyView() {
        // Stops polling and drops the request object, so no status calls reach a destroyed view.
        super.onDestroyView();
        stopPolling();
        transactionTask = null;
    }

    @Override
    public void stopPolling() {
        // Cancelling an already cancelled Timer has no effect, so calling this more than once is
        // harmless.
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate runs once per instance
        // while onCreateView can run again.
        setRetainInstance(true);
        activity = getActivity();

        Resources res = getResources();
        // pollingIntervalMs is static, so every instance uses the value loaded last.
        pollingIntervalMs = res.getInteger(R.integer.polling_time);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides both dialogs while the screen is not visible; inBackground then makes
        // onStatusReceived leave the move to onResume.
        dismissNoInternetDialog();
        dismissCancelDialog();
        inBackground = true;
    }

    /**
     * Handles authorisation that arrived while inBackground was true, after a 500 ms delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        // Moves on only when authorisation was reported and no error code came in.
        if( waitingForAuth && ! transactionFailed ) {
            final Bundle bundle = new Bundle();
            bundle.putString("transaction_match_code", matchCode);
            bundle.putString("environment_in_use", "indoor");
            bundle.putSerializable("selected_station", station);
            // Open the PIN code or mileage screen after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment nextScreen;
                    String tag;
                    // Leave this screen before opening the next one
                    if(getActivity()!=null) ((ActivityNavigator) getActivity()).popBackStack();
                    if (!requestMileage) {
                        nextScreen = new PinCodeFragment();
                        nextScreen.setArguments(bundle);
                        tag = "PIN_CODE_FRAGMENT";
                    } else {
                        nextScreen = new MileageFragment();
                        nextScreen.setArguments(bundle);
                        tag = "MILEAGE_FRAGMENT";
                    }
                    ((NavigationActivity) activity).showFragment(nextScreen, tag);
                }
            }, 500);
        }
        // When still offline, the dialog stays up and the next poll shows it again.
        if (isNetworkConnected()) {
            dismissNoInternetDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also set here, since the screen can stop without a later onResume.
        inBackground = true;
    }

    /**
     * Polls right away and then every pollingIntervalMs; for example, 3000 gives polls at 0 s, 3 s
     * and 6 s. The network dialog's Settings button opens the system settings.
     */
    public void startPolling(final String matchCode) {

        if (transactionTask == null) {
            transactionTask = new IndoorStatusRequests(QrCodePaymentFragment.this, getContext());
        }

        final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        if( getActivity() != null ) {
            noInternetDialog = DialogHelper.createDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message),
                    getActivity().getResources().getString(R.string.settings_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noInternetDialog.dismiss();
                            activity.startActivity(settingsIntent);
                        }
                    }, getResources().getString(R.string.cancel_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noInternetDialog.dismiss();
                }
            });
        }

        // Runs on the Timer's own thread and skips the round while the fragment is detached.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (isNetworkConnected()) {
                        dismissNoInternetDialog();
                        if (transactionTask == null) {
                            transactionTask = new IndoorStatusRequests(QrCodePaymentFragment.this, getContext());
                        }
                        transactionTask.getIndoorStatus(matchCode);
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        };

        // Cancels any earlier timer, so only one timer polls at a time.
        stopPolling();
        pollingTimer = new Timer();
        pollingTimer.schedule(task, 0, pollingIntervalMs);
    }

    /**
     * Needs cancelDialog, which onCreateView builds.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }

    /**
     * Called from onPause and from showNoInternetDialog; it does nothing when the fragment is
     * detached, the activity is destroyed or the dialog was never built.
     */
    public void dismissCancelDialog() {
        if (getActivity() == null || getActivity().isDestroyed() || cancelDialog == null) {
            return;
        }
        if (cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }
}
