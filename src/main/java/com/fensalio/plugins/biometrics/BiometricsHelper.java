/*
 * Shows a strong-biometric prompt bound to a Signature and, once the user authenticates, signs the
 * configured text and reports the hex signature through an AuthListener. showBiometricPrompt
 * builds the prompt from a BiometricConfig, and the callback made by getAuthenticationCallback
 * maps each prompt outcome to one listener method.
 */
package com.fensalio.plugins.biometrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.fensalio.plugins.EncodeDecode;
import com.fensalio.plugins.fp.AuthListener;
import com.fensalio.plugins.fp.FpChecker;

import java.security.Signature;
import java.security.SignatureException;

public class BiometricsHelper {

    /**
     * Returns false without querying BiometricManager when FpChecker rejects the device. The
     * BiometricManager query checks the BIOMETRIC_STRONG level, which signing with a CryptoObject
     * needs.
     */
    public static boolean canAuthenticateWithStrongBiometrics(Context context) {
        if (!FpChecker.fpSupported(context)) {
            return false;
        }
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * The listener and data are captured by the returned callback, so each prompt carries its own
     * pair.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback(AuthListener authListener, String dataToSign) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Both the negative button and a user cancel become onCanceled; every other error
                // code goes to onError unchanged.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED)
                    authListener.onCanceled();
                else
                    authListener.onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Without a signature in the crypto object there is nothing to sign, so the error
                // is reported with code 1 and empty text.
                if (result.getCryptoObject() == null || result.getCryptoObject().getSignature() == null) {
                    authListener.onError(1, "");
                    return;
                }
                try {
                    Signature signature = result.getCryptoObject().getSignature();
                    // getBytes uses the platform default charset, so for non-ASCII text the signed
                    // bytes depend on it.
                    signature.update(dataToSign.getBytes());
                    byte [] sigData = signature.sign();
                    authListener.onSigned(EncodeDecode.encodeHexString(sigData));
                } catch (SignatureException e) {
                    authListener.onException(e);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

            }
        };
    }

    public void showBiometricPrompt(BiometricConfig config) {

        BiometricPrompt.AuthenticationCallback callback = getAuthenticationCallback(config.authListener, config.dataToSign);
        BiometricPrompt biometricPrompt = new BiometricPrompt(config.activity, callback);

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setDescription(config.Description)
                        .setTitle(config.Title)
                        .setSubtitle(config.Subtitle)
                        .setNegativeButtonText(config.Cancel)
                        .build();

        // The Signature must already be initialised for signing with a key that needs biometric
        // authentication; the prompt unlocks that same object and hands it back in the result.
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(config.signature));
    }
}
