package com.zenvoto.mobile_terminal.utils;

import android.content.Context;

import androidx.biometric.BiometricManager;

/**
 * Checks the connection to the device's biometric sensor: whether a PIN can be stored for biometric unlock.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    public static boolean hasBiometrics(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
