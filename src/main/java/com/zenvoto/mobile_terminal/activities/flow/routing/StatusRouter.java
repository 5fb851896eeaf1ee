package com.zenvoto.mobile_terminal.activities.flow.routing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.mtbwahr.mtbtankapp.R;

import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.model.response.Pump;
import app.model.response.Station;

/**
 * Maps a backend transaction status to a MainActivity intent whose FRAGMENT_IN_FLOW extra names
 * the screen to show.
 */
public class StatusRouter {

    /** Creates the appropriate intent for the given status */
    public static Intent buildStatusIntent(Activity activity, String transactionStatus, String transGuid, String matchCode, Station station, Pump pump){
        Bundle bundle = new Bundle();
        // Read once and used both by the indoor mobile-auth stage and the pump reservation stage.
        boolean requestMileage = Prefs.getBoolean(activity, "request_mileage");
        Intent intent = new Intent(activity, MainActivity.class);

        // Determine which fragment to forward to, and pass proper information // -1 means didn't match pattern
        int response_stage = -1;
        // A null status throws NullPointerException here. An unlisted status leaves the stage at
        // -1, which leads to the stations list.
        switch (transactionStatus) {
            case "INDOOR_RESERVED":
                response_stage = 0;
                break;
            case "WAITING_FOR_MOBILEAUTH_RESPONSE":
                response_stage = 1;
                break;
            case "WAITING_FOR_RECEIPT":
                response_stage = 2;
                break;
            case "PUMP_RESERVED":
                response_stage = 3;
                break;
            case "STARTED":
                response_stage = 4;
                break;
            case "TRIGGER_PULLED":
                response_stage = 5;
                break;
            case "COMPLETED":
                response_stage = 6;
                break;
            case "RECEIPT_RECEIVED":
                response_stage = 7;
                break;
        }
        // Any case that breaks instead of returning falls through to the stations list, keeping
        // whatever extras were already added to the bundle.
        switch (response_stage) {
            // Indoor reservation: show the QR code for the match code
            case 0:
            {
                // If user doesn't have a match code, present them with the stations
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null")) {
                    // The literal text "null" counts as a missing match code, the same as null or
                    // empty.
                    break;
                }
                else {
                    bundle.putSerializable("selected_station", station);
                    bundle.putString("transaction_match_code", matchCode);
                    bundle.putString("environment_in_use", "indoor");
                    bundle.putString("FRAGMENT_IN_FLOW", "QRCODE_FRAGMENT");
                    intent.putExtras(bundle);
                    return intent;
                }
            }
            // Forward customer to PIN code or mileage, depending on mileage request
            case 1:
            {
                // If user doesn't have a match code, present them with the stations
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null")) {
                    break;
                }
                else {
                    bundle.putSerializable("selected_station", station);
                    bundle.putString("transaction_match_code", matchCode);
                    bundle.putString("environment_in_use", "indoor");

                    // The mileage screen comes before the PIN screen when mileage is requested.
                    if ( requestMileage == false )
                        bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                    else
                        bundle.putString("FRAGMENT_IN_FLOW", "MILEAGE_FRAGMENT");
                    intent.putExtras(bundle);
                    return intent;
                }
            }
            // Waiting for receipt: PIN code screen flagged as waiting for the receipt
            case 2: {
                // If user doesn't have a match code, present them with the stations
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null")) {
                    break;
                } else {
                        bundle.putSerializable("selected_station", station);
                        bundle.putString("transaction_match_code", matchCode);
                        bundle.putString("environment_in_use", "indoor");
                        // Only this stage sets waiting_for_receipt, and it reuses the PIN screen.
                        bundle.putBoolean("waiting_for_receipt", true);
                        bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                        intent.putExtras(bundle);
                        return intent;
                    }
            }
            // Reserving pump stage - needs pin code, if enabled
            case 3:{
                String paymentType = Prefs.getString(activity, "payment_type_value");
                // Only fuel card payments get a PIN or mileage screen here. Other payment types go
                // to the stations list.
                if (paymentType.equals(ApiConfig.PaymentType.FUEL_CARD_PAYMENT.name())) {
                    // Station and pump are added only when both are present, so the receiving
                    // screen must handle their absence.
                    if (station != null && pump != null) {
                        bundle.putSerializable("selected_station", station);
                        bundle.putSerializable("selected_pump", pump);
                    }
                    boolean flag = Prefs.getBoolean(activity,"ignore_pin_flag");
                    if (!requestMileage) {
                        if (flag) {
                            // When the PIN is skipped, the station and pump already put in the
                            // bundle travel with the stations-list intent.
                            break;
                        }
                        bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                    } else {
                        // With mileage requested, ignore_pin_flag is not checked, so the mileage
                        // screen is always shown.
                        bundle.putString("FRAGMENT_IN_FLOW", "MILEAGE_FRAGMENT");
                    }


                    intent.putExtras(bundle);
                    return intent;
                } else{
                    break;
                }
            }
            // Refuelling started
            case 4:
            {
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                // The status extra carries the localized display text from resources, not the raw
                // status code.
                bundle.putString("status", activity.getResources().getString(R.string.started_status));
                // Stages 4 to 6 differ only in this status text. All of them open the refuelling
                // screen with the transaction GUID.
                bundle.putString("transactionGuid", transGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                intent.putExtras(bundle);
                return intent;
            }
            // Built for trigger pulled, customer is actively dispensing into vehicle
            case 5: {
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                bundle.putString("status", activity.getResources().getString(R.string.trigger_pulled_status));
                bundle.putString("transactionGuid", transGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                intent.putExtras(bundle);
                return intent;
            }
            // Refuelling completed
            case 6: {
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                bundle.putString("status", activity.getResources().getString(R.string.completed_status));
                bundle.putString("transactionGuid", transGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                intent.putExtras(bundle);
                return intent;
            }
            // Receipt has been received, shows the receipt
            case 7: {
                // The receipt screen gets no station, pump, match code or GUID extras.
                bundle.putString("FRAGMENT_IN_FLOW", "RECEIPT_FRAGMENT");
                intent.putExtras(bundle);
                return intent;
            }
        }
        // Unknown status, missing match code or other payment type: returns default screen, stations list
        return buildStationsTabsIntent(intent, bundle);
    }
    /** Sets up the bundle and intent for the stations view tabs fragment, and returns it */
    private static Intent buildStationsTabsIntent(Intent intent, Bundle bundle) {
        bundle.putString("FRAGMENT_IN_FLOW", "STATIONS_VIEW_TABS_FRAGMENT");
        intent.putExtras(bundle);
        return intent;
    }
}
