/*
 * Logs any uncaught exception to the app's log file, then hands it to whichever default handler
 * was installed when this object was built. The normal crash handling therefore still runs, even
 * if logging fails.
 */
package com.brirolix.chatbot.utils;

import android.content.Context;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultUEH;
    Context mCtx;
    // constructor
    public TopExceptionHandler(Context ctx){
        mCtx=ctx;
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        try {
            Logger.addLogE(mCtx,"General Exception",e);
        }catch(Exception exc){

        }
        mDefaultUEH.uncaughtException(t, e);

    }
}
