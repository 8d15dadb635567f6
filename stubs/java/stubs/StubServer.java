/*
 * A stand-in, kept in stubs/, for the servers the app calls that can't be had on this machine:
 * https://speed.example (the app's API and its default test server), the extra test servers listed
 * in the servers file, and https://updates.example (update metadata and the APK). All these names
 * resolve to 127.0.0.1 through a JVM hosts file (stubs/hosts). All state is kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    /** Test servers other than the main one, {name, url}; loaded from the servers file, mutable (CopyOnWriteArrayList). */
    public final List<String[]> servers = new CopyOnWriteArrayList<>();
    /** APK served as the update; null or a missing file means none. Default: <dir>/update.apk */
    public volatile Path apk;
    /** Base of the advertised apkUrl. Default "https://updates.example". */
    public volatile String updateBase = "https://updates.example";
    /** Throttle for download and video bodies in Mbps; 0 means unlimited. */
    public volatile double limitMbps;

    private static final int CHUNK = 64 * 1024, MAX_BODY = 1 << 20;
    private static final long MAX_DOWNLOAD = 16L << 30, MAX_SEGMENT = 64L << 20;
    private static final int VERSION_CODE_ID = 0x0101021b, VERSION_NAME_ID = 0x0101021c;
    private static final List<String> MEASURED = List.of("/api/ping", "/api/download", "/api/upload", "/api/video-segment");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Download and video bodies repeat this buffer; random so it does not compress. */
    private static final byte[] NOISE = new byte[CHUNK];
    static { RANDOM.nextBytes(NOISE); }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String mainName;
    private final Map<String, String> devices = new ConcurrentHashMap<>();  // device token -> device id
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // test token -> host it belongs to
    private final Map<String, Map<String, Object>> installs = new ConcurrentHashMap<>(); // device id -> record
    private final Map<String, List<Map<String, Object>>> results = new HashMap<>(); // device id -> newest first; guarded by itself
    private final Map<String, AtomicLong> measured = new ConcurrentHashMap<>(); // host -> body bytes

    private StubServer(Path dir, Path serversFile) throws Exception {
        String main = null;
        for (String line : Files.readAllLines(serversFile)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] urlAndName = line.split("\\s+", 2);
            if (urlAndName.length < 2) throw new IllegalArgumentException("no name in servers line: " + line);
            if (main == null) main = urlAndName[1];
            else servers.add(new String[] {urlAndName[1], urlAndName[0]});
        }
        if (main == null) throw new IllegalArgumentException("no servers in " + serversFile);
        mainName = main;
        apk = dir.resolve("update.apk");

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        // Named explicitly: the JVM may have another provider installed ahead of SunJSSE.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets JSSE up now, with the JDK's providers, before a host such as Robolectric puts its own first.
        tls.createSSLEngine();

        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(Path dir, Path serversFile) throws Exception {
        StubServer stub = new StubServer(dir, serversFile);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow(); // wakes throttled transfers still sleeping
    }

    public int openSessions() { return sessions.size(); }

    public long measuredBytes(String host) {
        AtomicLong bytes = measured.get(host.toLowerCase(Locale.ROOT));
        return bytes == null ? 0 : bytes.get();
    }

    public boolean installed(String deviceId) { return installs.containsKey(deviceId); }

    public static void main(String[] args) throws Exception {
        start(Path.of(System.getProperty("stub.dir", "target/stub")), Path.of(System.getProperty("stub.servers", "stubs/servers")));
        System.out.println("stub listening on https://127.0.0.1:443");
        Thread.currentThread().join(); // runs until the process is killed
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            try {
                // One exchange per connection: the JDK server can miss a request on a reused TLS one.
                ex.getResponseHeaders().set("Connection", "close");
                route(ex);
            } catch (Failure failure) {
                send(ex, failure.status, obj("error", failure.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                if (ex.getResponseCode() == -1) send(ex, 500, obj("error", "internal error"));
            }
        } catch (IOException clientGone) {
            // nothing left to answer
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), host = host(ex);
        for (String prefix : MEASURED) if (path.startsWith(prefix)) { measure(ex, prefix, host); return; }
        switch (path) {
            case "/api/device" -> {
                allow(ex, "POST");
                String token = hex(32), deviceId = hex(16);
                devices.put(token, deviceId);
                send(ex, 200, obj("token", token, "deviceId", deviceId));
            }
            case "/api/test-session" -> {
                allow(ex, "POST", "DELETE");
                if (ex.getRequestMethod().equals("POST")) {
                    String token = hex(32);
                    sessions.put(token, host);
                    send(ex, 200, obj("token", token));
                } else {
                    String token = ex.getRequestHeaders().getFirst("X-Test-Token");
                    // Released only on the host that opened it, like every other use of the token.
                    if (token == null || !sessions.remove(token, host)) throw new Failure(404, "unknown test session");
                    send(ex, 200, obj("ok", true));
                }
            }
            case "/api/client-update" -> { allow(ex, "GET"); clientUpdate(ex); }
            case "/apk/latest.apk" -> {
                allow(ex, "GET");
                byte[] bytes = readApk();
                if (bytes == null) throw new Failure(404, "no update");
                send(ex, 200, "application/vnd.android.package-archive", bytes);
            }
            default -> {
                if (!path.startsWith("/api/")) throw new Failure(404, "not found");
                deviceCall(ex, path, device(ex));
            }
        }
    }

    /** Calls made on behalf of a device, which is named by the X-DSVL-Device-Token header. */
    private void deviceCall(HttpExchange ex, String path, String device) throws IOException {
        switch (path) {
            case "/api/client-install" -> {
                allow(ex, "POST");
                Map<String, Object> body = readObject(ex), record = new LinkedHashMap<>();
                // The body's deviceId is kept as sent, even when it differs from the issued one.
                for (String field : List.of("deviceId", "platform", "app", "version")) record.put(field, string(body, field));
                installs.put(device, record);
                send(ex, 200, obj("ok", true));
            }
            case "/api/info" -> {
                allow(ex, "GET");
                InetAddress address = ex.getRemoteAddress().getAddress();
                send(ex, 200, obj("server", obj("name", mainName), "ip", address.getHostAddress(),
                        "owner", owner(address), "history", history(device)));
            }
            case "/api/servers" -> {
                allow(ex, "GET");
                List<Object> list = new ArrayList<>();
                for (String[] s : servers) list.add(obj("name", s[0], "url", s[1]));
                send(ex, 200, obj("servers", list));
            }
            case "/api/results" -> {
                allow(ex, "POST");
                Map<String, Object> entry = readObject(ex);
                for (String field : List.of("ping", "jitter", "download", "upload"))
                    if (!(entry.get(field) instanceof BigDecimal n) || n.signum() < 0)
                        throw new Failure(400, field + " must be a number >= 0");
                string(entry, "platform");
                string(entry, "server");
                if (entry.containsKey("video") && !(entry.get("video") instanceof Map))
                    throw new Failure(400, "video must be an object");
                entry.put("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                synchronized (results) { results.computeIfAbsent(device, d -> new ArrayList<>()).add(0, entry); }
                send(ex, 200, obj("history", history(device)));
            }
            case "/api/privacy/delete" -> {
                allow(ex, "POST");
                synchronized (results) { results.remove(device); }
                installs.remove(device);
                send(ex, 200, obj("ok", true));
            }
            default -> throw new Failure(404, "not found");
        }
    }

    /** Measurement calls: only with a test session opened on this same host name. */
    private void measure(HttpExchange ex, String prefix, String host) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Test-Token");
        if (token == null || !host.equals(sessions.get(token))) throw new Failure(403, "no test session on this server");
        switch (prefix) {
            case "/api/ping" -> { allow(ex, "GET"); send(ex, 200, obj("pong", true, "time", System.currentTimeMillis())); }
            case "/api/download" -> { allow(ex, "GET"); sendNoise(ex, host, number(ex, "bytes", 1, MAX_DOWNLOAD)); }
            case "/api/video-segment" -> { allow(ex, "GET"); sendNoise(ex, host, number(ex, "bytes", 1, MAX_SEGMENT)); }
            default -> {
                allow(ex, "POST");
                AtomicLong counter = counter(host);
                long total = 0;
                byte[] buffer = new byte[CHUNK];
                try (InputStream in = ex.getRequestBody()) {
                    for (int n; (n = in.read(buffer)) != -1; total += n) counter.addAndGet(n);
                } catch (IOException clientGone) {
                    return;
                }
                send(ex, 200, obj("ok", true, "bytes", total));
            }
        }
    }

    /** Writes n bytes in 64 KiB chunks, paced to limitMbps when set; stops quietly if the client goes away. */
    private void sendNoise(HttpExchange ex, String host, long n) throws IOException {
        AtomicLong counter = counter(host);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, n);
        long due = System.nanoTime(); // when the next chunk may go out
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = n; left > 0; ) {
                int length = (int) Math.min(CHUNK, left);
                double mbps = limitMbps; // read per chunk: it may change during a transfer
                if (mbps > 0) {
                    long now = System.nanoTime();
                    if (due > now) TimeUnit.NANOSECONDS.sleep(due - now);
                    else due = now; // time spent blocked or unthrottled earns no burst later
                    due += (long) (length * 8e3 / mbps); // bits / (Mbit/s), in nanoseconds
                }
                out.write(NOISE, 0, length);
                counter.addAndGet(length);
                left -= length;
            }
        } catch (IOException clientGone) {
            // the count already holds what was written
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        }
    }

    private void clientUpdate(HttpExchange ex) throws Exception {
        long clientCode = number(ex, "versionCode", Long.MIN_VALUE, Long.MAX_VALUE);
        byte[] bytes = readApk();
        if (bytes == null) { send(ex, 200, obj("updateAvailable", false)); return; }
        Manifest manifest = manifest(bytes);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        send(ex, 200, obj("updateAvailable", manifest.versionCode() > clientCode, "version", manifest.versionName(),
                "versionCode", manifest.versionCode(), "sha256", sha256, "apkUrl", updateBase + "/apk/latest.apk"));
    }

    /** The current update APK, read afresh since it may be replaced between calls; null when there is none. */
    private byte[] readApk() throws IOException {
        Path path = apk;
        try {
            return path == null ? null : Files.readAllBytes(path);
        } catch (NoSuchFileException none) {
            return null;
        }
    }

    private record Manifest(int versionCode, String versionName) {}

    /** Reads versionCode and versionName from the APK's AndroidManifest.xml, which is binary XML (AXML). */
    private static Manifest manifest(byte[] apkBytes) throws IOException {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apkBytes))) {
            for (ZipEntry entry; xml == null && (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("AndroidManifest.xml")) xml = zip.readAllBytes();
        }
        if (xml == null) throw new IOException("APK has no AndroidManifest.xml");
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getShort(0) != 0x0003) throw new IOException("AndroidManifest.xml is not binary XML");
        String[] strings = {};
        int[] resourceIds = {}; // resource id of the attribute name with the same string index
        // Every chunk starts with: u16 type, u16 header size, u32 total size.
        for (int at = b.getShort(2) & 0xffff; at + 8 <= xml.length; ) {
            int type = b.getShort(at) & 0xffff, headerSize = b.getShort(at + 2) & 0xffff, size = b.getInt(at + 4);
            if (size < 8) throw new IOException("bad chunk in AndroidManifest.xml");
            switch (type) {
                case 0x0001 -> strings = stringPool(b, at, headerSize);
                case 0x0180 -> {
                    resourceIds = new int[(size - headerSize) / 4];
                    for (int k = 0; k < resourceIds.length; k++) resourceIds[k] = b.getInt(at + headerSize + 4 * k);
                }
                case 0x0102 -> { return manifestElement(b, at + headerSize, strings, resourceIds); }
                default -> { }
            }
            at += size;
        }
        throw new IOException("AndroidManifest.xml has no elements");
    }

    /** The first start element, from its extension: ns, name, attributeStart, attributeSize, attributeCount... */
    private static Manifest manifestElement(ByteBuffer b, int ext, String[] strings, int[] resourceIds) throws IOException {
        if (!"manifest".equals(strings[b.getInt(ext + 4)])) throw new IOException("root element is not <manifest>");
        int first = ext + (b.getShort(ext + 8) & 0xffff), size = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
        Integer code = null;
        String name = null;
        for (int k = 0; k < count; k++) {
            // Attribute: ns, name, raw string value (-1 if none), then typed value: u16 size, u8 0, u8 type, u32 data.
            int at = first + k * size, nameIndex = b.getInt(at + 4), raw = b.getInt(at + 8);
            int type = b.get(at + 15) & 0xff, data = b.getInt(at + 16);
            int id = nameIndex >= 0 && nameIndex < resourceIds.length ? resourceIds[nameIndex] : 0;
            if (id == VERSION_CODE_ID && type >= 0x10 && type <= 0x1f) code = data; // the integer types
            else if (id == VERSION_NAME_ID) name = raw >= 0 ? strings[raw] : type == 0x03 ? strings[data] : null;
        }
        if (code == null || name == null) throw new IOException("manifest lacks versionCode or versionName");
        return new Manifest(code, name);
    }

    /** String pool header: type, header size, size, string count, style count, flags, strings start, styles start. */
    private static String[] stringPool(ByteBuffer b, int at, int headerSize) {
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int start = at + b.getInt(at + 20);
        String[] strings = new String[b.getInt(at + 8)];
        for (int k = 0; k < strings.length; k++) {
            int p = start + b.getInt(at + headerSize + 4 * k);
            if (utf8) {
                // Two lengths, each one byte or two with the high bit set: UTF-16 units (skipped), then bytes.
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int length = b.get(p) & 0xff;
                if ((length & 0x80) != 0) { length = (length & 0x7f) << 8 | b.get(p + 1) & 0xff; p += 2; } else p++;
                strings[k] = new String(b.array(), p, length, UTF_8);
            } else {
                // Length in UTF-16 units, one u16 or two with the high bit set.
                int length = b.getShort(p) & 0xffff;
                if ((length & 0x8000) != 0) { length = (length & 0x7fff) << 16 | b.getShort(p + 2) & 0xffff; p += 4; } else p += 2;
                strings[k] = new String(b.array(), p, length * 2, UTF_16LE);
            }
        }
        return strings;
    }

    private String device(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-DSVL-Device-Token");
        String device = token == null ? null : devices.get(token);
        if (device == null) throw new Failure(401, "unknown device token");
        return device;
    }

    private List<Map<String, Object>> history(String device) {
        synchronized (results) { return new ArrayList<>(results.getOrDefault(device, List.of())); }
    }

    private AtomicLong counter(String host) { return measured.computeIfAbsent(host, h -> new AtomicLong()); }

    private static String owner(InetAddress address) {
        if (address.isLoopbackAddress()) return "Loopback (this machine)";
        if (address.isSiteLocalAddress()) return "Private network";
        if (address.isLinkLocalAddress()) return "Link-local network";
        return "Public internet";
    }

    /** The request's Host header without the port, lower-cased. */
    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        host = host.strip().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private static void allow(HttpExchange ex, String... methods) {
        if (List.of(methods).contains(ex.getRequestMethod())) return;
        throw new Failure(405, "method not allowed");
    }

    /** A whole-number query parameter within [min, max], else 400. */
    private static long number(HttpExchange ex, String name, long min, long max) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                query.putIfAbsent(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            } catch (IllegalArgumentException badEscape) {
                throw new Failure(400, "malformed query");
            }
        }
        try {
            long value = Long.parseLong(query.getOrDefault(name, ""));
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException notANumber) {
            // answered below
        }
        throw new Failure(400, name + (max == Long.MAX_VALUE ? " must be a number" : " must be between " + min + " and " + max));
    }

    private static String string(Map<String, Object> body, String field) {
        if (body.get(field) instanceof String s) return s;
        throw new Failure(400, field + " must be a string");
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return map;
    }

    /** Reads a request body of at most 1 MiB holding a JSON object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) throw new Failure(400, "body too large");
        if (Json.parse(new String(body, UTF_8)) instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new Failure(400, "JSON object expected");
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json", Json.write(json).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // 0 would mean chunked
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Ends a request with an HTTP error status and {"error": message}. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** Minimal JSON: objects (as LinkedHashMap), arrays (List), strings, numbers (BigDecimal, kept as sent), booleans, null. */
    private static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static Object parse(String text) {
            Json json = new Json(text);
            try {
                Object value = json.value();
                json.skipSpace();
                if (json.at == text.length()) return value;
            } catch (IndexOutOfBoundsException | IllegalArgumentException malformed) {
                // ran off the end, a bad escape, or a number BigDecimal refuses
            }
            throw new Failure(400, "malformed JSON");
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{' || c == '[') return container(c == '{');
            if (c == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return true; }
            if (text.startsWith("false", at)) { at += 5; return false; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            Matcher number = NUMBER.matcher(text).region(at, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException();
            at = number.end();
            return new BigDecimal(number.group());
        }

        private Object container(boolean object) {
            at++; // the opening bracket
            char close = object ? '}' : ']';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            if (!eat(close)) {
                do {
                    if (object) {
                        skipSpace();
                        String key = string();
                        if (!eat(':')) throw new IllegalArgumentException();
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                } while (eat(','));
                if (!eat(close)) throw new IllegalArgumentException();
            }
            return object ? map : list;
        }

        private String string() {
            if (text.charAt(at++) != '"') throw new IllegalArgumentException();
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c < 0x20) throw new IllegalArgumentException();
                if (c != '\\') { out.append(c); continue; }
                char escape = text.charAt(at++);
                switch (escape) {
                    case '"', '\\', '/' -> out.append(escape);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> { out.append((char) HexFormat.fromHexDigits(text, at, at + 4)); at += 4; }
                    default -> throw new IllegalArgumentException();
                }
            }
            return out.toString();
        }

        private void skipSpace() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        /** Skips whitespace, then consumes c if it comes next. */
        private boolean eat(char c) {
            skipSpace();
            if (at >= text.length() || text.charAt(at) != c) return false;
            at++;
            return true;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof String s) {
                out.append('"');
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map<?, ?> map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    out.append(separator);
                    write(out, entry.getKey().toString());
                    out.append(':');
                    write(out, entry.getValue());
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof Collection<?> list) {
                out.append('[');
                String separator = "";
                for (Object item : list) {
                    out.append(separator);
                    write(out, item);
                    separator = ",";
                }
                out.append(']');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
