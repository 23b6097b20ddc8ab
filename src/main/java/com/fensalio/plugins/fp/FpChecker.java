package com.fensalio.plugins.fp;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Checks whether fingerprint sign-in can be offered; one instance is cached in _this.
 */
public class FpChecker {
    KeyguardManager mKeyguardManager;
    FingerprintManager mFingerprintManager;
    static FpChecker _this;

    private FpChecker(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeyguardManager = ctx.getSystemService(KeyguardManager.class);
            mFingerprintManager = ctx.getSystemService(FingerprintManager.class);
        }
        _this = this;
    }

    /**
     * True only on API 23 or later with a secure lock screen and at least one enrolled
     * fingerprint.
     */
    public static boolean fpSupported(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            // Only the first Context passed builds the cached managers; later contexts are
            // ignored.
            if (_this == null) _this = new FpChecker(ctx);
            if (_this.mKeyguardManager == null || _this.mFingerprintManager == null) return false;
            if (!_this.mKeyguardManager.isKeyguardSecure()) return false;
            if (!_this.mFingerprintManager.hasEnrolledFingerprints()) return false;
            return true;
        }
    }

}
