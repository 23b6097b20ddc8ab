/*
 * Robolectric tests for the package's helpers: HTTP requests and uploads run against a
 * MockWebServer, zip extraction into a temp folder, the choice of the best location fix, and the
 * built-in log files. Each test first queues responses, builds zips or seeds files, then calls the
 * helper and checks what was sent, written or returned. Several helpers are static and keep static
 * state, so tests reset it where it would leak into later tests.
 */
package com.fensalio.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @After
    public void tearDown() {
        // mDoLog is static, so a test that turns logging on would otherwise leave it on for every
        // later test in the same process.
        SplashForm.mDoLog = false;
    }

    /**
     * Decodes with the platform default charset; all bodies written in these tests are ASCII, so
     * the text round-trips.
     */
    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * The five queued responses are consumed in order, one per call below; the last is a 403 with
     * no body.
     */
    @Test
    public void httpRequestsSendFormsCookiesAndHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-App", "bank");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("page"));
            // Two separate Set-Cookie headers, the first with a Path attribute, check how repeated
            // headers are merged.
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "a=1; Path=/").addHeader("Set-Cookie", "b=2").setBody("ok"));
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "s=9").setBody("file body"));
            server.enqueue(new MockResponse().setBody("plain"));
            server.enqueue(new MockResponse().setResponseCode(403));
            String url = server.url("/bank?x=1").toString();

            assertEquals("page", new String(HttpRequest.getPage(url)));
            HttpResponseEx response = HttpRequest.sendRequest(url, "method=token", "sid=1", headers);
            // The first recorded request is the GET from getPage, so it is taken and dropped to
            // reach the POST made by sendRequest.
            RecordedRequest sent = server.takeRequest();
            sent = server.takeRequest();
            assertEquals("method=token", sent.getBody().readUtf8());
            assertTrue(sent.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
            // The session string given to sendRequest goes out unchanged as the Cookie header.
            assertEquals("sid=1", sent.getHeader("Cookie"));
            assertEquals("bank", sent.getHeader("X-App"));
            // Header names are looked up in lower case and repeated headers are joined with ';'.
            // Fed to SimpleHttpResponse.getSession, this value gives "a=1; b=2", because Path is
            // one of the attributes it drops.
            assertEquals("a=1; Path=/;b=2", response.mHeaders.get("set-cookie"));
            assertEquals("ok", new String(response.mRespData));

            // This variant writes the body to a temp file under the app's files dir and keeps only
            // the cookie pairs in memory.
            SimpleHttpResponse inFile = HttpRequest.sendRequestWithResponseInFile(RuntimeEnvironment.getApplication(), url, "q", null, null);
            assertEquals("s=9", inFile.mSessionSet);
            assertEquals("file body", read(inFile.mRespFile));
            assertEquals("plain", new String(HttpRequest.sendSimpleRequest(url, "q", null).mRespData));
            // The four-argument sendSimpleRequest fails on a non-success status with an
            // IOException whose message is the status code.
            try {
                HttpRequest.sendSimpleRequest(url, "q", null, null);
                fail();
            } catch (IOException e) {
                assertEquals("403", e.getMessage());
            }
        }
    }

    /**
     * Five queued bodies r0 to r4 are used up in order by the five upload helpers.
     */
    @Test
    public void uploadsSendTheirFilesAndHeaders() throws Exception {
        File data = File.createTempFile("upload", ".bin");
        Files.write(data.toPath(), "DATA".getBytes());
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Doc", "7");
        try (MockWebServer server = new MockWebServer()) {
            for (int i = 0; i < 5; i++)
                server.enqueue(new MockResponse().setBody("r" + i));
            String url = server.url("/up?a=1").toString();

            // doPickUpload sends the raw file as the body, with the given content type and a
            // header named by the file name that repeats it.
            assertEquals("r0", new String(HttpRequest.doPickUpload(url, "sid", data, "pic.jpg", "image/jpeg")));
            RecordedRequest sent = server.takeRequest();
            assertEquals("pic.jpg", sent.getHeader("pic.jpg"));
            assertEquals("image/jpeg", sent.getHeader("Content-Type"));
            assertEquals("DATA", sent.getBody().readUtf8());

            // The last argument travels in a header named data, and the session goes out as the
            // Cookie header.
            HttpRequest.doRDCFileUpload(url, "sid", data, "chk", "image/png", "extra");
            sent = server.takeRequest();
            assertEquals("extra", sent.getHeader("data"));
            assertEquals("sid", sent.getHeader("Cookie"));

            // A null session is accepted, and the caller's extra headers are copied onto the
            // request.
            HttpRequest.doFileUplodP(url, null, data, "text/plain", headers);
            assertEquals("7", server.takeRequest().getHeader("X-Doc"));

            // The nonce is written into the body ahead of the file bytes.
            HttpRequest.doFileUpload(url, data, "nonce-1", "sid");
            String body = server.takeRequest().getBody().readUtf8();
            assertTrue(body.indexOf("nonce-1") < body.indexOf("DATA"));

            // doFileUploadEx returns the body as a string; its query is appended with '&' because
            // the URL already has one, and the bytes go into a multipart part named formFile under
            // a fixed file name, not the path given.
            assertEquals("r4", HttpRequest.doFileUploadEx(url, "path=p.csv", "a,b".getBytes(), headers, "sid", "text/csv"));
            sent = server.takeRequest();
            assertEquals("/up?a=1&path=p.csv", sent.getPath());
            body = sent.getBody().readUtf8();
            assertTrue(body.contains("name=\"formFile\"; filename=\"Payroll_bnc.csv\"") && body.contains("a,b"));
        }
        // A repeated key keeps its last value, a key with no '=' or with an empty value maps to
        // null, and values are URL-decoded, so a=1&a=2 gives "2" and d=x%20y gives "x y".
        Map<String, String> query = HttpRequest.splitQuery("a=1&b&c=&d=x%20y&a=2");
        assertEquals("2", query.get("a"));
        assertTrue(query.containsKey("b") && query.get("b") == null && query.get("c") == null);
        assertEquals("x y", query.get("d"));
    }

    /**
     * Builds an in-memory zip from alternating entry names and text contents, so it expects an
     * even number of arguments.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return out.toByteArray();
    }

    @Test
    public void zipExtractionFillsParmsOnce() throws Exception {
        File to = Files.createTempDirectory("zip").toFile();
        // Every entry sits under one root folder; the third tries to climb out of the target with
        // '..'.
        byte[] first = zip("root/a.txt", "A", "root/js/b.js", "B", "root/../../evil.txt", "E");
        // extractZip returns the parms folder under the given path, with the root folder stripped
        // from entry names, so root/js/b.js lands at parms/js/b.js.
        String dir = AsyncZipExtract.extractZip(new ByteArrayInputStream(first), to.getPath(), "ht", false);
        assertEquals(to.getPath() + "/parms/", dir);
        assertEquals("B", read(new File(dir, "js/b.js")));
        // The '..' entry must not be written outside the target folder.
        assertFalse(new File(to.getParentFile(), "evil.txt").exists());

        byte[] second = zip("root/a.txt", "A2", "root/c.txt", "C");
        // A second run with the same tag ht is skipped entirely, so c.txt from the new zip does
        // not appear.
        AsyncZipExtract.extractZip(new ByteArrayInputStream(second), to.getPath(), "ht", false);
        assertFalse(new File(dir, "c.txt").exists());
        // A new tag cr extracts again but leaves files already there alone: a.txt keeps "A" while
        // the new c.txt is added.
        AsyncZipExtract.extractZip(new ByteArrayInputStream(second), to.getPath(), "cr", false);
        assertEquals("A", read(new File(dir, "a.txt")));
        assertEquals("C", read(new File(dir, "c.txt")));

        // Run as an AsyncTask with the last flag set, the same zip does replace a.txt, and get()
        // returns the same folder.
        AsyncZipExtract task = new AsyncZipExtract(new ByteArrayInputStream(second), to.getPath(), "sv", true);
        task.execute();
        assertEquals(dir, task.get());
        assertEquals("A2", read(new File(dir, "a.txt")));

        // A zip without a shared root folder is extracted as it is, with top.txt straight under
        // parms.
        assertEquals(dir, AsyncZipExtract.extractZip(new ByteArrayInputStream(zip("top.txt", "T")), to.getPath(), "tp", false));
        assertEquals("T", read(new File(dir, "top.txt")));
        // A plain file named sub blocks the folder the next entry needs, so extraction fails,
        // returns "" and leaves no bad.ok in the folder.
        new File(dir, "sub").createNewFile();
        assertEquals("", AsyncZipExtract.extractZip(new ByteArrayInputStream(zip("root/sub/e.txt", "E")), to.getPath(), "bad", false));
        assertFalse(new File(dir, "bad.ok").exists());
    }

    /**
     * Builds a fix with only its provider, accuracy in metres and time set.
     */
    static Location fix(String provider, float accuracy, long time) {
        Location l = new Location(provider);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    @Test
    public void bestLocationPrefersTheAccurateFixUnlessItIsStale() {
        Context c = RuntimeEnvironment.getApplication();
        LocationFixDetector detector = new LocationFixDetector();
        // With no fixes and no last-known locations there is nothing to choose from, so the result
        // is null.
        assertNull(detector.getBestLocation(c));

        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location gps = fix(LocationManager.GPS_PROVIDER, 5, 2);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 40, 2);
        // The added fixes (time 1) are older than the last-known ones set next (time 2); the
        // result must be the very last-known object, not a fix passed to addLocation.
        detector.addLocation(fix(LocationManager.GPS_PROVIDER, 5, 1));
        detector.addLocation(fix(LocationManager.NETWORK_PROVIDER, 40, 1));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // GPS wins on accuracy, 5 m against 40 m.
        assertSame(gps, detector.getBestLocation(c));

        // mChanges holds, per provider, when it last changed: two minutes ago still keeps GPS,
        // four minutes ago makes it stale and the less accurate network fix is picked, so the
        // cut-off lies between the two.
        detector.mChanges.put(LocationManager.GPS_PROVIDER, System.currentTimeMillis() - 120000);
        assertSame(gps, detector.getBestLocation(c));
        detector.mChanges.put(LocationManager.GPS_PROVIDER, System.currentTimeMillis() - 240000);
        assertSame(network, detector.getBestLocation(c));
    }

    /** FileProvider keeps each authority's roots for the process; every test has its own files dir. */
    static void freshFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Seeds a log file whose name and content are the given name, with a set modification time so
     * limitLogs can order it.
     */
    static File log(Context c, String name, long modified) throws IOException {
        File f = new File(c.getFilesDir(), name + BuiltInLogger2.LOG_FILE_EXT);
        Files.write(f.toPath(), name.getBytes());
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void logFilesAreWrittenLimitedZippedAndSent() throws Exception {
        // Logging writes only while mDoLog is on, and FileProvider must see this test's files dir
        // before any content URI is built.
        SplashForm.mDoLog = true;
        freshFileProvider();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No log files exist yet, so there is nothing to zip and zipFolder gives null.
        assertNull(BuiltInLogger2.zipFolder(activity, false));
        BuiltInLogger2.addLog(activity, "started");
        BuiltInLogger2.addErr(activity, new IllegalStateException("broke"));
        String today = BuiltInLogger2.getNameByDate() + BuiltInLogger2.LOG_FILE_EXT;
        // Logs go to a file named by today's date; logsText starts with that file name, and an
        // error is written as its message followed by its class name.
        assertTrue(BuiltInLogger2.logsText(activity).startsWith(today + "\nstarted\nbroke\njava.lang.IllegalStateException\n"));

        // Three extra files with rising modification times, all older than today's file written
        // just now.
        File oldest = log(activity, "01012020", 1000000L);
        File older = log(activity, "02012020", 2000000L);
        File newer = log(activity, "03012020", 3000000L);
        // Only the oldest seeded file, by modification time, is removed; both newer ones remain.
        BuiltInLogger2.limitLogs(activity, 2);
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newer.exists());
        // Even a limit of 0 leaves today's file in place, and getLogFiles then lists it alone.
        BuiltInLogger2.limitLogs(activity, 0);
        assertArrayEquals(new File[] {new File(activity.getFilesDir(), today)}, BuiltInLogger2.getLogFiles(activity, false));

        // With zipping asked for, the share intent is started for a result and carries a content
        // URI for a zip named by today's date in the files path of the app's FileProvider.
        assertTrue(BuiltInLogger2.sendLogFiles(activity, "Logs", true, false));
        Intent zipped = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("content://com.mb.sogebank.provider/files/" + BuiltInLogger2.getNameByDate() + ".zip",
                ((Uri) zipped.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        // Sent as text instead, the log contents go into EXTRA_TEXT and the log files are deleted
        // afterwards.
        assertTrue(BuiltInLogger2.sendLogFiles(activity, "Logs", false, true));
        Intent text = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("started"));
        assertEquals(0, BuiltInLogger2.getLogFiles(activity, false).length);

        // clearZipFiles removes the zip that the first send left in the files dir.
        BuiltInLogger2.clearZipFiles(activity);
        assertFalse(new File(activity.getFilesDir(), BuiltInLogger2.getNameByDate() + ".zip").exists());
    }
}
