/*
 * Runs MainActivity under Robolectric against the shared stub server and checks the first-run path
 * and the app menu: the terms gate and its stored revision, device registration, the offline line,
 * the About and agreement dialogs, menu rows, and the intents behind links. Each test starts
 * through Harness.launch and then drives the app with tap, reading back screen, dialog, toast and
 * started. Preferences live in the one Robolectric application, so within a test a later launch
 * sees what an earlier launch stored.
 */
package com.valrorio.speedtest;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.valrorio.speedtest.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The terms gate, client start, app menu, about dialog and links. */
@RunWith(StubbedRunner.class)
public class AppTest {
    /**
     * The three launches share one preferences file, so the outcome of each gate decision is
     * visible to the next launch.
     */
    @Test public void termsGateDeclineFinishesAcceptStartsClientLaterLaunchSkipsIt() throws Exception {
        ActivityController<MainActivity> first = launch(false);
        assertTrue(dialog(), dialog().contains("Revision of 15.10.2026"));
        tap(first, "Decline");
        assertTrue(first.get().isFinishing());
        // Declining must store nothing, which is why the second launch shows the gate again.
        assertEquals("", prefs().getString("acceptedTermsRevision", ""));

        ActivityController<MainActivity> second = launch(false);
        tap(second, "Accept");
        assertEquals("2026-10-15-v1", prefs().getString("acceptedTermsRevision", ""));
        // Accepting starts the client on the same activity, so the network line is checked without
        // relaunching.
        assertTrue(screen(second), screen(second).contains("Your network: 127.0.0.1 · Loopback (this machine)"));

        ActivityController<MainActivity> later = launch(false);
        // dialog() gives an empty string when no dialog is open, so this proves the stored
        // revision let the gate be skipped.
        assertEquals("", dialog());
        assertTrue(screen(later).contains("Your network: 127.0.0.1"));
    }

    @Test public void clientStartRegistersDeviceAndInstall() throws Exception {
        // launch(true) writes the accepted revision first, so the client registers without a gate
        // dialog.
        ActivityController<MainActivity> app = launch(true);
        String token = prefs().getString("deviceToken", ""), deviceId = prefs().getString("deviceId", "");
        // Only the token's length is checked, not its content.
        assertEquals(64, token.length());
        assertTrue(StubbedRunner.stub.installed(deviceId));
        // startsWith pins the top bar's order: menu button, server labels, title, the forward
        // arrow, then the network line.
        assertTrue(screen(app).startsWith("☰ | SRV | SERVER | DSVL Speedtest | > | Your network: 127.0.0.1 · Loopback (this machine)"));
        // The stored identity is used again: no second registration.
        launch(true);
        // An unchanged token after the second launch shows that the stored identity was reused.
        assertEquals(token, prefs().getString("deviceToken", ""));
    }

    @Test public void serverDownShowsOfflineLineAndUpdateUnavailable() throws Exception {
        // With the stub stopped every request fails; the finally block calls StubbedRunner.start,
        // which puts a new live server in the shared static field so later tests are not left
        // offline.
        StubbedRunner.stub.stop();
        try {
            ActivityController<MainActivity> app = launch(true);
            assertTrue(screen(app).contains("Server unavailable. Check your connection and try again."));
            tap(app, "App menu");
            tap(app, "App updates");
            // Offline, the menu's update check answers with a toast and opens no dialog.
            assertEquals("Update check unavailable", toast());
        } finally { StubbedRunner.start(); }
    }

    @Test public void aboutShowsAgreementWithCloseOnly() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        tap(app, "App menu");
        tap(app, "About");
        assertTrue(dialog(), dialog().contains("Version 1.3.3 (build 31)"));
        tap(app, "User agreement · 15.10.2026");
        String agreement = dialog();
        assertTrue(agreement.startsWith("User agreement | Language and region | DSVL Speedtest: User Agreement Revision of 15.10.2026"));
        assertTrue(agreement, agreement.endsWith("Privacy policy | [Close]"));
        // Close dismisses only the agreement dialog; the About dialog underneath is still open, as
        // the next line checks.
        tap(app, "Close");
        assertTrue(dialog().contains("Version 1.3.3 (build 31)"));
    }

    @Test public void menuRowsActAndAreRefusedDuringATest() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        tap(app, "App menu");
        tap(app, "Test history");
        assertTrue(screen(app).startsWith("☰ | Test history | X"));
        tap(app, "☰");
        tap(app, "Speed test");
        assertTrue(screen(app).contains("[Start test]"));
        tap(app, "App menu");
        tap(app, "Privacy and methodology");
        // started() removes the intent it returns, so the next call yields the one started by the
        // support tap.
        Intent privacy = started();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://speed.example/privacy.html?lang=en", privacy.getDataString());
        tap(app, "Support: info@en-com.net");
        assertEquals("mailto:help@support.example", started().getDataString());
        // Device.tap is used without a settle so the speed test keeps running; runFor advances it
        // briefly, and the menu tap is then refused with a toast.
        Device.tap(app.get(), "Start test");
        Device.runFor(0.3);
        Device.tap(app.get(), "App menu");
        assertEquals("Stop the test before leaving", toast());
        // Stopping through Harness.tap also settles, so the test method does not return with a
        // measurement still running.
        tap(app, "Stop");
    }

    @Test public void linksWithoutAnAppShowAToast() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, which is the path that produces these toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(app, "App menu");
        tap(app, "About");
        tap(app, "Website: test.dsvl.net");
        assertEquals("No app can open the link: https://speed.example", toast());
        tap(app, "Support: info@en-com.net");
        assertEquals("Write to info@en-com.net", toast());
    }
}
