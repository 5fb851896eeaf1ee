/*
 * Shows the vehicle products offered by the selected pump's nozzles and turns a tap on one into
 * the next step of a refuelling. If the LNG-instructed flag in Prefs is not set, the tap first
 * plays instruction videos through InstructionsActivity: the CHECK video, then a pressure choice
 * dialog, then the matching pressure video. After that the pump is reserved. If the flag is set,
 * the tap opens SaferPayActivity, the PIN or mileage screen, or starts authorization directly. The
 * PumpReservation and FillingAuthorizer helpers are built with this fragment as their listener,
 * and its callbacks either show error dialogs or replace the content with RefuellingFragment. The
 * methods share the selected station, pump and vehicle fields, the flags read in onCreateView, and
 * the pump JSON kept in Prefs under "selected_pump". onCreate must run before the other methods,
 * because it captures the host activity they navigate with.
 */
package com.zenvoto.mobile_terminal.activities.selectvehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.zenvoto.mobile_terminal.activities.refuelling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeListener;
import com.zenvoto.mobile_terminal.activities.pumpselect.PumpSelectContract;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;
import com.mtbwahr.mtbtankapp.R;

import com.terminal.core.adapters.VehiclesAdapter;
import com.terminal.core.decorations.GridSpacing;
import com.terminal.core.decorations.LinearSpacing;
import app.model.response.Pump;
import app.model.response.PumpNozzle;
import app.model.response.Station;
import app.model.response.VehicleProduct;
import app.fuel.request.FillingAuthorizer;
import app.fuel.request.PumpReservation;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.ErrorMessages;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives vehicle taps from VehiclesAdapter and the result callbacks of the helpers
 * it constructs with this.
 */
public class SelectVehicleFragment extends androidx.fragment.app.Fragment implements
        PumpSelectContract, PinCodeListener, VehiclesAdapter.VehicleSelectionListener {

    /**
     * Captured in onCreate and null before then; the navigation code casts it to ActivityNavigator
     * and NavigationActivity, so the host must implement both or a ClassCastException follows.
     */
    private FragmentActivity hostActivity = null;
    private Station selectedStation;
    private Pump selectedPump;

    /**
     * Kept in a field so the dialog's button lambdas, built before the assignment completes, can
     * dismiss it when clicked.
     */
    private AlertDialog pressureDialog;

    private VehiclesAdapter vehiclesAdapter;

    /**
     * Created in onCreate; startPayment and the payment-result branch recreate it if it is still
     * null.
     */
    private FillingAuthorizer paymentStarter;

    /**
     * Like reserveErrorDialog below, stored so the OK button lambda can dismiss the dialog it
     * belongs to.
     */
    private AlertDialog errorDialog;
    private PumpReservation pumpReserver;
    private AlertDialog reserveErrorDialog;

    /**
     * Overwritten on every tap; the instruction chain, onPumpSelected and the payment-success
     * branch all read this field rather than a parameter.
     */
    private VehicleProduct selectedVehicle;

    /**
     * SystemClock.elapsedRealtime of the last accepted reservePump call. Starting at 0 lets the
     * first call through unless the device booted less than a second earlier.
     */
    private long lastClickTime = 0;
    /**
     * Set true whenever a PIN, mileage or payment screen is to be shown; only the payment-screen
     * result resets it to false.
     */
    private boolean navigationPending = false;
    private boolean ignorePin = false;
    private boolean requestMileage = false;
    /**
     * True when the stored payment type names OTHER_PAYMENT. It routes a tap to the payment screen
     * and is the only case in which the token and redirect URL are read from the arguments.
     */
    private boolean otherPayment;
    private String redirectUrl;
    private String saferpayToken;
    private boolean isCarEWalletUser = false;
    /**
     * Taken from the arguments (0 when the key is missing) and passed unchanged to the pump
     * reservation.
     */
    int preAmountSelected;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The payment flags are read from Prefs before the arguments, so the argument value of
        // request_mileage replaces the stored one whenever arguments exist. The otherPayment check
        // compares the stored string with the enum constant's name, i.e. "OTHER_PAYMENT".
        View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);

        //PAYMENT LOGIC
        otherPayment = Prefs.getString(getContext(), "payment_type_value")
                .equals(ApiConfig.PaymentType.OTHER_PAYMENT.name());
        isCarEWalletUser = Prefs.getBoolean(getContext(), "is_car_e_wallet_user");
        ignorePin = Prefs.getBoolean(getContext(), "ignore_pin_flag");
        requestMileage = Prefs.getBoolean(getContext(), "request_mileage");
        //END PAYMENT LOGIC

        final Bundle bundle = getArguments();
        // Without arguments, station and pump stay null. The grid is then empty, and
        // onTransactionSuccess has to rebuild both from Prefs.
        if (bundle != null) {
            selectedStation = (Station) bundle.getSerializable("selected_station");
            selectedPump = (Pump) bundle.getSerializable("selected_pump");
            // Bundle.getBoolean returns false for a missing key, so arguments without this key
            // turn mileage off even if Prefs had it on.
            requestMileage = bundle.getBoolean("request_mileage");
            preAmountSelected = bundle.getInt("pre_amount_selected");

            if(otherPayment) {
                saferpayToken = (String) bundle.getSerializable("saferpay_token");
                redirectUrl = (String) bundle.getSerializable("redirect_url");
            }
        }

        // Flattens the products of all nozzles in order. For example, nozzles holding [A, B] and
        // [C] give [A, B, C]. Duplicates are kept and nozzles with a null list are skipped.
        final ArrayList<VehicleProduct> vehicles = new ArrayList<>();
        if(selectedPump != null) {
            for (PumpNozzle nozzle : selectedPump.getNozzles()) {
                if(nozzle.getVehicleProducts() != null)
                    vehicles.addAll(nozzle.getVehicleProducts());
            }
        }

        RecyclerView rv = view.findViewById(R.id.vehicles_grid_rv);

        // When the layout has no grid view, no adapter is created and no vehicle can be tapped.
        if(rv != null){
            rv.setLayoutManager(
                    new androidx.recyclerview.widget.GridLayoutManager(getContext(), getResources().getInteger(R.integer.pumps_columns)));
            rv.setHasFixedSize(true);

            // The column resource chooses the spacing decoration: one column gets LinearSpacing,
            // more columns get GridSpacing with the pixel size of spacing_in_pixels.
            if(getResources().getInteger(R.integer.pumps_columns) == 1)
                rv.addItemDecoration(new LinearSpacing(getContext()));
            else {
                int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);

                rv.addItemDecoration(new GridSpacing(spacing));
            }

            // Passing this as the listener makes every tap in the grid call onVehicleSelected.
            vehiclesAdapter = new VehiclesAdapter(this, vehicles);

            rv.setAdapter(vehiclesAdapter);
        }

        return view;
    }

    // shows the matching instruction video, or skips ahead when there is none
    private void startInstructions(VehicleProduct vehicle, VehicleProduct.PressureType pressureType) {
        // findVideoUrl returns null when no URL matches. The two request codes let
        // onActivityResult tell the CHECK video (2002) from a pressure video (2003).
        String videoUrlPartToFindFor = findVideoUrl(vehicle, pressureType);
        if(videoUrlPartToFindFor != null) {
            Intent intent = new Intent(hostActivity.getApplicationContext(), InstructionsActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", selectedStation);
            bundle.putString("video_url", videoUrlPartToFindFor);
            intent.putExtras(bundle);
            if(pressureType.equals(VehicleProduct.PressureType.CHECK)) {
                startActivityForResult(intent, 2002);
            } else {
                startActivityForResult(intent, 2003);
            }
        } else if (pressureType.equals(VehicleProduct.PressureType.CHECK)){
            // With no CHECK video, the result handler is called directly, so the user goes
            // straight to the pressure choice dialog.
            onActivityResult(2002, Activity.RESULT_OK, null);
        } else {
            // With no pressure video, this repeats what the 2003 result does: mark the user as
            // instructed and reserve the pump.
            Prefs.putBoolean(hostActivity, "is_instructed_for_lng", true);
            reservePump(selectedPump);
        }
    }

    /**
     * Maps the pressure type to a marker string and returns the first URL in the vehicle's list
     * that contains it. For example, BIGGER looks for the first URL containing "PRESSURE_HIGHER";
     * if none matches, the result is null.
     */
    private String findVideoUrl(VehicleProduct vehicle, VehicleProduct.PressureType pressureType) {
        String videoUrlPartToFindFor = null;

        if (pressureType != null) {
            switch (pressureType) {
                case CHECK:
                    videoUrlPartToFindFor = "CHECK";
                    break;
                case BIGGER:
                    videoUrlPartToFindFor = "PRESSURE_HIGHER";
                    break;
                case SMALLER:
                    videoUrlPartToFindFor = "PRESSURE_SMALLER";
                    break;
            }
        }

        for (String videoUrl : vehicle.getVideoUrls()) {
            if(videoUrl.contains(videoUrlPartToFindFor)) {
                return videoUrl;
            }
        }
        return null;
    }

    /**
     * Throttle example: if the last accepted call was at 50000 ms and now is 50700 ms, the
     * difference is 700 < 1000. The call returns at once, without showing loading and without
     * reserving.
     */
    private void reservePump(Pump pump) {
        //ignore repeated taps within one second
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // The loading screen shown here is hidden again by the result callbacks and the navigation
        // paths below.
        if(hostActivity != null)
            ((ActivityNavigator)hostActivity).showLoading();

        Gson gson = new Gson();
        // This stores selectedPump, not the pump argument, so onTransactionSuccess can rebuild it
        // from Prefs. Every caller here passes selectedPump.
        String pumpJson = gson.toJson(selectedPump);
        Prefs.putString(getContext(), "selected_pump", pumpJson);

        // Created once and reused for later reservations of this fragment.
        if(pumpReserver == null)
            pumpReserver = new PumpReservation(this, getContext());

        pumpReserver.reservePump(selectedStation, preAmountSelected, pump);
    }

    private void navigateToPinOrMileage(VehicleProduct vehicleProduct) {
        // When the PIN is skipped and no mileage is needed, authorization starts directly. A
        // screen is shown only if navigationPending was already true from an earlier step.
        if (ignorePin && !requestMileage)
            startPayment(vehicleProduct.getProductId());
        else
            navigationPending = true;

        if (navigationPending && hostActivity != null) {
            //stop showing the loading screen
            ((ActivityNavigator) hostActivity).hideLoading();

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", selectedStation);
            bundle.putSerializable("selected_pump", selectedPump);
            bundle.putSerializable("vehicle_product", vehicleProduct);
            Fragment goToFragment;
            String fragmentTag;
            NavigationActivity navigationHost;

            // The same bundle goes to either screen. Mileage takes precedence, and the PIN screen
            // is used only when no mileage is requested.
            if (!requestMileage) {
                goToFragment = new PinCodeFragment();
                fragmentTag = "PIN_CODE_FRAGMENT";

                goToFragment.setArguments(bundle);
                navigationHost = (NavigationActivity) hostActivity;
                navigationHost.showFragment(goToFragment, fragmentTag);
            } else {
                goToFragment = new MileageFragment();
                fragmentTag = "MILEAGE_FRAGMENT";

                goToFragment.setArguments(bundle);
                navigationHost = (NavigationActivity) hostActivity;
                navigationHost.showFragment(goToFragment, fragmentTag);
            }
        }
    }

    @Override
    public void onSaferPayRequired(Station station, Pump pump, String saferPayToken, String redirectUrl) {
        if (hostActivity != null) {
            //stop showing the loading screen
            ((ActivityNavigator) hostActivity).hideLoading();

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("saferpay_token", saferPayToken);
            bundle.putSerializable("redirect_url", redirectUrl);

            Gson gson = new Gson();
            String pumpJson = gson.toJson(pump);
            // The pump is saved here too, so onTransactionSuccess can recover it after returning
            // from SaferPay.
            Prefs.putString(getContext(), "selected_pump", pumpJson);

            // The payment screen is started with request code 8602, which onActivityResult
            // handles. overridePendingTransition is called right after the start so the slide-in
            // animation applies to it.
            Intent intent = new Intent(hostActivity, SaferPayActivity.class);
            intent.putExtras(bundle);

            //request success for payment
            startActivityForResult(intent, 8602);

            //slide the payment screen in
            hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    /**
     * Uses the token and redirect URL read in onCreateView. These are null unless otherPayment was
     * true when the view was created.
     */
    private void openSaferPay(VehicleProduct vehicleProduct) {
        navigationPending = true;
        if (hostActivity != null) {
            //stop showing the loading screen
            ((ActivityNavigator) hostActivity).hideLoading();

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", selectedStation);
            bundle.putSerializable("selected_pump", selectedPump);
            bundle.putSerializable("saferpay_token", saferpayToken);
            bundle.putSerializable("redirect_url", redirectUrl);

            Intent intent = new Intent(hostActivity, SaferPayActivity.class);
            intent.putExtras(bundle);

            //request success for payment
            startActivityForResult(intent, 8602);

            //slide the payment screen in
            hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    @Override
    public void onPumpSelected(Station station, Pump pump, boolean requestMileage) {
        // && binds tighter than ||, so this reads (ignorePin && !requestMileage) ||
        // isCarEWalletUser. E-wallet users always start payment, with an empty product id. The
        // requestMileage parameter shadows the field here.
        if(ignorePin && requestMileage == false || isCarEWalletUser) {
            startPayment(isCarEWalletUser ? "" : selectedVehicle.getProductId());
        }
        else
            navigationPending= true;

        if (navigationPending && hostActivity != null) {
            //stop showing the loading screen
            ((ActivityNavigator) hostActivity).hideLoading();

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            // The Boolean is autoboxed and stored as Serializable, unlike navigateToPinOrMileage,
            // which does not pass this key.
            bundle.putSerializable("request_mileage", requestMileage);
            bundle.putSerializable("vehicle_product", selectedVehicle);

            Gson gson = new Gson();
            // Saved so that onTransactionSuccess can rebuild the pump from Prefs when selectedPump
            // is null.
            String pumpJson = gson.toJson(pump);
            Prefs.putString(getContext(), "selected_pump", pumpJson);

            Fragment goToFragment;
            String fragmentTag;
            NavigationActivity navigationHost;

            if (!requestMileage) {
                goToFragment = new PinCodeFragment();
                fragmentTag = "PIN_CODE_FRAGMENT";

                goToFragment.setArguments(bundle);
                navigationHost = (NavigationActivity) hostActivity;
                navigationHost.showFragment(goToFragment, fragmentTag);
            } else {
                goToFragment = new MileageFragment();
                fragmentTag = "MILEAGE_FRAGMENT";

                goToFragment.setArguments(bundle);
                navigationHost = (NavigationActivity) hostActivity;
                navigationHost.showFragment(goToFragment, fragmentTag);
            }
        }
    }

    @Override
    public void onVehicleSelected(VehicleProduct vehicleProduct) {
        // Stored before branching because the instruction chain reaches reservePump and
        // onPumpSelected only through this field.
        this.selectedVehicle = vehicleProduct;
        // The flag persists in Prefs. Once the instructions finish (through the 2003 result or a
        // missing pressure video), later taps on any vehicle skip the videos.
        if (Prefs.getBoolean(hostActivity, "is_instructed_for_lng")) {
            if (otherPayment) {
                openSaferPay(vehicleProduct);
            } else {
                navigateToPinOrMileage(vehicleProduct);
            }
        } else {
            startInstructions(vehicleProduct, VehicleProduct.PressureType.CHECK);
        }
    }

    @Override
    public void onFavoriteToggled(String productId) {

    }

    @Override
    public void onTransactionError(String errorJson, Boolean readable) {
        if(hostActivity != null && isAdded()) {
            String title = getResources().getString(R.string.transaction_aborted_title);
            // When readable is true, the raw text is shown as the message unchanged.
            String msg = errorJson;

            // readable is a Boolean and is auto-unboxed here.
            if(!readable) {
                int errorType;

                // getInt throws JSONException both for text that is not JSON and for a missing
                // "Code" key. Either way the code becomes -999, and that value is passed to
                // ErrorMessages.
                try {
                    JSONObject jsonObject = new JSONObject(errorJson);
                    errorType = jsonObject.getInt("Code");

                } catch (JSONException e) {
                    e.printStackTrace();

                    errorType = -999;
                }

                // Codes 1017 and 117 only change the title to the card-authorization failure; the
                // message still comes from ErrorMessages.
                if(errorType == 1017 || errorType == 117)
                    title = getResources().getString(R.string.message_title_fail_authorize_card);

                msg = ErrorMessages.getMessage(errorType, getContext());
            }

            if(hostActivity != null){
                errorDialog = DialogHelper.createDialog(hostActivity,
                        title,
                        msg,
                        hostActivity.getResources().getString(R.string.ok_text),
                        v1 -> errorDialog.dismiss(), null, null);

                errorDialog.show();
            }
        }

        // Runs even when the fragment is detached and no dialog was shown, so loading never stays
        // visible after an error.
        if(hostActivity != null)
            ((ActivityNavigator)hostActivity).hideLoading();
    }

    @Override
    public void onTransactionSuccess(String transactionGuid, boolean saveTransactionGuid) {
        Station station = selectedStation;
        Pump pump = selectedPump;

        // Falls back to the Gson JSON stored in Prefs when the fields are null, for example when
        // the fragment was created without arguments.
        if(station == null) {
            Gson gson = new Gson();
            String selectedStationJson = Prefs.getString(getContext(), "selected_station");
            station = gson.fromJson(selectedStationJson, Station.class);
        }

        if(pump == null) {
            Gson gson = new Gson();
            String selectedPumpJson = Prefs.getString(getContext(), "selected_pump");
            pump = gson.fromJson(selectedPumpJson, Pump.class);
        }

        // The GUID is always passed to the refuelling screen, but it is persisted under
        // "m_transaction_guid" only when the caller asks for it.
        if(saveTransactionGuid)
            Prefs.putString(getContext(), "m_transaction_guid", transactionGuid);

        if(hostActivity != null)
            ((ActivityNavigator)hostActivity).hideLoading();

        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_station", station);
        bundle.putSerializable("selected_pump", pump);
        bundle.putString("transactionGuid", transactionGuid);

        Fragment fragment = new RefuellingFragment();
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.pull_in_right, R.anim.push_out_left,
                R.anim.pull_in_left, R.anim.push_out_right);
        // Replaces the whole content container and adds the change to the back stack, so Back
        // returns to this vehicle list with the reverse animations.
        transaction.replace(R.id.content, fragment, "REFUELLING_FRAGMENT");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is attached to an activity.
        return isAdded();
    }

    @Override
    public void enableFavoriteButton() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so hostActivity is already set when taps and callbacks arrive.
        hostActivity = getActivity();

        //noinspection ConstantConditions
        paymentStarter = new FillingAuthorizer(this, getContext());
    }

    private void startPayment(String vehicleProductId) {
        if(paymentStarter == null)
            paymentStarter = new FillingAuthorizer(this, getContext());

        // Called when the PIN screen is skipped, or for e-wallet users, instead of navigating to a
        // PIN or mileage screen.
        paymentStarter.authorize("", -1, false, vehicleProductId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 8602 is the payment screen, 2002 is the CHECK video finishing, and 2003
        // is a pressure video finishing. Any other code goes to super.
        if(requestCode == 8602) { // result of the payment screen
            navigationPending = false;

            // The payment outcome is read from the "payment_status" extra only when the result
            // code is RESULT_CANCELED. "success" authorizes with the selected vehicle's product,
            // "cancel" removes the detail fragment, and any other value does nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                if(data != null) {
                    String paymentStatus = data.getStringExtra("payment_status");
                    if(paymentStatus != null) {
                        if (paymentStatus.equals("success")) {
                            if (hostActivity != null)
                                ((ActivityNavigator) hostActivity).showLoading();

                            if(paymentStarter == null)
                                paymentStarter = new FillingAuthorizer(this, getContext());

                            // The loading screen shown just above stays visible until the
                            // authorizer reports back through onTransactionSuccess or
                            // onTransactionError.
                            paymentStarter.authorize(null, -999, false, selectedVehicle.getProductId());
                        } else {
                            if (paymentStatus.equals("cancel")) {
                                // remove the detail fragment after a cancelled payment
                                final FragmentManager fm = getFragmentManager();

                                if (fm != null) {
                                    final Fragment savedFragment = fm.findFragmentById(R.id.detail_fragment_container);

                                    if (savedFragment != null) {
                                        FragmentTransaction transaction = fm.beginTransaction();
                                        transaction.remove(savedFragment);
                                        // commitAllowingStateLoss lets the removal go through even
                                        // if the activity has already saved its state when the
                                        // result arrives.
                                        transaction.commitAllowingStateLoss();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if(requestCode == 2002) {
            // ask whether the pressure is higher or lower
            pressureDialog = DialogHelper.buildImageChoiceDialog(
                    hostActivity,
                    getString(R.string.lng_pressure_dialog_title),
                    getString(R.string.lng_pressure_dialog_body),
                    R.drawable.pressure_bigger,
                    v1 -> {
                        // Each image button dismisses the dialog and starts the video for its
                        // pressure type. The dialog is shown for a 2002 result whatever the result
                        // code was.
                        pressureDialog.dismiss();
                        startInstructions(selectedVehicle, VehicleProduct.PressureType.BIGGER);
                    },
                    R.drawable.pressure_smaller,
                    v1 -> {
                        pressureDialog.dismiss();
                        startInstructions(selectedVehicle, VehicleProduct.PressureType.SMALLER);
                    });
            pressureDialog.show();
        }
        else if(requestCode == 2003) {
            // The resultCode is not checked here, so closing the pressure video in any way counts
            // as instructed and reserves the pump.
            Prefs.putBoolean(hostActivity, "is_instructed_for_lng", true);
            reservePump(selectedPump);
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onReservationResult(String reservationResultJson, Boolean readable) {
        if((hostActivity != null) && isAdded()) {
            // Every call that arrives while the fragment is attached shows a dialog titled as a
            // reservation failure, except code 1020, which uses the transaction-aborted title.
            // Text that cannot be parsed maps to -999, as in onTransactionError.
            String title = hostActivity.getResources().getText(R.string.message_title_fail_reserve_pump).toString();
            String msg = reservationResultJson;

            if(!readable) {
                int errorType;

                try {
                    JSONObject jsonObject = new JSONObject(reservationResultJson);
                    errorType = jsonObject.getInt("Code");

                } catch (JSONException e) {
                    e.printStackTrace();

                    errorType = -999;
                }

                if(errorType == 1020)
                    title = getResources().getString(R.string.transaction_aborted_title);

                msg = ErrorMessages.getMessage(errorType, getContext());
            }

            if(hostActivity != null){
                reserveErrorDialog = DialogHelper.createDialog(hostActivity,
                        title,
                        msg,
                        hostActivity.getResources().getString(R.string.ok_text),
                        v1 -> reserveErrorDialog.dismiss(), null, null);

                reserveErrorDialog.show();
            }
        }

        // Hides loading after any reservation result, even when no dialog could be shown.
        if(hostActivity != null)
            ((ActivityNavigator)hostActivity).hideLoading();
    }
}
