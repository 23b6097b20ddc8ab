/*
 * A Cordova activity loads the main web app, or an error page when SplashForm passes an error
 * message, preferring locally extracted files over assets. In diagnostic builds it also logs
 * crashes and overlays a button to send the logs.
 */
package com.fensalio.cordova;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;

public class StandAlone extends CordovaActivity {

	public static final String ERROR_TAG = "ERROR_TAG";
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The new handler logs the crash and then passes it to the previous handler, so the
        // default crash behavior still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler (new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
              if (SplashForm.mDoLog)
                BuiltInLogger2.addErr(StandAlone.this, ex);
              if (previous != null)
                previous.uncaughtException(thread, ex);
            }
        });
        
        init();
        
        String lErrorMessage = getIntent().getStringExtra(ERROR_TAG);
        String lStartPage="index.html";
        if(lErrorMessage!=null){
        	// The message is URL-encoded into the query string, so "a b" becomes err_msg=a+b. An
        	// empty message still selects the error page.
        	lStartPage="error.html?err_msg="+URLEncoder.encode(lErrorMessage);
        }
        
        File lstartFile = Utils.getLocal(this, lStartPage);
        if (lstartFile != null)
        	loadUrl("file://"+lstartFile.getAbsolutePath());
        else
        	loadUrl("file:///android_asset/"+lStartPage);
        
        // The log button is added on top of the existing content view, in a vertical layout of
        // fixed button size.
        if (SplashForm.mDoLog)
            {
            	BuiltInLogger2.addLog(this, "DIAG BUILD started");
            	LinearLayout lLayout = new LinearLayout(this);
                lLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lButtonParams =
                        new LinearLayout.LayoutParams(400, 200);
                lButtonParams.setMargins(250, 20, 30, 20);
                Button sendLog=new Button(this);
                sendLog.setText("Send logs");
                sendLog.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        BuiltInLogger2.sendLogFiles(StandAlone.this, "Logs",true,false);
                    }});
                lLayout.addView(sendLog, lButtonParams);
            	((ViewGroup) findViewById(android.R.id.content)).addView(lLayout); 
            }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    private void sendMessageToUi()
    {
    }
}
