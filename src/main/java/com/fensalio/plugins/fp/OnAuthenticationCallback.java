/*
 * Three outcomes an authentication flow reports: authenticated, error, or dismissed.
 */
package com.fensalio.plugins.fp;

public interface OnAuthenticationCallback {
    void onAuthenticated();
    void onError();
    void onDismiss();
}
