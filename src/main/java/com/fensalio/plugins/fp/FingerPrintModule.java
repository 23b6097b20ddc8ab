/*
 * Creates the platform objects that fingerprint authentication needs: the FingerprintManager
 * system service, the Android key store, an AES key generator bound to that store, and an AES
 * cipher. Each lookup that declares a checked exception has it wrapped in a RuntimeException, so
 * callers need no try block. Each call returns a new instance.
 */
package com.fensalio.plugins.fp;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Provides the fingerprint manager and the Android key store objects FingerPrintHelper works with.
 */
public class FingerPrintModule {
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public FingerPrintModule(Context context) {
    }

    public FingerprintManager providesFingerprintManager(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }

    public KeyStore providesKeystore() {
        try {
            // The returned store is not yet loaded. KeyStore requires load(null) before keys can
            // be read from it.
            return KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    public KeyGenerator providesKeyGenerator() {
        try {
            // With the Android key store as provider, the keys this generator creates are kept in
            // that store.
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    /**
     * AES/CBC/PKCS7Padding, the modes FingerPrintHelper.createKey gives the key.
     */
    public Cipher providesCipher(KeyStore keyStore) {
        try {
            // Keys made by the generator above can be used with this cipher only if they were
            // created with the same block mode and padding.
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }
}
