/*
 * Runs the measuring jobs end to end against the stub and checks both what the stub counted and
 * what the screen and history show: a short test, a stop midway, the video ladder, a chosen
 * server, and deleting the device's data. Byte counters are read per host before a test and
 * compared after, so only the growth from that test counts, because the shared stub keeps totals
 * across tests. openSessions confirms that a finished or stopped test released its session token.
 */
package com.valrorio.speedtest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static com.valrorio.speedtest.Harness.*;
import static org.junit.Assert.*;

/** The jobs that measure against the stub: tests, stop, video, server choice, history, deletion. */
@RunWith(StubbedRunner.class)
public class MeasurementTest {
    /**
     * Label of the row that selects the short test; it is tapped before Start.
     */
    private static final String SHORT = "Short test: 5 s per direction, up to 256 MiB";

    @Test public void shortTestMeasuresPostsAndShowsTheResultInHistory() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        long before = StubbedRunner.stub.measuredBytes("speed.example");
        tap(app, SHORT);
        // Harness.tap settles after Start, and the "Test complete" match confirms the whole run
        // finished before the screen is read.
        tap(app, "Start test");
        String screen = screen(app);
        // The pattern fixes only the layout and units; the measured numbers may be anything.
        assertTrue(screen, screen.matches(".*Test complete \\| ↓ Download \\| \\d+ Mbps \\| ↑ Upload \\| \\d+ Mbps \\| HTTP latency \\| [\\d.]+ ms \\| Jitter \\| [\\d.]+ ms \\| Loaded latency: [\\d.]+ ms .*"));
        assertTrue(StubbedRunner.stub.measuredBytes("speed.example") > before);
        // Zero open sessions shows that the completed test gave its token back.
        assertEquals(0, StubbedRunner.stub.openSessions());
        tap(app, "Test history");
        String history = screen(app);
        // The time column follows the default month/day/year format with AM or PM, and one stored
        // result gives a total of 1.
        assertTrue(history, history.matches(".*LATEST RESULT \\| \\d+/\\d+/\\d+ [\\d:]+ [AP]M \\| ● \\| Latency \\| [\\d.]+ ms \\| ● \\| Download \\| \\d+ Mbps .*"
            + "\\| Video test \\| \\d+/\\d+/\\d+ [\\d:]+ [AP]M \\| DSVL Speedtest \\| \\d+ ms \\| \\d+ Mbps \\| \\d+ Mbps \\| -- \\| Total Tests \\| 1"));
        tap(app, "X");
        assertTrue(screen(app).contains("[Start test]"));
    }

    @Test public void stopEndsTheTestReleasesTheTokenAndBringsControlsBack() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // Device.tap without a settle leaves the test running, and three seconds in, one session
        // is open.
        Device.tap(app.get(), "Start test");
        Device.runFor(3);
        assertTrue(screen(app).contains("[Stop]"));
        assertEquals(1, StubbedRunner.stub.openSessions());
        tap(app, "Stop");
        assertEquals("Test stopped", toast());
        assertEquals(0, StubbedRunner.stub.openSessions());
        String screen = screen(app);
        assertTrue(screen, screen.contains("Test could not be completed") && !screen.contains("[Stop]"));
        tap(app, "App menu");
        // Once the test has stopped, the menu opens again and offers its rows.
        assertTrue(dialog().contains("Delete my data"));
    }

    @Test public void videoTestClimbsTheLadderAndPostsItsResult() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        tap(app, "Video test");
        // With the stub unthrottled the ladder is expected to reach 4K.
        assertTrue(screen(app), screen(app).matches(".*VIDEO QUALITY \\| 4K \\| \\d+ Mbps \\| Buffer: (none|\\d+ ms)    Score: \\d+ .*"));
        tap(app, "Test history");
        assertTrue(screen(app).contains("● | Video test | 4K"));
    }

    @Test public void chosenServerGetsTheMeasurementAndIsNamedInTheResult() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        tap(app, "DSVL Speedtest");
        // The default server is listed first, followed by the two stub servers.
        assertTrue(dialog(), dialog().startsWith("Test server | DSVL Speedtest | Frankfurt (stub) | Warsaw (stub)"));
        tap(app, "Warsaw (stub)");
        // Both counters are read after the choice, so growth on the Warsaw host and none on the
        // main host show where the bytes went.
        long main = StubbedRunner.stub.measuredBytes("speed.example"), chosen = StubbedRunner.stub.measuredBytes("waw.speed.example");
        tap(app, SHORT);
        tap(app, "Start test");
        assertTrue(StubbedRunner.stub.measuredBytes("waw.speed.example") > chosen);
        assertEquals(main, StubbedRunner.stub.measuredBytes("speed.example"));
        tap(app, "Test history");
        // The history row's time ends in AM or PM, so "M | " places the chosen server in the
        // server column.
        assertTrue(screen(app), screen(app).contains("M | Warsaw (stub) |"));
    }

    @Test public void deleteMyDataEmptiesHistoryAndCancelKeepsIt() throws Exception {
        // The first launch registers the device and stores its token, which postResult then uses
        // to store a result on the server.
        launch(true);
        postResult(prefs().getString("deviceToken", ""));
        ActivityController<MainActivity> app = launch(true);
        tap(app, "Test history");
        assertTrue(screen(app).contains("Total Tests | 1"));
        tap(app, "☰");
        tap(app, "Delete my data");
        // Cancel must leave the stored result in place.
        tap(app, "Cancel");
        assertTrue(screen(app).contains("Total Tests | 1"));
        tap(app, "☰");
        tap(app, "Delete my data");
        tap(app, "Delete");
        assertEquals("Data deleted", toast());
        assertEquals("☰ | Test history | X | No tests yet.", screen(app));
        // The server holds nothing more for this device either.
        ActivityController<MainActivity> again = launch(true);
        tap(again, "Test history");
        assertEquals("☰ | Test history | X | No tests yet.", screen(again));
    }

    /** Stores a result for the device straight on the stub, as an earlier test would have. */
    private static void postResult(String token) throws Exception {
        // The device token header ties the posted result to the registered device, and a 200
        // response is required before the app is launched again.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://speed.example/api/results").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("X-DSVL-Device-Token", token);
        connection.getOutputStream().write("{\"ping\":9,\"jitter\":1,\"download\":90,\"upload\":40,\"platform\":\"android\",\"server\":\"DSVL Speedtest\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }
}
