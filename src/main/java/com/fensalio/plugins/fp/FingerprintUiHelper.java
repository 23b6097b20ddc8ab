/*
 * Wraps one FingerprintManager.authenticate session at a time and mirrors its progress in an icon
 * and a status text. mCancellationSignal serves as the listening flag. It is set by startListening
 * and cleared by success, by a reported error or by stopListening. Because of this, an error that
 * arrives after the field was cleared is dropped. The builder only holds the manager, so the
 * dialog can supply its views once they have been inflated.
 */
package com.fensalio.plugins.fp;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.mb.sogebank.R;

/**
 * Listens for a fingerprint and shows the state in an icon and a status text. An accepted finger
 * and an error end the listening and reach the Callback; a finger that is not recognized only
 * shows it, so the user can try again.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError(int errorCode, CharSequence errString);
    }

    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerprintManager;

        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
            mFingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(ImageView icon, TextView status, Callback callback) {
            return new FingerprintUiHelper(mFingerprintManager, icon, status, callback);
        }
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mStatus;
    private final Callback mCallback;
    /**
     * Non-null only while a session started by startListening has not yet ended.
     */
    private CancellationSignal mCancellationSignal;

    private FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mStatus = status;
        mCallback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // A new signal is made each time because a cancelled CancellationSignal stays cancelled.
        mCancellationSignal = new CancellationSignal();
        // With flags 0 and no Handler, the manager delivers the callbacks on its default handler.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        showState(R.drawable.fingerprint_icon, mStatus.getResources().getString(R.string.fingerprint_hint));
    }

    /**
     * The error the cancel brings is not reported: the listening was ended on purpose.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            // The field is cleared before cancel, so the onAuthenticationError that the
            // cancellation triggers finds it null and returns at the guard.
            CancellationSignal signal = mCancellationSignal;
            mCancellationSignal = null;
            signal.cancel();
        }
    }

    private void showState(int icon, CharSequence status) {
        mIcon.setImageResource(icon);
        mStatus.setText(status);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The session has ended, so a later stopListening, for example from onPause, has nothing
        // to cancel.
        mCancellationSignal = null;
        showState(R.drawable.fingerprint_success, mStatus.getResources().getString(R.string.fingerprint_success));
        mCallback.onAuthenticated(result);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Drops errors after the session has ended, which includes the cancellation raised by
        // stopListening.
        if (mCancellationSignal == null)
            return;
        // Any other error ends the session, so it is reported once and listening does not
        // continue.
        mCancellationSignal = null;
        showState(R.drawable.fingerprint_error, errString);
        mCallback.onError(errorCode, errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help messages leave the session running. The user sees the hint and can try again.
        showState(R.drawable.fingerprint_error, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // An unrecognized finger only updates the view. The session stays active, so neither the
        // Callback nor the signal changes.
        showState(R.drawable.fingerprint_error, mStatus.getResources().getString(R.string.fingerprint_not_recognized));
    }
}
