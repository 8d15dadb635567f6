/*
 * Checks the update flow against the stub's update host: the silent check at launch, the menu
 * check and its dialog, and the installer intent for a verified download. It also covers the
 * rejection of a replaced, foreign-package, foreign-signer or off-host APK, the up-to-date answer,
 * and an answer arriving after the activity is destroyed, which must open no dialog. @Before
 * records a certificate as the installed app's signer, and @After restores the stub's APK path and
 * update base, which tests here change on the one shared stub.
 */
package com.valrorio.speedtest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowApkPackageManager;

import static com.valrorio.speedtest.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check, the verified download and the hand-off to the installer. */
@RunWith(StubbedRunner.class)
public class UpdateTest {
    @Before public void installedAppIsSigned() throws Exception {
        // Recording this certificate as the installed app's signer is what lets an APK signed by
        // another key be told apart.
        ShadowApkPackageManager.recordInstalledSigner(RuntimeEnvironment.getApplication(), StubbedRunner.DIR.resolve("app.cer"));
    }

    @After public void restoreStub() {
        StubbedRunner.stub.apk = StubbedRunner.DIR.resolve("update.apk");
        StubbedRunner.stub.updateBase = "https://updates.example";
    }

    private static void checkFromMenu(ActivityController<MainActivity> app) throws Exception {
        tap(app, "App menu");
        tap(app, "App updates");
    }

    @Test public void silentCheckAnnouncesAndInstallOpensTheInstaller() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // The check at launch only announces the update with a toast; the dialog appears when the
        // check comes from the menu.
        assertEquals("Available update: 1.3.4", toast());
        checkFromMenu(app);
        assertEquals("Update available | Version 1.3.4 is ready to install. | [Later] | [Install]", dialog());
        tap(app, "Install");
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over as a content URI under the updates authority, and the read grant
        // lets the installer open it.
        assertEquals("content://com.valrorio.speedtest.updates/updates/speedtest-update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void rejectsAChangedForeignOrOffHostApkAndKeepsAnUpToDateClient() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // After each rejection the downloaded file must be gone from this cache path.
        File download = new File(app.get().getCacheDir(), "updates/speedtest-update.apk");
        // The APK the stub holds at the check, the one it serves at Install, and the answer.
        String[][] cases = {
            // The release is replaced after the check: its hash no longer matches.
            {"update.apk", "same-version.apk", "Update rejected: APK checksum mismatch"},
            {"other-package.apk", "other-package.apk", "Update rejected: APK identity/signature mismatch"},
            {"other-signer.apk", "other-signer.apk", "Update rejected: APK identity/signature mismatch"},
        };
        // Each case serves the first file during the check and the second at Install; only the
        // first case changes files, so its hash no longer matches what the check recorded.
        for (String[] rejected : cases) {
            StubbedRunner.stub.apk = StubbedRunner.DIR.resolve(rejected[0]);
            checkFromMenu(app);
            StubbedRunner.stub.apk = StubbedRunner.DIR.resolve(rejected[1]);
            tap(app, "Install");
            assertEquals(rejected[2], toast());
            assertFalse(download.exists());
            // A rejected APK must not start any activity, so the queue stays empty.
            assertNull(started());
        }
        StubbedRunner.stub.apk = StubbedRunner.DIR.resolve("update.apk");
        // Moving the update base to the measuring host makes the metadata come from a host the
        // client refuses.
        StubbedRunner.stub.updateBase = "https://speed.example";
        checkFromMenu(app);
        tap(app, "Install");
        assertEquals("Update rejected: Untrusted update metadata", toast());

        StubbedRunner.stub.apk = StubbedRunner.DIR.resolve("same-version.apk");
        checkFromMenu(app);
        // A release with the installed version gives a toast and no dialog.
        assertEquals("Client is up to date", toast());
        assertEquals("", dialog());
    }

    @Test public void anAnswerThatArrivesAfterTheScreenIsGoneOpensNoDialog() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // The worker is held until the screen is destroyed, as when the user leaves it mid-check.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The single worker thread is blocked on this latch, so the check queued behind it cannot
        // run until the activity has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        worker.execute(() -> { try { left.await(); } catch (InterruptedException ignored) {} });
        new UpdateChannel(app.get(), worker, new Handler(Looper.getMainLooper())).checkUpdates(true);
        app.pause().stop().destroy();
        left.countDown();
        worker.shutdown();
        // Waiting for termination makes sure the check ran; idling the main looper then runs
        // whatever it posted, and no dialog may be open afterwards.
        assertTrue(worker.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", dialog());
    }
}
