package com.fensalio.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fensalio.hbankclient.SplashScreen;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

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

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        WebView web = splash.findViewById(com.mb.sogebank.R.id.appView);
        String shown = shadowOf(web).getLastLoadedUrl();
        System.out.println("SplashScreen loads " + shown);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // the user grants what the app asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        StartUpTest.grant();
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
            } else
                looper.runOneTask();
            String url = shadowOf(web).getLastLoadedUrl();
            if (!url.equals(shown))
                System.out.println("SplashScreen loads " + (shown = url));
            next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() == null)
                next = null; // the permission prompt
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
