/*
 * Asks a server whether a newer client build exists and, once the user confirms, downloads the
 * APK, verifies it and hands it to the system installer. checkUpdates runs getMetadata on the io
 * executor and posts the result to the ui handler. The dialog's Install button calls
 * downloadVerifiedUpdate, which again does its network and file work on io and posts only the
 * install intent or an error toast back to ui. Both network paths refuse redirects and cap the
 * payload size, and any exception ends the attempt.
 */
package com.valrorio.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class UpdateChannel {
    /**
     * Sent to the server as versionCode, and also the floor a downloaded package must exceed: a
     * versionCode of 32 passes, 31 is rejected.
     */
    private static final int VERSION_CODE    = 31;
    private static final String VERSION_NAME = "1.3.3";
    private static final String BASE_URL     = "https://updates.example";
    /**
     * Used only when the metadata has no apkUrl; it shares BASE_URL's authority, so it passes the
     * same-host check in downloadVerifiedUpdate.
     */
    private static final String UPDATE_URL   = "https://updates.example/app-latest.apk";

    /**
     * io runs the blocking network and file work; ui brings results back to the main thread for
     * dialogs, toasts and starting the installer.
     */
    private final Activity activity;
    private final ExecutorService io;
    private final Handler ui;

    UpdateChannel(Activity activity, ExecutorService io, Handler ui) {
        this.activity = activity;
        this.io = io;
        this.ui = ui;
    }

    private void toast(String message) {
        // Posted callbacks can run after the activity is gone, so toasts are skipped for a
        // destroyed activity.
        if (!activity.isDestroyed()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private JSONObject getMetadata() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                BASE_URL + "/api/client-update?platform=android&versionCode=" + VERSION_CODE).openConnection();
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            // With redirects off, the metadata must come straight from BASE_URL.
            c.setInstanceFollowRedirects(false);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    // The size is checked after each write, so a body is abandoned once it passes
                    // 64 KiB, with at most one more 4096-byte chunk buffered.
                    if (out.size() > 65536) throw new IOException("Metadata too large");
                }
                // Malformed JSON throws here and reaches checkUpdates' catch like a network error.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }

    /** Checks for an update in the background; the install dialog is only shown when the user asked. */
    void checkUpdates(final boolean explicit) {
        io.execute(() -> {
            try {
                JSONObject meta = getMetadata();
                final boolean available = meta.optBoolean("updateAvailable", false);
                // A hash is required only when an update is advertised; a missing or malformed
                // value fails the 64-hex-digit pattern and aborts the check.
                if (available && !meta.optString("sha256", "").matches("[a-fA-F0-9]{64}")) {
                    throw new IOException("Unsigned update metadata");
                }
                final String apkUrl = meta.optString("apkUrl", UPDATE_URL);
                final String version = meta.optString("version", VERSION_NAME);
                // meta is captured, and its sha256 is read again when Install is tapped.
                ui.post(() -> {
                    // The activity may have been destroyed while the check ran; a dialog on it
                    // would have no window token.
                    if (activity.isDestroyed()) return;
                    if (available) {
                        if (explicit) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(Localization.t(activity, "Update available"))
                                    .setMessage(Localization.t(activity, "Version ") + version
                                            + Localization.t(activity, " is ready to install."))
                                    .setPositiveButton(Localization.t(activity, "Install"), (d, which) ->
                                            downloadVerifiedUpdate(apkUrl, meta.optString("sha256")))
                                    .setNegativeButton(Localization.t(activity, "Later"), null)
                                    .show();
                        } else {
                            toast(Localization.t(activity, "Available update: ") + version);
                        }
                    } else if (explicit) {
                        toast(Localization.t(activity, "Client is up to date"));
                    }
                });
            } catch (Exception e) {
                // Background checks fail silently; only a check the user asked for reports the
                // failure.
                if (explicit) ui.post(() -> toast(Localization.t(activity, "Update check unavailable")));
            }
        });
    }

    private void downloadVerifiedUpdate(String url, String expectedHash) {
        io.execute(() -> {
            File tmp = null;
            try {
                URL base = new URL(BASE_URL); URL requested = new URL(url);
                // getAuthority includes the port, so a URL on the same host but a different port
                // is refused.
                if (!"https".equals(requested.getProtocol()) || !base.getAuthority().equals(requested.getAuthority())
                        || requested.getUserInfo() != null || !expectedHash.matches("[a-fA-F0-9]{64}")) {
                    throw new IOException("Untrusted update metadata");
                }
                File dir = new File(activity.getCacheDir(), "updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create update directory");
                // The fixed name means each download overwrites the previous file.
                tmp = new File(dir, "speedtest-update.apk");
                final File apk = tmp;
                HttpURLConnection c = (HttpURLConnection) requested.openConnection();
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(6000); c.setReadTimeout(15000);
                MessageDigest sum = MessageDigest.getInstance("SHA-256");
                try {
                    // A 3xx response lands here too, since redirects are not followed.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update HTTP " + c.getResponseCode());
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] b = new byte[64 * 1024]; int n; long total = 0;
                        // The digest covers exactly the bytes written to disk; the cap is
                        // 41,943,040 bytes (40 MiB).
                        while ((n = in.read(b)) != -1) { total += n; if (total > 40L * 1024 * 1024) throw new IOException("APK exceeds size limit"); sum.update(b, 0, n); out.write(b, 0, n); }
                    }
                } finally { c.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // d & 0xff turns a signed byte such as -1 into 255, giving "ff"; 32 digest bytes
                // give 64 lowercase characters.
                for (byte d : sum.digest()) hex.append(String.format(Locale.ROOT, "%02x", d & 0xff));
                // The expected hash is lowercased so uppercase hex from the server still matches;
                // isEqual compares every byte without stopping at the first difference.
                if (!MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII), expectedHash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
                    throw new IOException("APK checksum mismatch");
                }

                PackageManager pm = activity.getPackageManager();
                PackageInfo downloaded = pm.getPackageArchiveInfo(tmp.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                PackageInfo current = pm.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // The archive must parse, carry this app's package name and a higher versionCode,
                // and have the same signing certificates as the installed app.
                if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                        || downloaded.versionCode <= VERSION_CODE || downloaded.signatures == null
                        || !Arrays.equals(downloaded.signatures, current.signatures)) {
                    throw new IOException("APK identity/signature mismatch");
                }
                ui.post(() -> {
                    if (activity.isDestroyed()) return;
                    // The authority must match a FileProvider declared for packageName +
                    // ".updates", or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
                    Intent i = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(i);
                });
            } catch (Exception e) {
                // Removes a partial or rejected APK; tmp stays null when the URL checks fail
                // before a path is chosen.
                if (tmp != null) tmp.delete();
                ui.post(() -> { if (!activity.isDestroyed()) toast(Localization.t(activity, "Update rejected: ") + e.getMessage()); });
            }
        });
    }
}
