/*
 * Downloads an APK over HTTP on a background thread and writes it to the app's cache directory. It
 * then checks that the file carries this app's package name and signing certificates, and hands it
 * to the system installer through a FileProvider URI. downloadAndInstall returns at once, and the
 * web page polls the getters, which only read volatile fields that the worker thread writes.
 * Status goes from idle to downloading and ends at done, at error, or back at idle on cancel.
 */
package com.galnerel.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * AndroidInstaller exposes a JavaScript interface that lets the web frontend
 * trigger an in-app APK download and install.
 *
 * Usage from JavaScript:
 *   installer.downloadAndInstall("https://updates.example/app.apk");
 *   const progress = installer.getDownloadProgress();  // 0-100
 *   const bytes    = installer.getDownloadedBytes();   // raw bytes
 *   const total    = installer.getTotalBytes();        // non-positive if unknown
 *   const fmt      = installer.getFormattedProgress(); // "1.42 MB of 11.17 MB"
 *   const status   = installer.getDownloadStatus();
 */
public class AndroidInstaller {

    private static final String TAG = "AndroidInstaller";
    /**
     * The name is fixed, so each download overwrites the previous file in the cache directory.
     */
    private static final String APK_FILENAME = "polillo_rides_update.apk";

    private final Context context;
    /**
     * These fields are volatile because the worker thread writes them while JavaScript bridge
     * calls read them from another thread.
     */
    private volatile int downloadProgress = 0;   // 0-100
    private volatile long downloadedBytes = 0;
    private volatile long totalBytes = 0;
    private volatile String downloadStatus = "idle"; // idle | downloading | done | error
    /**
     * The copy loop checks this once per buffer read; it is set by cancelDownload and cleared when
     * a new download starts.
     */
    private volatile boolean cancelRequested = false;

    public AndroidInstaller(Context context) {
        this.context = context;
    }

    /**
     * Called from JavaScript to start the APK download and install flow.
     *
     * @param downloadUrl  The full URL to the .apk file
     */
    @JavascriptInterface
    public void downloadAndInstall(String downloadUrl) {
        // Only a running download blocks the call; a status of done or error still allows a fresh
        // start.
        if ("downloading".equals(downloadStatus)) {
            Log.w(TAG, "Download already in progress, ignoring duplicate call.");
            return;
        }

        // Reset state
        downloadProgress = 0;
        downloadedBytes = 0;
        totalBytes = 0;
        // Status is set before the thread starts, so a poll right after this call already sees
        // downloading and a repeated call is rejected.
        downloadStatus = "downloading";
        cancelRequested = false;

        Log.d(TAG, "🚀 [Mobile Data Logger] Starting APK download from: " + downloadUrl);

        // The network and file work runs on a new thread, and its results reach the page only
        // through the fields.
        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            File apkFile = null;

            try {
                // Open connection
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // Generic browser User-Agent
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                // With identity encoding the body is sent uncompressed, so the bytes read line up
                // with the declared length used for the percentage.
                connection.setRequestProperty("Accept-Encoding", "identity"); // Request uncompressed bytes
                connection.setConnectTimeout(30_000);
                // The read timeout limits each blocking read, not the whole transfer.
                connection.setReadTimeout(120_000); // 2 min per chunk read
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "📡 [Mobile Data Logger] HTTP Response Code: " + responseCode);
                // Only 200 counts as success, after redirects have been followed; any other code
                // ends the thread with error before any file is created.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "❌ [Mobile Data Logger] Server returned HTTP " + responseCode);
                    downloadStatus = "error";
                    return;
                }

                // getContentLengthLong returns -1 when the length is missing or cannot be parsed.
                totalBytes = connection.getContentLengthLong();
                if (totalBytes <= 0) {
                    // Fallback: try Content-Length header
                    String header = connection.getHeaderField("Content-Length");
                    if (header != null) {
                        // If the header is malformed, totalBytes keeps its value and progress uses
                        // the unknown-size formula.
                        try { totalBytes = Long.parseLong(header); } catch (Exception ignored) {}
                    }
                }
                Log.d(TAG, "📦 [Mobile Data Logger] Total File Size: " + (totalBytes > 0 ? (totalBytes / 1024 / 1024) + " MB (" + totalBytes + " bytes)" : "Unknown / Chunked"));

                inputStream = connection.getInputStream();
                apkFile = new File(context.getCacheDir(), APK_FILENAME);
                // Opening the stream truncates any earlier file with the same name.
                fileOutputStream = new FileOutputStream(apkFile);

                byte[] buffer = new byte[16_384]; // 16 KB buffer
                long downloaded = 0;
                int bytesRead;
                long lastLoggedTime = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // A cancel is noticed only after a read returns; the partial file is deleted
                    // and status goes back to idle rather than error.
                    if (cancelRequested) {
                        downloadStatus = "idle";
                        Log.d(TAG, "⚠️ Download cancelled by user.");
                        apkFile.delete();
                        return;
                    }
                    fileOutputStream.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;
                    // The count is published after each chunk so getDownloadedBytes and
                    // getFormattedProgress follow the copy.
                    downloadedBytes = downloaded;

                    // Without a total, the else branch counts one percent per 100 KB and caps at
                    // 95 so it never shows completion; 512,000 bytes is 500 KB, which gives 5.
                    if (totalBytes > 0) {
                        // Multiplying by 100 before dividing keeps integer precision; 3,000,000 of
                        // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                        downloadProgress = (int) ((downloaded * 100L) / totalBytes);
                    } else {
                        // Unknown total (chunked transfer) — show indeterminate progress
                        downloadProgress = (int) Math.min(95, (downloaded / 1024 / 100)); // arbitrary display
                    }

                    // Log progress at most about once per second
                    long now = System.currentTimeMillis();
                    // lastLoggedTime starts at 0, so the first chunk is always logged.
                    if (now - lastLoggedTime > 1000) {
                        double totalMb = totalBytes > 0 ? (totalBytes / (1024.0 * 1024.0)) : 0.0;
                        double downloadedMb = downloaded / (1024.0 * 1024.0);
                        Log.d(TAG, String.format("📊 [Mobile Data Logger] Downloaded: %.2f MB / %.2f MB (%d%%)", 
                            downloadedMb, totalMb, downloadProgress));
                        lastLoggedTime = now;
                    }
                }

                // The stream is flushed before the archive is parsed so the package manager reads
                // the complete file.
                fileOutputStream.flush();

                // A file whose package or certificates differ from the installed app is deleted
                // and reported as error.
                if (!isUpdateForThisApp(apkFile)) {
                    Log.e(TAG, "❌ [Mobile Data Logger] Downloaded APK does not match this app's package name or signing certificate.");
                    downloadStatus = "error";
                    apkFile.delete();
                    return;
                }

                // Set to 100 here because the unknown-size formula stops at 95 and integer
                // division can leave the known-size value below 100.
                downloadProgress = 100;
                downloadStatus = "done";
                
                double finalMb = downloaded / (1024.0 * 1024.0);
                Log.d(TAG, String.format("✅ [Mobile Data Logger] APK download complete! Total: %.2f MB. Triggering install...", finalMb));

                // Runs on the worker thread; if the install intent fails, triggerInstall changes
                // status from done to error.
                triggerInstall(apkFile);

            } catch (Exception e) {
                Log.e(TAG, "❌ [Mobile Data Logger] APK download failed: " + e.getMessage(), e);
                downloadStatus = "error";
                // apkFile is still null when the failure comes before the file is created, such as
                // a connection error.
                if (apkFile != null) apkFile.delete();
            } finally {
                // Each close has its own try, so one failure does not skip the rest; this block
                // runs on every return path, including cancel and a failed check.
                try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
                try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /** Returns download progress 0-100. */
    @JavascriptInterface
    public int getDownloadProgress() {
        return downloadProgress;
    }

    /** Returns bytes downloaded so far (raw long). */
    @JavascriptInterface
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** Returns total file size in bytes, or a non-positive value if unknown (chunked transfer). */
    @JavascriptInterface
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns a human-readable progress string.
     * Examples: "3.45 MB of 11.17 MB" or "3.45 MB downloaded" when total is unknown.
     */
    @JavascriptInterface
    public String getFormattedProgress() {
        // Dividing by 1,048,576 gives MB; 3,617,587 bytes shows as 3.45 MB.
        double downloaded = downloadedBytes / (1024.0 * 1024.0);
        if (totalBytes > 0) {
            double total = totalBytes / (1024.0 * 1024.0);
            return String.format("%.2f MB of %.2f MB", downloaded, total);
        }
        return String.format("%.2f MB downloaded", downloaded);
    }

    /** Returns current download status as string: idle | downloading | done | error. */
    @JavascriptInterface
    public String getDownloadStatus() {
        return downloadStatus;
    }

    /** Allow JS to cancel an in-progress download. */
    @JavascriptInterface
    public void cancelDownload() {
        // This only sets the flag, which the worker sees at its next chunk; if nothing is
        // downloading, the next downloadAndInstall clears it.
        cancelRequested = true;
    }

    /** Resets all state. */
    @JavascriptInterface
    public void resetStatus() {
        // This only clears the fields; a worker thread that is still running keeps writing them.
        downloadProgress = 0;
        downloadedBytes = 0;
        totalBytes = 0;
        downloadStatus = "idle";
        cancelRequested = false;
    }

    /**
     * Returns true if the APK has this app's package name and the same signing certificates.
     */
    @SuppressWarnings("deprecation")
    private boolean isUpdateForThisApp(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES reads the signatures straight from the archive file without
            // installing it; the annotation silences its deprecation warning.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A null result means the file could not be parsed as a package.
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // An unsigned archive, or no signatures on the installed app, counts as no match.
            if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) return false;
            // Comparing as sets ignores order and duplicates, so both sides must hold the same
            // distinct certificates.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any failure to read package info counts as no match, so the caller deletes the file.
            Log.e(TAG, "Failed to read APK package info: " + e.getMessage());
            return false;
        }
    }

    /**
     * Launches Android's package install intent for the given APK.
     */
    private void triggerInstall(File apkFile) {
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileprovider"; it must match a provider
            // declared for this app, which exposes the cache file as a content URI.
            Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile
            );
            // Gives the installer temporary read access to the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // A new task is needed because the context may not be an Activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
            Log.d(TAG, "Install intent fired for: " + apkUri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to trigger install intent: " + e.getMessage());
            // This overrides the done status set just before the call.
            downloadStatus = "error";
        }
    }
}
