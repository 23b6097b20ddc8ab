/*
 * Dialog fragment that listens for a fingerprint through FingerprintUiHelper and, on success,
 * signs a stored string with the Signature from its CryptoObject, reporting the hex result or the
 * failure to an AuthListener. setCryptoObject must be called before the dialog is shown, because
 * onResume starts listening with that object and every result path calls the listener. Listening
 * runs only between onResume and onPause, and every outcome the dialog handles ends by dismissing
 * it.
 */
package com.fensalio.plugins.fp;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mb.sogebank.R;
import com.fensalio.plugins.EncodeDecode;

import java.security.Signature;

public class FingerPrintAuthKeyDialog extends DialogFragment implements FingerprintUiHelper.Callback {
    private Button mCancelButton;
    private View mFingerprintContent;

    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * Made in onCreate from the system FingerprintManager, then used in onCreateView to bind the
     * icon and status views.
     */
    FingerprintUiHelper.FingerprintUiHelperBuilder mFingerprintUiHelperBuilder;
    private AuthListener mAuthListener;
    private FingerprintManager.CryptoObject mCryptoObject;
    private String mSigData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFingerprintUiHelperBuilder = new FingerprintUiHelper.FingerprintUiHelperBuilder(getActivity().getSystemService(FingerprintManager.class));

        // 配置对话框保留最新的屏幕的实例发生变化。我们保持指纹监听器在设备旋转，确保用户可以做指纹登录没有提及旋转。
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.sign_in));
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        mCancelButton = v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel tells the listener before dismissing, since no fingerprint result will
                // arrive for this dialog.
                mAuthListener.onCanceled();
                dismiss();
            }
        });
        mFingerprintContent = v.findViewById(R.id.fingerprint_container);

        mFingerprintUiHelper = mFingerprintUiHelperBuilder.build(
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status), this);
        // changes the button text for "Cancel"
        mCancelButton.setText(R.string.cancel);
        mFingerprintContent.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting here after each pause resumes scanning when the dialog returns to the
        // foreground, for example after a rotation with the retained instance.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Stores the object to listen with, the text to sign and the listener; without this call all
     * three fields stay null.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject object, String sigData, AuthListener authListener) {
        mCryptoObject = object;
        mSigData = sigData;
        mAuthListener = authListener;
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        try {
            Signature sig = mCryptoObject.getSignature();
            // The text is converted with the platform default charset before signing, and the
            // signature bytes are hex-encoded for the listener.
            sig.update(mSigData.getBytes());
            byte[] sigData = sig.sign();
            mAuthListener.onSigned(EncodeDecode.encodeHexString(sigData));
            dismiss();
        } catch (Exception e) {
            mAuthListener.onException(e);
            dismiss();
        }
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        mAuthListener.onError(errorCode, errString);
        dismiss();

    }

}
