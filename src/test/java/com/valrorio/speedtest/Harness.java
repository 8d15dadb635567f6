/*
 * Helpers that drive MainActivity through Robolectric and Device for every test class. launch
 * builds and settles the activity, tap finds a view by its label and settles again, and screen,
 * dialog, toast and started read back what the app showed or started.
 */
package com.valrorio.speedtest;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app the way the start does (Device), for the tests. */
final class Harness {
    private Harness() {}

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dsvl_speedtest", 0);
    }

    /** Opens the app, with the current agreement already accepted when `accepted`, and lets it settle. */
    static ActivityController<MainActivity> launch(boolean accepted) throws Exception {
        // commit writes synchronously, so the revision is stored before setup creates the
        // activity.
        if (accepted) prefs().edit().putString("acceptedTermsRevision", "2026-10-15-v1").commit();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle(controller.get());
        return controller;
    }

    static void tap(ActivityController<MainActivity> app, String label) throws Exception {
        // Device.tap returns false when no view matches, and the assertion message names the
        // missing label.
        assertTrue("nothing to tap labelled " + label, Device.tap(app.get(), label));
        Device.settle(app.get());
    }

    static String screen(ActivityController<MainActivity> app) {
        // Texts are joined with " | ", the separator the expected strings in the tests are written
        // with.
        return String.join(" | ", Device.texts(app.get().getWindow().getDecorView()));
    }

    static String dialog() {
        Dialog dialog = Device.openDialog();
        // An empty string stands for no open dialog, which tests assert on directly.
        return dialog == null ? "" : String.join(" | ", Device.texts(dialog.getWindow().getDecorView()));
    }

    static String toast() {
        // Only the latest toast is returned; earlier toasts in a test are not seen.
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent started() {
        // getNextStartedActivity removes the intent from Robolectric's queue and returns null when
        // none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
