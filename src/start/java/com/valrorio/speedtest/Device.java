/*
 * The start: opens MainActivity under Robolectric, which stands in for the Android host, as a
 * device would, and plays the steps given as arguments. A step is a label to tap (a button, menu
 * row, dialog button or list item, in the open dialog first), a number of seconds to let the app
 * run, or `restart` (close the app and open it again with its stored data). After a tap the app
 * runs until it is quiet, unless the next step is a number. After each step it prints the texts
 * on screen (the open dialog's too), new toasts, activities started for other apps and whether
 * the app finished, and writes a PNG of the screen to target/screens. `main` starts the stub
 * server of stubs/ unless one is listening; STUB=off leaves it down, STUB_APK=<file in the stub
 * dir, or empty> chooses the update it holds.
 */
package com.valrorio.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowApkPackageManager;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
public class Device {
    private static final Path STUB_DIR = Path.of(System.getProperty("stub.dir", "target/stub"));

    public static void main(String[] args) throws Exception {
        if (!"off".equals(System.getenv("STUB")) && !listening()) {
            StubServer stub = StubServer.start(STUB_DIR, Path.of(System.getProperty("stub.servers", "stubs/servers")));
            String apk = System.getenv("STUB_APK");
            if (apk != null) stub.apk = apk.isEmpty() ? null : STUB_DIR.resolve(apk);
        }
        System.setProperty("device.steps", String.join("\n", args));
        List<Failure> failures = JUnitCore.runClasses(Device.class).getFailures();
        for (Failure failure : failures) System.err.println(failure.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", 443), 500); return true; }
        catch (Exception closed) { return false; }
    }

    private ActivityController<MainActivity> controller;
    private int toastsSeen, shots;

    @Test public void run() throws Exception {
        ShadowApkPackageManager.recordInstalledSigner(RuntimeEnvironment.getApplication(), STUB_DIR.resolve("app.cer"));
        String joined = System.getProperty("device.steps", "");
        String[] steps = joined.isEmpty() ? new String[0] : joined.split("\n");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        report("start");
        for (int index = 0; index < steps.length; index++) {
            String step = steps[index];
            boolean timedNext = index + 1 < steps.length && seconds(steps[index + 1]) >= 0;
            if (seconds(step) >= 0) runFor(seconds(step));
            else if (step.equals("restart")) {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                settle(controller.get());
            } else {
                if (!tap(controller.get(), step)) System.out.println("!! nothing to tap labelled \"" + step + "\"");
                if (timedNext) runFor(0.2); else settle(controller.get());
            }
            report(step);
        }
    }

    private static double seconds(String step) {
        try { return Double.parseDouble(step); } catch (NumberFormatException notNumber) { return -1; }
    }

    /** Lets the main looper and its clock run along with real time. */
    static void runFor(double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) tick();
    }

    private static void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /** Runs until the app's worker pool and main looper have been idle for a while (at most 3 minutes). */
    static void settle(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("io");
        field.setAccessible(true);
        ThreadPoolExecutor io = (ThreadPoolExecutor) field.get(activity);
        long end = System.nanoTime() + 180_000_000_000L;
        for (int quiet = 0; quiet < 6 && System.nanoTime() < end; ) {
            tick();
            boolean idle = io.getActiveCount() == 0 && io.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** The dialog on top, or null when none is showing. */
    static Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--) if (dialogs.get(index).isShowing()) return dialogs.get(index);
        return null;
    }

    /** Taps the list item, button or row with this text (or description), in the open dialog first. */
    static boolean tap(Activity activity, String label) {
        Dialog dialog = openDialog();
        if (dialog != null) {
            if (dialog instanceof AlertDialog) {
                ListView list = ((AlertDialog) dialog).getListView();
                if (list != null) for (int position = 0; position < list.getAdapter().getCount(); position++) {
                    if (label.equals(String.valueOf(list.getAdapter().getItem(position)))) {
                        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                        return true;
                    }
                }
            }
            if (tapIn(dialog.getWindow().getDecorView(), label)) return true;
        }
        return tapIn(activity.getWindow().getDecorView(), label);
    }

    /** Taps the first view showing this text or description, through the nearest view that takes taps. */
    private static boolean tapIn(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable() || target.hasOnClickListeners()) { target.performClick(); return true; }
            }
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) if (tapIn(group.getChildAt(index), label)) return true;
        }
        return false;
    }

    /** The texts shown in this window, in order, one string each. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private void report(String step) throws Exception {
        Activity activity = controller.get();
        System.out.println("=== " + step);
        System.out.println("screen: " + String.join(" | ", texts(activity.getWindow().getDecorView())));
        Dialog dialog = openDialog();
        if (dialog != null) System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (; toastsSeen < toasts.size(); toastsSeen++) System.out.println("toast: " + text.get(shadowOf(toasts.get(toastsSeen))));
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getData() + (intent.getType() == null ? "" : " type " + intent.getType()));
        }
        if (activity.isFinishing()) System.out.println("the app finished");
        else System.out.println("picture: " + screenshot(activity, dialog, step));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                String item = String.valueOf(list.getAdapter().getItem(position));
                texts.add(list.isItemChecked(position) ? "(•) " + item : item);
            }
            return;
        }
        if (view instanceof TextView) {
            String value = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (view instanceof CompoundButton) value = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + value;
            else if (view instanceof Button) value = "[" + value + "]";
            if (!value.isEmpty()) texts.add(value);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }

    private Path screenshot(Activity activity, Dialog dialog, String step) throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
        // The whole page is drawn, however far it scrolls, so the picture shows every view.
        View page = activity.getWindow().getDecorView();
        page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = Math.max(height, page.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(page, canvas, width, height, false);
        if (dialog != null) {
            canvas.drawColor(Color.argb(110, 0, 0, 0));
            draw(dialog.getWindow().getDecorView(), canvas, width * 9 / 10, height * 9 / 10, true);
        }
        Path file = Path.of("target", "screens", String.format("%02d-%s.png", ++shots, step.replaceAll("[^\\p{L}\\p{N}]+", "_")));
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        return file.toAbsolutePath();
    }

    /** Lays the view out in the given box (centred when `centred`) and draws it. */
    private void draw(View view, Canvas canvas, int width, int height, boolean centred) {
        int mode = centred ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        if (centred) canvas.translate((canvas.getWidth() - view.getMeasuredWidth()) / 2f, (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
