/*
 * Robolectric tests for the chatbot side. The first drives the voice recognition screen through a
 * fake microphone source. The second sends a RASA request through BaseServerCall to a
 * MockWebServer. The third checks which error codes ResponseParser accepts. The fourth writes a
 * log line, sends a crash through BaseActivity's installed handler and mails the zipped logs.
 * waitUntil advances both real time and the main looper, so work on background threads and posts
 * to the main thread both move forward.
 */
package com.brirolix.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brirolix.chatbot.ui.BaseActivity;
import com.brirolix.chatbot.utils.BaseServerCall;
import com.brirolix.chatbot.utils.Logger;
import com.brirolix.chatbot.utils.ResponseParser;
import com.brirolix.chatbot.utils.ServerRequestsMaker;
import com.google.cloud.android.speech.GoogleVoiceRecognitionActivity;
import com.mb.sogebank.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ChatbotTest {

    /**
     * Polls up to 250 times, sleeping 20 ms of real time and running 20 ms of main-looper time
     * each round, about 5 s in all. The final assert fails the test if the condition was never
     * met.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void voiceScreenFollowsTheVoiceAndStopsWithTheScreen() throws Exception {
        // true fills every read with 0x40 bytes, which gives samples of 16448, well above
        // VoiceRecorder's threshold. false gives all-zero samples.
        AtomicBoolean loud = new AtomicBoolean(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, loud.get() ? (byte) 0x40 : 0);
                // Returning the full size means every read fills the whole buffer.
                return size;
            }
        });
        ActivityController<GoogleVoiceRecognitionActivity> controller = Robolectric.buildActivity(GoogleVoiceRecognitionActivity.class).setup();
        Object view = controller.get().findViewById(R.id.recognition_view);
        // The private fields of the recognition view are read by reflection. The test takes mLevel
        // equal to 0.95f as the sign that the view is animating.
        BooleanSupplier animating = () -> (float) ReflectionHelpers.getField(view, "mLevel") == 0.95f;
        BooleanSupplier playing = () -> ReflectionHelpers.getField(view, "mPlaying");
        waitUntil(animating);
        // With silence, SILENCE_SAMPLES must accumulate before onVoiceEnd fires, and only then
        // should the view stop playing.
        loud.set(false);
        waitUntil(() -> !playing.getAsBoolean());

        // Try again has to restart listening, so loud input must start the animation a second
        // time.
        controller.get().findViewById(R.id.btnTryAgain).performClick();
        loud.set(true);
        waitUntil(animating);
        assertTrue(playing.getAsBoolean());
        // Pausing and stopping the screen must clear its recorder, unbind every service connection
        // and stop the animation.
        controller.pause().stop();
        assertNull(ReflectionHelpers.getField(controller.get(), "mVoiceRecorder"));
        assertTrue(shadowOf(controller.get().getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(!playing.getAsBoolean());
    }

    /** Sends the call to the given server, whatever host the request names. */
    static class LocalCall extends BaseServerCall {
        /**
         * The real host to which the interceptor below redirects requests.
         */
        final HttpUrl mServer;

        LocalCall(Activity ctx, Request req, HttpUrl server, OnTaskComplete listener) {
            super(ctx, req, listener);
            mServer = server;
        }

        @Override
        protected OkHttpClient getClient() {
            // Rewrites each request's scheme, host and port to those of the mock server while
            // keeping the path and body. The host that getRASAReq builds therefore does not
            // matter.
            return createOkClient().newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().scheme("http").host(mServer.host()).port(mServer.port()).build())
                    .build())).build();
        }
    }

    @Test
    public void serverCallSendsTheRasaRequestAndReportsTheReply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (MockWebServer server = new MockWebServer()) {
            // The responses are served in queue order: the first loop pass gets the JSON body and
            // the second gets the 500.
            server.enqueue(new MockResponse().setBody("{\"rs\":{\"ec\":\"0\"}}"));
            server.enqueue(new MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Broken"));
            server.start();
            for (int i = 0; i < 2; i++) {
                AtomicReference<Object> answer = new AtomicReference<>();
                new LocalCall(activity, ServerRequestsMaker.getRASAReq("balance?", "bank", "v1"), server.url("/"),
                        (ans, err) -> answer.set(err != null ? err : ans)).execute();
                waitUntil(() -> answer.get() != null);
                if (i == 0) {
                    // Only the first pass takes the recorded request. The second pass checks only
                    // the reported exception.
                    RecordedRequest request = server.takeRequest();
                    assertEquals("/chatbot/parse", request.getPath());
                    JSONObject sent = new JSONObject(request.getBody().readUtf8());
                    assertEquals("balance?", sent.getString("q"));
                    assertEquals("bank", sent.getString("project"));
                    assertEquals("v1", sent.getString("model"));
                    assertEquals("0", ResponseParser.getResponse((byte[]) answer.get()).getString("ec"));
                } else {
                    // The reason phrase of the status line, "Broken", is expected to become the
                    // exception's message.
                    assertEquals("Broken", ((Exception) answer.get()).getMessage());
                }
            }
        }
    }

    @Test
    public void responseParserAcceptsOnlyCodesZeroAndFive() throws Exception {
        // An ec of "5,late" is accepted, and the rest of the rs object is returned.
        assertEquals("x", ResponseParser.getResponse("{\"rs\":{\"ec\":\"5,late\",\"v\":\"x\"}}".getBytes()).getString("v"));
        try {
            ResponseParser.getResponse("{\"rs\":{\"ec\":\"3,Bad token\"}}".getBytes());
            fail();
        } catch (IOException e) {
            // The code and the text after the comma in "3,Bad token" are expected to form the
            // message "Error - 3 Bad token".
            assertEquals("Error - 3 Bad token", e.getMessage());
        }
    }

    @Test
    public void logsAreWrittenZippedSentAndCrashesLogged() throws Exception {
        // The default handler applies to the whole JVM, so it is restored in finally to keep it
        // from reaching other tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> reached = new AtomicReference<>();
        // The stub is installed before BaseActivity is created, so the TopExceptionHandler it
        // installs finds this stub as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.set(e));
        try {
            Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
            Logger.addLogE(activity, "hello");
            IllegalStateException crash = new IllegalStateException("crashed");
            // Calls the installed handler directly instead of crashing a thread, which would end
            // the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // assertSame shows that, after logging, the exact exception was passed on to the
            // previous handler.
            assertSame(crash, reached.get());
            // The log line and the crash report are both expected in today's file, named by
            // getNameByDate.
            String log = new String(Files.readAllBytes(new File(Logger.getLogsDir(activity), Logger.getNameByDate()).toPath()));
            assertTrue(log.contains("\thello\n"));
            assertTrue(log.contains("General Exception\n\ncrashed\njava.lang.IllegalStateException"));

            Logger.sendLogs(activity, "Logs", "see attached", "me@example.com");
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The path of the EXTRA_STREAM Uri is opened as a local file, and the zip must contain
            // today's log file.
            File zip = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            try (ZipFile entries = new ZipFile(zip)) {
                assertTrue(entries.getEntry(Logger.getNameByDate()) != null);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
