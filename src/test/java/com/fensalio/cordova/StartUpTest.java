/*
 * Robolectric tests of the app start: SplashScreen requests permissions, loads splash.html,
 * handshakes with a local server serving a temp folder, applies content updates and hands over to
 * StandAlone, or to StandAlone's error page when the server is down. Each test starts a fresh
 * server over a new temp folder and resets the static cookie and logging flag, then drives the
 * main looper with waitForStart until another activity starts. Further tests cover launch extras,
 * the permission refusal path, diagnostic logging with crash handling, and the video call screen;
 * grant and find are also used by StartApp.
 */
package com.fensalio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.fensalio.hbankclient.SplashScreen;
import com.fensalio.plugins.EncodeDecode;
import com.fensalio.video.VideoCallActivity;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The permissions the splash screen asks for; grant hands out all of them, and the refusal
     * test checks the request has the same count.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.USE_FINGERPRINT,
            Manifest.permission.USE_BIOMETRIC};

    File mFolder;
    BankServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mFolder = Files.createTempDirectory("bank").toFile();
        // Installed before any activity is built, so the first request of start-up already reaches
        // it.
        mServer = new BankServerStub(mFolder);
        mServer.install();
        // The cookie is static and set by a successful handshake, so it is cleared to keep tests
        // independent.
        SplashForm.mCookie = null;
        SplashForm.mDoLog = false;
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The static HTTP client is cleared so no test reuses one built during an earlier test.
        HttpRequest.mClient = null;
        SplashForm.mDoLog = false;
    }

    /**
     * Grants every permission in PERMISSIONS to the application under test.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper, time included, until the activity starts another one. */
    static Intent waitForStart(android.app.Activity activity) throws InterruptedException {
        // Each round sleeps 20 ms of real time for background threads and then runs 100 ms of
        // main-looper time, giving up after about 4 s real and 20 s looper time.
        for (int i = 0; i < 200; i++) {
            // Peeking leaves the intent in the shadow's queue, so later reads still find it.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("nothing started");
    }

    static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void appStartUnzipsHandshakesUpdatesAndOpensIndex() throws Exception {
        // The server offers version 1.1 and an update zip named for the step from 1.0 to 1.1,
        // whose base_props.prop gives that CONTENT_VERSION.
        Files.write(new File(mFolder, "version.txt").toPath(), "1.1".getBytes());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mFolder, "www_1.0_1.1.zip")))) {
            zip.putNextEntry(new ZipEntry("base_props.prop"));
            zip.write("CONTENT_VERSION=1.1\n".getBytes());
            zip.putNextEntry(new ZipEntry("news.html"));
            zip.write("<p>new</p>".getBytes());
        }
        grant();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        File root = Utils.getLocalWebRoot(splash);
        WebView web = splash.findViewById(com.mb.sogebank.R.id.appView);
        // The splash page is loaded from the local web root, not from the server.
        assertEquals("file://" + new File(root, "splash.html").getAbsolutePath(), lastUrl(web));
        // Start-up proceeds once the splash page reports it has finished loading.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        Intent next = waitForStart(splash);
        // The cookie the app keeps is the session the server issued last.
        assertEquals(mServer.mLastSession, SplashForm.mCookie);
        // index.html comes from the content already in the web root and news.html from the update
        // zip.
        assertTrue(new File(root, "index.html").exists());
        assertTrue(new File(root, "news.html").exists());
        // update.html, once loaded, is given the new content version
        assertEquals("javascript:setMsg(\"1.1\")", lastUrl(web));
        assertEquals(StandAlone.class.getName(), next.getComponent().getClassName());

        // StandAlone is built from the very intent the splash screen started and opens index.html
        // from the local root.
        StandAlone app = Robolectric.buildActivity(StandAlone.class, next).setup().get();
        SystemWebView view = find(app.findViewById(android.R.id.content), SystemWebView.class);
        assertEquals("file://" + new File(root, "index.html").getAbsolutePath(), lastUrl(view));
    }

    @Test
    public void failingHandshakeOpensTheErrorPage() throws Exception {
        // With the server stopped the handshake fails, yet start-up still ends in StandAlone, with
        // an error message under ERROR_TAG that becomes the err_msg query of error.html.
        mServer.stop();
        grant();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = waitForStart(splash);
        assertEquals(StandAlone.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra(StandAlone.ERROR_TAG));

        StandAlone app = Robolectric.buildActivity(StandAlone.class, next).setup().get();
        String url = lastUrl(find(app.findViewById(android.R.id.content), SystemWebView.class));
        assertTrue(url, url.startsWith("file://" + new File(Utils.getLocalWebRoot(app), "error.html?err_msg=").getAbsolutePath()));
    }

    @Test
    public void notificationExtrasBecomeTheStartMessage() {
        grant();
        // Of these five extras only account survives into mStartMessage; the message id, sender,
        // collapse key and the dotted key are dropped.
        Intent launch = new Intent().putExtra("google.message_id", "1").putExtra("from", "x")
                .putExtra("collapse_key", "c").putExtra("a.b", "d").putExtra("account", "42");
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        HashMap<String, String> expected = new HashMap<>();
        expected.put("account", "42");
        assertEquals(expected, EncodeDecode.mStartMessage);
    }

    @Test
    public void integrityFailureIsOnlyPrinted() throws Exception {
        grant();
        // System.out is swapped for a buffer to catch what start-up prints, and restored in
        // finally so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // Polls up to 100 times until the integrity check has printed an error; start-up still
            // goes on to StandAlone.
            for (int i = 0; i < 100 && !printed.toString().contains("error"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(printed.toString().contains("error"));
            assertEquals(StandAlone.class.getName(), waitForStart(splash).getComponent().getClassName());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void permissionsAreRequestedAndARefusalLeadsToSettings() {
        // Nothing is granted here, so setup leaves the permission request pending.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISSIONS.length, asked.length);

        // A new int array is all PERMISSION_GRANTED (0), so only index 1, the camera, is refused.
        int[] results = new int[asked.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(9001, asked, results);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please provide all permissions", shadowOf(alert).getMessage().toString());
        // Accepting the dialog opens this app's details page in system settings and finishes the
        // splash screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.mb.sogebank"), settings.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void diagnosticBuildLogsAndSharesTheZippedLogs() throws Exception {
        SplashForm.mDoLog = true;
        HelpersTest.freshFileProvider();
        // A recording handler is made the default before StandAlone is created, so the handler
        // installed during its creation wraps it; passedOn then shows the crash is handed on after
        // being logged.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        try {
            StandAlone app = Robolectric.buildActivity(StandAlone.class).setup().get();
            // Calling the current default handler directly simulates a crash without throwing on
            // the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            String logs = BuiltInLogger2.logsText(app);
            assertTrue(logs.contains("DIAG BUILD started"));
            assertTrue(logs.contains("boom"));
            assertEquals("boom", passedOn[0].getMessage());

            // The diagnostic build shows a Send logs button; clicking it shares the zipped logs
            // through the app's FileProvider as application/zip.
            Button send = find(app.findViewById(android.R.id.content), Button.class);
            assertEquals("Send logs", send.getText().toString());
            send.performClick();
            Intent share = shadowOf(app).getNextStartedActivityForResult().intent;
            Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.mb.sogebank.provider", zip.getAuthority());
            assertEquals("application/zip", share.getType());
        } finally {
            // The previous default handler is put back so the recording one does not outlive this
            // test.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, the root itself
     * included, or null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void videoCallScreenOpens() {
        // Only checks that the video call screen gets through setup without finishing.
        VideoCallActivity video = Robolectric.buildActivity(VideoCallActivity.class).setup().get();
        assertTrue(!video.isFinishing());
    }
}
