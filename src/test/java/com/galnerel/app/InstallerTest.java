/*
 * Tests the in-app update against a local HTTP server that serves a full file, a 404 and a body
 * without a length. The installer is taken from the WebView of a launched MainActivity, and
 * Robolectric's package manager is told what the downloaded archive contains, so each case decides
 * whether the update is accepted. Downloads run off the test thread, so tests poll the installer
 * until its status settles.
 */
package com.galnerel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app update, driven through the "installer" bridge that MainActivity hands to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private static final String PACKAGE = "com.galnerel.app";
    /**
     * Archives matching both the package name and this certificate are handed on; a change in
     * either is refused in badAnswerOrForeignApkIsRefused.
     */
    private static final Signature CERTIFICATE = new Signature("0102");

    /**
     * 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 × 1,048,576, so the formatted figures read
     * "1.50 MB".
     */
    private final byte[] apkBytes = new byte[3 * 512 * 1024]; // 1.50 MB
    private HttpServer server;
    private Application app;
    private AndroidInstaller installer;
    private File apk;

    @Before
    public void setUp() throws IOException {
        // The fixed seed gives the same content on every run.
        new Random(7).nextBytes(apkBytes);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apkBytes.length);
            exchange.getResponseBody().write(apkBytes);
        });
        serve("/missing.apk", exchange -> exchange.sendResponseHeaders(404, -1));
        serve("/chunked.apk", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so the client gets no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apkBytes);
        });
        server.start();
        // Taking the bridge from the launched WebView tests the same object the frontend calls.
        installer = (AndroidInstaller) shadowOf(MainActivityTest.launch()).getJavascriptInterface("installer");
        app = RuntimeEnvironment.getApplication();
        apk = new File(app.getCacheDir(), "polillo_rides_update.apk");
        // Gives the installed package the certificate that the archives in these tests either
        // match or not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {CERTIFICATE};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, HttpHandler handler) {
        // Each handler is wrapped so a write failure after the client disconnects is swallowed and
        // the exchange is always closed, which the cancel test relies on.
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException ignored) {
                // The client hung up (a cancelled download).
            } finally {
                exchange.close();
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What Android would read from the downloaded archive. */
    private void archive(String packageName, Signature certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {certificate};
        // Keyed by the cache file path; a download with no such entry counts as unreadable, as in
        // the chunked test.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test after 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Downloads until the install intent is started or the download ends in error with no file left. */
    private void download(String path) throws InterruptedException {
        installer.downloadAndInstall(url(path));
        // Done when an activity was started, or the status is "error" and the file is gone,
        // covering accepted and refused downloads alike.
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                || "error".equals(installer.getDownloadStatus()) && !apk.exists());
    }

    @Test
    public void updateIsDownloadedCheckedAndHandedToInstaller() throws Exception {
        archive(PACKAGE, CERTIFICATE);
        download("/app.apk");
        assertEquals("done", installer.getDownloadStatus());
        assertEquals(100, installer.getDownloadProgress());
        assertEquals(apkBytes.length, installer.getDownloadedBytes());
        assertEquals(apkBytes.length, installer.getTotalBytes());
        assertEquals("1.50 MB of 1.50 MB", installer.getFormattedProgress());
        assertArrayEquals(apkBytes, Files.readAllBytes(apk.toPath()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is offered through a content URI under the app's file provider with read
        // permission granted, not as a file path.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(PACKAGE + ".fileprovider", intent.getData().getAuthority());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void badAnswerOrForeignApkIsRefused() throws Exception {
        download("/missing.apk");
        assertEquals("error", installer.getDownloadStatus());
        assertFalse(apk.exists());
        // Same certificate but another package name, then the right name with another certificate;
        // both are refused and no install activity starts.
        archive("com.example.other", CERTIFICATE);
        download("/app.apk");
        archive(PACKAGE, new Signature("0304"));
        download("/app.apk");
        assertEquals("error", installer.getDownloadStatus());
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void progressWithoutLengthCountsBytesOnly() throws Exception {
        download("/chunked.apk");
        assertEquals(apkBytes.length, installer.getDownloadedBytes());
        // Without a Content-Length the total is not known, so only the byte count is formatted.
        assertTrue(installer.getTotalBytes() <= 0);
        assertEquals("1.50 MB downloaded", installer.getFormattedProgress());
        // Not an APK that Android can read: refused.
        assertEquals("error", installer.getDownloadStatus());
    }

    @Test
    public void cancelStopsDownloadAndDeletesPartialFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends the first 1000 bytes, then holds the response until the latch opens or 10 seconds
        // pass, keeping the download in progress for the cancel.
        serve("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, apkBytes.length);
            OutputStream body = exchange.getResponseBody();
            body.write(apkBytes, 0, 1000);
            body.flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            body.write(apkBytes, 1000, apkBytes.length - 1000);
        });
        installer.downloadAndInstall(url("/slow.apk"));
        await(() -> installer.getDownloadedBytes() == 1000);
        installer.downloadAndInstall(url("/app.apk"));
        assertEquals(1000, installer.getDownloadedBytes()); // the second call was ignored
        installer.cancelDownload();
        // Releasing the server after the cancel lets its handler finish; any write failure on the
        // closed connection is swallowed in serve().
        cancelled.countDown();
        // A cancelled download returns to "idle", not "error", and its partial file is removed.
        await(() -> "idle".equals(installer.getDownloadStatus()) && !apk.exists());
    }

    @Test
    public void resetClearsStatusAndFigures() throws Exception {
        download("/chunked.apk");
        // The chunked download ends in "error"; reset brings the status and all figures back to
        // their starting values.
        installer.resetStatus();
        assertEquals("idle", installer.getDownloadStatus());
        assertEquals(0, installer.getDownloadProgress());
        assertEquals(0, installer.getDownloadedBytes());
        assertEquals(0, installer.getTotalBytes());
    }
}
