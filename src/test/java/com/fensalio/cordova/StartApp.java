package com.fensalio.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.fensalio.hbankclient.SplashScreen;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: does the host's part under Robolectric. It grants the declared permissions,
 * starts SplashScreen as the launcher would, with the bank server stand-in serving the folder given
 * by -Dbank.folder, stubs/bank by default (-Dbank.down=true leaves it stopped), prints each page the WebViews load and
 * the screen start-up ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("bank.folder");
        BankServerStub server = new BankServerStub(new File(folder != null ? folder : "stubs/bank"));
        server.install();
        if (Boolean.getBoolean("bank.down"))
            server.stop();
        StartUpTest.grant();

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        WebView web = splash.findViewById(com.mb.sogebank.R.id.appView);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        String shown = null;
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (!url.equals(shown))
                System.out.println("SplashScreen loads " + (shown = url));
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        if (next == null)
            throw new AssertionError("start-up did not finish");
        Activity app = Robolectric.buildActivity(StandAlone.class, next).setup().get();
        SystemWebView view = StartUpTest.find(app.findViewById(android.R.id.content), SystemWebView.class);
        System.out.println("StandAlone loads " + shadowOf(view).getLastLoadedUrl());
        System.out.println("Ended on " + app.getClass().getSimpleName());
        server.stop();
    }
}
