/*
 * Connects a FingerprintUiHelper to the dialog's lifecycle: listening starts on each resume and
 * stops on each pause. Each final outcome becomes one call on OnAuthenticationCallback, followed
 * by dismissal. Callers set the callback, the texts and the crypto object before the dialog is
 * shown. onCreateView builds the helper, so onResume and onPause rely on the view having been
 * created first.
 */
package com.fensalio.plugins.fp;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mb.sogebank.R;

import java.util.Properties;

/**
 * Fingerprint dialog for FingerPrintHelper: an accepted finger calls onAuthenticated, an error
 * onError and the cancel button onDismiss. The texts "title" and "cancel" come from the
 * Properties where given.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT
    }

    /**
     * The cancel handler and both helper callbacks call this field directly, so it must be set
     * before the dialog appears.
     */
    private OnAuthenticationCallback mCallback;
    /**
     * Starts as an empty Properties, so each getProperty call falls back to the string resource.
     * Passing null to setCallBack keeps this default.
     */
    private Properties mTexts = new Properties();
    /**
     * Passed to FingerprintManager.authenticate on every resume. The same object is reused after a
     * pause.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintUiHelper mFingerprintUiHelper;

    public void setCallBack(OnAuthenticationCallback callback, Properties texts) {
        mCallback = callback;
        if (texts != null)
            mTexts = texts;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, and with it every field set through the setters, is kept across
        // configuration changes such as rotation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates its dialog before onCreateView runs, so getDialog is available
        // here.
        getDialog().setTitle(mTexts.getProperty("title", getString(R.string.sign_in)));
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        Button cancel = v.findViewById(R.id.cancel_button);
        cancel.setText(mTexts.getProperty("cancel", getString(R.string.cancel)));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismissal. Dismissing removes the fragment, which
                // pauses it and so stops the listening.
                mCallback.onDismiss();
                dismiss();
            }
        });
        // The helper is built from these views. onResume and onPause use this field, so it exists
        // only after the view is created.
        mFingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(
                getActivity().getSystemService(FingerprintManager.class)).build(
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status), this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening restarts on every resume, for example after the user comes back from another
        // app, and each restart gets a new cancellation signal.
        if (mStage == Stage.FINGERPRINT)
            mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The error that the cancellation raises is dropped by the helper, so pausing never
        // reaches onError.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        // The helper clears its signal before calling here, so the dismissal's pause has nothing
        // left to cancel.
        mCallback.onAuthenticated();
        dismiss();
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        mCallback.onError();
        dismiss();
    }
}
