/*
 * Runs one prepared OkHttp request off the main thread and hands back its outcome. doInBackground
 * executes the call on the AsyncTask worker thread and stores the body bytes in mResult or any
 * failure in mError. onPostExecute then passes both to the listener on the UI thread, so a
 * listener should check err before using ans.
 */
package com.brirolix.chatbot.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.brirolix.chatbot.ui.BaseActivity;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseServerCall extends AsyncTask<Void, String, Void> {
    public interface OnTaskComplete {
        public void onFinished(byte[] ans, Exception err);
    }

    protected Request mRequest;
    protected OnTaskComplete mTaskListener;
    protected Exception mError;
    protected byte[] mResult;
    protected Call mCurCall;
    protected Context mCtx;

    public BaseServerCall(Context ctx, Request req, OnTaskComplete listener) {
        super();
        mRequest = req;
        mTaskListener = listener;
        mCtx = ctx;
    }

    @Override
    protected void onPostExecute(Void res) {
        if (mTaskListener != null) mTaskListener.onFinished(mResult, mError);
    }

    /**
     * Subclasses can override this to supply a configured client; the default builds a fresh
     * client for each call.
     */
    protected OkHttpClient getClient() {
        return createOkClient();
    }

    @Override
    protected Void doInBackground(Void... p) {
        try {
            mCurCall = getClient().newCall(mRequest);
            if (BaseActivity.mDoLogging)
                Logger.addLogE(mCtx, "calling:\n" + mRequest.toString());
            Response resp = mCurCall.execute();
            // A non-2xx status becomes an exception carrying the status message, so the listener
            // gets a null result and a non-null error.
            if (!resp.isSuccessful()) {
                resp.close();
                throw new Exception(resp.message());
            }

            mResult = resp.body().bytes();

        } catch (Exception exc) {
            mError = exc;
        }
        return null;
    }

    public static OkHttpClient createOkClient() {
        return new OkHttpClient.Builder().build();
    }
}
