/*
 * Serves in-memory byte arrays over a JDK HttpServer on a free loopback port, so the download code
 * meets a real socket. Each request runs answer on its own pooled thread, which looks up the path,
 * sets validators, answers HEAD with headers only, and for other methods sends either a full 200
 * or a 206 range in 8 KiB pieces. Tests steer it between requests through the volatile fields and
 * read back ranges and served to see what was asked for and sent.
 */
package com.solrarex.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves files from memory on 127.0.0.1 with HEAD, Range, If-Range, ETag and Last-Modified, as
 * nginx does; it can ignore Range, send slowly or stall, as a poor server does.
 */
public final class FileServer implements Closeable {
    /**
     * Request path to content, such as "/res.zip"; a concurrent map because tests swap entries
     * while handler threads read them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range header of every GET, or "" when it had none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Body bytes written by all requests together, added per 8 KiB piece, so an aborted response
     * still counts what went out.
     */
    public final AtomicLong served = new AtomicLong();
    /**
     * When set, the Range header is still logged in ranges, but the whole file is sent with 200.
     */
    public volatile boolean ignoreRange;
    /** Ranges that start at or past this offset are refused with 503. */
    public volatile long refuseFrom = Long.MAX_VALUE;
    /** The next range that starts at or past this offset stalls for 16 s before its body. */
    public volatile long stallFrom = Long.MAX_VALUE;
    /** Pause after every 8 KiB of a body. */
    public volatile int delayMillis;
    private final HttpServer server;

    /**
     * Given to the code under test where it needs a listener: it never pauses and drops every
     * progress report.
     */
    public static final Transfer.Listener NEVER_PAUSED = new Transfer.Listener() {
        @Override public boolean paused() { return false; }
        @Override public void progress(long done, long total, String stage) {}
    };

    /**
     * Port 0 lets the system choose a free port, and a cached pool gives each exchange its own
     * thread, so a stalled or slowed body does not hold up other requests.
     */
    public FileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Derived from the content's hash, so new bytes under the same path normally give a new
        // tag, and an If-Range carrying the old tag then gets the full file.
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(file)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 Jul 2026 00:00:00 GMT");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        // Logged before any check, so ignored, refused and unsatisfiable ranges all appear.
        ranges.add(range == null ? "" : range);
        int start = 0, end = file.length - 1, status = 200;
        if (range != null && !ignoreRange && (ifRange == null || ifRange.equals(etag))) {
            // Limit -1 keeps the empty end: "bytes=100000-" splits into ["100000", ""], so end
            // stays at the last byte.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (start >= refuseFrom) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            if (start >= file.length) {
                // As nginx does, a range past the end gets 416 with a short page.
                byte[] page = "<html>416 Requested Range Not Satisfiable</html>".getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(416, page.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(page);
                }
                return;
            }
            // An end past the file is clamped: "bytes=0-524287" on a 300000-byte file sends bytes
            // 0 to 299999.
            if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream body = exchange.getResponseBody()) {
            // stallFrom is reset before the sleep, so only the first matching request stalls; its
            // headers are already sent, so the client sees a response that starts and then goes
            // silent.
            if (start >= stallFrom) {
                stallFrom = Long.MAX_VALUE;
                Thread.sleep(16_000);
            }
            for (int at = start; at <= end; at += 8192) {
                int length = Math.min(8192, end + 1 - at);
                body.write(file, at, length);
                served.addAndGet(length);
                if (delayMillis > 0) Thread.sleep(delayMillis);
            }
        } catch (InterruptedException | IOException stopped) {
            // The client went away.
        }
        exchange.close();
    }

    /**
     * Waits no time for exchanges still running.
     */
    @Override public void close() {
        server.stop(0);
    }
}
