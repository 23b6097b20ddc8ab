/*
 * Receives the outcome of a signing attempt: signature, error, exception or cancel.
 */
package com.fensalio.plugins.fp;

public interface AuthListener {
    void onSigned(String signature);

    void onError(int errorCode, CharSequence errString);

    void onException(Exception e);

    void onCanceled();


}
