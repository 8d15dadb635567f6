/*
 * Measures one direction of a speed test over several parallel connections. Each stream opens its
 * own connection through the opener, on `/api/download` or `/api/upload`, and moves bytes until the
 * time is up, the byte cap shared by all streams is used, or `cancel` is called. Live speed comes
 * from a `SpeedSampler` over the bytes moved so far. A download counts the bytes it reads; an
 * upload counts what the server reports it received, read from the reply by the report parser.
 * The connections are tracked here, not by the opener, so `cancel` can disconnect them.
 */
package com.valrorio.speedtest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class TransferEngine {
    interface Opener { HttpURLConnection open(String path, String method) throws Exception; }
    interface ReportParser { long parse(String body) throws Exception; }
    interface SpeedListener { void onSpeed(double mbps); }

    private static final int CHUNK = 64 * 1024;

    private final Opener opener;
    private final ReportParser reportParser;
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /** `cancelled` is a stop asked for by the caller; `stopped` also covers a stream failure ending the others. */
    private volatile boolean cancelled, stopped;
    /** Bytes moved by all streams; never passes the cap, because each read or write reserves its share first. */
    private final AtomicLong moved = new AtomicLong();
    /** Bytes the server reported for finished uploads. */
    private final AtomicLong reported = new AtomicLong();

    TransferEngine(Opener opener, ReportParser reportParser) {
        this.opener = opener;
        this.reportParser = reportParser;
    }

    /**
     * Runs `streams` parallel transfers for at most `durationMs` and `maxBytes` in all, and returns
     * the speed in Mbps over the time they took. The first stream error is thrown once every stream
     * has ended; a cancel throws `InterruptedIOException`.
     */
    double run(boolean upload, long durationMs, int streams, long maxBytes, SpeedListener listener) throws Exception {
        long start = System.nanoTime(), deadline = start + durationMs * 1_000_000L;
        MainActivity.SpeedSampler sampler = new MainActivity.SpeedSampler(start);
        Exception[] failure = new Exception[1];
        List<Thread> workers = new ArrayList<>();
        for (int index = 0; index < streams; index++) {
            String path = upload ? "/api/upload?stream=" + index + "&t=" + start : "/api/download?bytes=" + maxBytes + "&stream=" + index + "&t=" + start;
            Thread worker = new Thread(() -> {
                try {
                    if (upload) upload(path, deadline, maxBytes); else download(path, deadline, maxBytes);
                } catch (Exception error) {
                    synchronized (failure) { if (failure[0] == null) failure[0] = error; }
                    stop();
                }
            });
            workers.add(worker);
            worker.start();
        }
        try {
            for (Thread worker : workers) {
                while (worker.isAlive()) {
                    worker.join(100);
                    double speed = sampler.sample(moved.get());
                    if (speed >= 0) listener.onSpeed(speed);
                }
            }
        } catch (InterruptedException interrupted) {
            cancel();
            throw new InterruptedIOException("Transfer interrupted");
        }
        double seconds = Math.max((System.nanoTime() - start) / 1_000_000_000.0d, 0.001d);
        if (cancelled) throw new InterruptedIOException("Transfer cancelled");
        synchronized (failure) { if (failure[0] != null) throw failure[0]; }
        return (upload ? reported.get() : moved.get()) * 8.0d / seconds / 1_000_000.0d;
    }

    /** Stops every stream and disconnects the connections this engine opened. */
    void cancel() {
        cancelled = true;
        stop();
    }

    private void stop() {
        stopped = true;
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    private void download(String path, long deadline, long maxBytes) throws Exception {
        HttpURLConnection connection = connect(path, "GET");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Download HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[CHUNK];
                while (!stopped && System.nanoTime() < deadline) {
                    int share = reserve(maxBytes, buffer.length);
                    if (share == 0) break;
                    int read = input.read(buffer, 0, share);
                    moved.addAndGet(Math.max(read, 0) - share);
                    if (read < 0) break;
                }
            }
        } finally { release(connection); }
    }

    private void upload(String path, long deadline, long maxBytes) throws Exception {
        HttpURLConnection connection = connect(path, "POST");
        try {
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(CHUNK);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] buffer = new byte[CHUNK];
            new Random().nextBytes(buffer);
            try (OutputStream output = connection.getOutputStream()) {
                while (!stopped && System.nanoTime() < deadline) {
                    int share = reserve(maxBytes, buffer.length);
                    if (share == 0) break;
                    output.write(buffer, 0, share);
                }
            }
            if (stopped) return;
            if (connection.getResponseCode() != 200) throw new IOException("Upload HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                reported.addAndGet(reportParser.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } finally { release(connection); }
    }

    private HttpURLConnection connect(String path, String method) throws Exception {
        HttpURLConnection connection = opener.open(path, method);
        connections.add(connection);
        // A stop that came while the connection was opening must still reach it.
        if (stopped) connection.disconnect();
        return connection;
    }

    private void release(HttpURLConnection connection) {
        connections.remove(connection);
        connection.disconnect();
    }

    /** Takes up to `wanted` bytes of what is left under the cap; 0 once the cap is used. */
    private int reserve(long maxBytes, int wanted) {
        while (true) {
            long used = moved.get();
            long share = Math.min(wanted, maxBytes - used);
            if (share <= 0) return 0;
            if (moved.compareAndSet(used, used + share)) return (int) share;
        }
    }
}
