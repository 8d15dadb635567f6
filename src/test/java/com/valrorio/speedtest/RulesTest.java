/*
 * Checks the rules beneath the measuring jobs, partly by calling TransferEngine directly and
 * partly through the app: the byte cap and time limit, cancel and a refused stream, the HTTPS
 * requirement, where the video ladder stops, and how history renders mixed entries. The stub's
 * limitMbps throttle is shared by all tests, so the @After hook sets it back to zero after each
 * one. A test that adds a server to the stub removes it again in finally.
 */
package com.valrorio.speedtest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static com.valrorio.speedtest.Harness.*;
import static org.junit.Assert.*;

/** The rules the measuring jobs rest on: transfer limits and stops, HTTPS, the video ladder, history rendering. */
@RunWith(StubbedRunner.class)
public class RulesTest {
    /**
     * Zero is the value the tests start from and are reset to, with no throttle on the stub.
     */
    @After public void unthrottle() { StubbedRunner.stub.limitMbps = 0; }

    /**
     * The engine gets a factory that opens a connection to the main stub host for a path and
     * method with the session token header, and a parser that reads the "bytes" field of a
     * response body.
     */
    private static TransferEngine engine(String token) {
        return new TransferEngine((path, method) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://speed.example" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Test-Token", token);
            return connection;
        }, body -> new JSONObject(body).getLong("bytes"));
    }

    /**
     * The session POST returns JSON whose "token" field authorises the transfer requests below.
     */
    private static String session() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://speed.example/api/test-session").openConnection();
        connection.setRequestMethod("POST");
        return new JSONObject(new String(connection.getInputStream().readAllBytes())).getString("token");
    }

    @Test public void transferStopsAtTheSharedByteCapAndAtTheTimeLimit() throws Exception {
        String token = session();
        long before = StubbedRunner.stub.measuredBytes("speed.example"), start = System.nanoTime();
        // A 10-second limit with a 3,000,000-byte cap over three streams: the run ends in under
        // five seconds with exactly 3,000,000 bytes counted, so the cap is shared by the streams,
        // not applied to each one.
        double upload = engine(token).run(true, 10_000, 3, 3_000_000, speed -> { });
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertEquals(3_000_000, StubbedRunner.stub.measuredBytes("speed.example") - before);
        assertTrue(upload > 0);

        StubbedRunner.stub.limitMbps = 8;
        List<Double> speeds = new CopyOnWriteArrayList<>();
        start = System.nanoTime();
        // A 1 GiB cap cannot be reached at 8 Mbps within 1,500 ms, so only the time limit can end
        // this run, which the 1.5 to 3.5 second window checks.
        double download = engine(token).run(false, 1_500, 2, 1L << 30, speeds::add);
        double seconds = (System.nanoTime() - start) / 1e9;
        assertTrue(seconds >= 1.5 && seconds < 3.5);
        // Two streams of 8 Mbps each.
        assertTrue(String.valueOf(download), download > 8 && download < 20);
        assertFalse(speeds.isEmpty());
    }

    @Test public void cancelStopsATransferAndAFailedStreamFailsIt() throws Exception {
        StubbedRunner.stub.limitMbps = 8;
        TransferEngine engine = engine(session());
        // The cancel arrives from another thread 500 ms in, and the run must throw
        // InterruptedIOException well before its 10-second limit.
        new Thread(() -> { try { Thread.sleep(500); } catch (InterruptedException ignored) { } engine.cancel(); }).start();
        long start = System.nanoTime();
        assertThrows(InterruptedIOException.class, () -> engine.run(false, 10_000, 2, 1L << 30, speed -> { }));
        assertTrue(System.nanoTime() - start < 2_000_000_000L);

        // An unknown token is refused by the stub with 403, and the engine's IOException names the
        // direction and the status.
        IOException refused = assertThrows(IOException.class, () -> engine("not-a-session").run(false, 1_000, 2, 1L << 20, speed -> { }));
        assertEquals("Download HTTP 403", refused.getMessage());
    }

    @Test public void aServerWithoutHttpsIsRefused() throws Exception {
        // The same array object is removed in finally, because List.remove compares arrays by
        // identity.
        String[] plain = {"Plain (http)", "http://fra.speed.example"};
        StubbedRunner.stub.servers.add(plain);
        try {
            ActivityController<MainActivity> app = launch(true);
            tap(app, "DSVL Speedtest");
            tap(app, "Plain (http)");
            tap(app, "Start test");
            assertEquals("Test failed: HTTPS required", toast());
            assertTrue(screen(app).contains("Test could not be completed"));
        } finally { StubbedRunner.stub.servers.remove(plain); }
    }

    @Test public void theFirstVideoLevelThatFailsEndsTheClimb() throws Exception {
        // At 5 Mbps the climb is expected to stop at 480p, which is also what history records.
        StubbedRunner.stub.limitMbps = 5;
        ActivityController<MainActivity> app = launch(true);
        tap(app, "Video test");
        assertTrue(screen(app), screen(app).contains("VIDEO QUALITY | 480p | 5 Mbps"));
        tap(app, "Test history");
        assertTrue(screen(app).contains("● | Video test | 480p"));
    }

    @Test public void historyRendersMixedEntries() throws Exception {
        // In UTC the entry time 17:20:05+02:00 becomes 15:20:05, shown as 3:20:05 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ActivityController<MainActivity> app = launch(true);
        JSONArray history = new JSONArray()
            .put(new JSONObject("{\"time\":\"2026-12-16T17:20:05.250+02:00\",\"ping\":12.34,\"download\":93.6,\"upload\":0,\"server\":\"Frankfurt (stub)\",\"video\":{\"quality\":\"1080p\",\"stableBitrate\":12.4}}"))
            .put(new JSONObject("{\"time\":\"yesterday\",\"video\":{\"quality\":\"\"}}"))
            .put("not an entry");
        // lastHistory is set by reflection so the history screen renders these three hand-made
        // entries instead of a server answer.
        Field field = MainActivity.class.getDeclaredField("lastHistory");
        field.setAccessible(true);
        field.set(app.get(), history);
        tap(app, "Test history");
        // Traced from the entries: ping 12.34 shows 12.3 ms in the latest result and 12 ms in the
        // table, download 93.6 shows 94 Mbps, upload 0 and missing fields show --, bitrate 12.4
        // shows 12 Mbps, and the entry without a server shows the default name; the non-object
        // item gets no row but is still counted in the total of 3.
        assertEquals("☰ | Test history | X | SPEED TEST | Test history | LATEST RESULT | 12/16/26 3:20:05 PM | ● | Latency | 12.3 ms | ● | Download | 94 Mbps"
            + " | ● | Upload | -- | ● | Video test | 1080p 12 Mbps | TEST HISTORY | Time | Server | Latency | Download | Upload | Video test"
            + " | 12/16/26 3:20:05 PM | Frankfurt (stub) | 12 ms | 94 Mbps | -- | 1080p | -- | DSVL Speedtest | -- | -- | -- | -- | Total Tests | 3", screen(app));
    }
}
