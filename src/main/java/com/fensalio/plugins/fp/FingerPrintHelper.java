/*
 * Runs fingerprint authentication for a Cordova call: it checks for hardware and enrolled
 * fingerprints, generates a keystore key that needs user authentication, initialises a Cipher with
 * it and shows FingerprintAuthenticationDialogFragment with that Cipher as the crypto object. The
 * dialog reports back through the OnAuthenticationCallback methods, which answer the stored
 * CallbackContext. isSupported must run first and return true, because it is the only place that
 * creates the FingerPrintModule supplying the FingerprintManager, KeyStore, KeyGenerator and
 * Cipher. Every outcome, failures included, is sent with success() and told apart by its integer
 * code.
 */
package com.fensalio.plugins.fp;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;

/**
 * Cordova helper which runs the Android M Fingerprint API.
 */
public class FingerPrintHelper implements OnAuthenticationCallback {

    /**
     * NO_FP_REGISTERED is also sent when the cipher cannot be set up, not only when no fingerprint
     * is enrolled.
     */
    public static final int NO_FP_REGISTERED = 1;
    public static final int AUTHENTICATE_SUCCESS = 2;
    public static final int AUTHENTICATE_FAILURE = 3;
    public static final int USER_CANCELS = 4;

    private Activity mContext = null;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator = null;
    private Cipher mCipher = null;
    /**
     * MODE_ANDROID is the only mode, so authenticate always takes the Android path.
     */
    private int mMode = MODE_ANDROID;
    private FingerPrintModule mModule = null;
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private static final String KEY_NAME = "fensalio_authenticate_key";

    /**
     * Dialog texts handed to the fragment; replaced by each authenticate call.
     */
    private Properties mLanguagePack = new Properties();
    /**
     * Holds the caller of the latest authenticate call; later dialog results answer only this one.
     */
    private CallbackContext mCallbackContext;
    private static final int MODE_ANDROID = 1;

    public FingerPrintHelper(Activity context) {
        this.mContext = context;
    }

    /**
     * Returns false below API 23, where FingerprintManager does not exist, and on any error while
     * reading the service; catching Throwable also covers class-loading errors.
     */
    public boolean isSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            FingerprintManager fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager.isHardwareDetected()) {
                // Creating the module here is a side effect that the rest of the class relies on.
                mModule = new FingerPrintModule(mContext);
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public void authenticate(CallbackContext callbackContext, Properties lp) {
        mCallbackContext = callbackContext;
        mLanguagePack = lp;
        if (mMode == MODE_ANDROID) {
            performFpViaAndroid();
            return;
        }

    }

    private void performFpViaAndroid() {
        if (!mModule.providesFingerprintManager(mContext).hasEnrolledFingerprints()) {
            mCallbackContext.success(NO_FP_REGISTERED);
            return;
        }
        // A new key is generated before every attempt, then the cipher is initialised with it.
        createKey();
        boolean result = initCipher();
        if (result) {
            FingerprintAuthenticationDialogFragment fragment
                    = new FingerprintAuthenticationDialogFragment();
            fragment.setCallBack(this, mLanguagePack);
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
            fragment.setStage(
                    FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            // The result comes back later through onAuthenticated, onDismiss or onError.
            fragment.show(mContext.getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            mCallbackContext.success(NO_FP_REGISTERED);
        }
    }

    private boolean initCipher() {
        try {
            // Loading with null refreshes the keystore's entries so getKey can find the key
            // createKey just stored.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            // The Cipher is made once and re-initialised on every call.
            if (mCipher == null) {
                mCipher = providesCipher(mKeyStore);
            }
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException e) {
            // The listed keystore and key errors end the call with a RuntimeException; any other
            // exception is swallowed and reported as false.
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (UnrecoverableKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (Exception e) {
        }
        return false;
    }

    public KeyStore providesKeystore() {
        return mModule.providesKeystore();
    }

    public KeyGenerator providesKeyGenerator() {
        return mModule.providesKeyGenerator();
    }

    public Cipher providesCipher(KeyStore keyStore) {
        return mModule.providesCipher(keyStore);
    }

    public void createKey() {
        // Generate a key that requires user authentication and store it in the Android Keystore.
        try {
            if (mKeyStore == null) {
                mKeyStore = providesKeystore();
            }
            if (mKeyGenerator == null) {
                mKeyGenerator = providesKeyGenerator();
            }
            mKeyStore.load(null);
            // CBC with PKCS7 padding for both encryption and decryption; the generator's algorithm
            // comes from the module.
            mKeyGenerator.init(new
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // Generating under KEY_NAME again replaces the key stored under that alias, so a key
            // from an earlier attempt is not reused.
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void onAuthenticated() {
        // The null checks cover a dialog result arriving before any authenticate call has set the
        // context.
        if (mCallbackContext != null)
            mCallbackContext.success(AUTHENTICATE_SUCCESS);
    }

    @Override
    public void onDismiss() {

        if (mCallbackContext != null)
            mCallbackContext.success(USER_CANCELS);
    }

    @Override
    public void onError() {
        if (mCallbackContext != null)
            mCallbackContext.success(AUTHENTICATE_FAILURE);
    }
}
