/*
 * A single static check over BiometricManager that takes any Context.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;

import androidx.biometric.BiometricManager;

/**
 * Checks whether the device offers biometric unlock, so that a PIN can be stored for it.
 */
public final class BiometricsChecker {

    private BiometricsChecker() {
    }

    public static boolean hasBiometrics(Context context) {
        // Any status other than success, such as no hardware or nothing enrolled, gives false. The
        // weak level accepts strong sensors too.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
