/*
 * Reports whether fingerprint sign-in can be offered. It returns true only on API 23 or later,
 * when both system services exist, a secure lock screen is set and at least one fingerprint is
 * enrolled.
 */
package com.fensalio.plugins.fp;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Checks whether fingerprint sign-in can be offered; one instance is cached in mInstance.
 */
public class FpChecker {
    KeyguardManager mKeyguardManager;
    FingerprintManager mFingerprintManager;
    static FpChecker mInstance;

    private FpChecker(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeyguardManager = ctx.getSystemService(KeyguardManager.class);
            mFingerprintManager = ctx.getSystemService(FingerprintManager.class);
        }
        mInstance = this;
    }

    public static boolean fpSupported(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            // The instance is created on the first call and reused, so later calls keep the
            // services obtained from the first Context passed.
            if (mInstance == null) mInstance = new FpChecker(ctx);
            if (mInstance.mKeyguardManager == null || mInstance.mFingerprintManager == null) return false;
            if (!mInstance.mKeyguardManager.isKeyguardSecure()) return false;
            if (!mInstance.mFingerprintManager.hasEnrolledFingerprints()) return false;
            return true;
        }
    }

}
