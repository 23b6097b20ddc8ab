/*
 * Declares an empty class whose instances carry no state or behaviour.
 */
package com.google.cloud.android.speech;

public class SpeechService {

    public SpeechService() {
    }
}
