/*
 * Plain holder for everything showBiometricPrompt reads: prompt texts, host activity, the
 * Signature to unlock, the data to sign and the listener.
 */
package com.fensalio.plugins.biometrics;

import androidx.fragment.app.FragmentActivity;

import com.fensalio.plugins.fp.AuthListener;

import java.security.Signature;

public class BiometricConfig {
    public String dataToSign;
    public Signature signature;
    public AuthListener authListener;
    public String Title;
    public String Subtitle;
    public String Description;
    public String Cancel;
    public FragmentActivity activity;
}
