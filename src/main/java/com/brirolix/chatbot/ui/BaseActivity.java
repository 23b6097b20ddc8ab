package com.brirolix.chatbot.ui;

import android.app.Activity;
import android.os.Bundle;

import com.brirolix.chatbot.utils.TopExceptionHandler;

/**
 * The Activity the chatbot screens extend. It installs TopExceptionHandler once, so their crashes
 * are logged before they reach the previous handler.
 */
public class BaseActivity extends Activity {
    public static boolean mDoLogging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(getApplicationContext()));
    }
}
