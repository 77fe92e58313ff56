/*
 * Downloads one HTTP resource from a list of mirror URLs into a preallocated part file. Finished 4
 * MiB chunks are recorded in a properties checkpoint, so an interrupted run resumes only when the
 * same URL, length and validators are served again. download probes each URL with HEAD, then puts
 * a channel that matches the checkpoint first, or otherwise orders channels by a short ranged
 * speed sample. For each channel it builds a State that loads or resets the checkpoint, fetches
 * chunks with four workers using verified Range requests, and falls back to one worker and then to
 * a full-body stream. Each chunk is fsynced before its bit is saved, and pauses raised by the
 * listener or a thread interrupt end the whole download.
 */
package com.solrarex.update;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chunked and parallel HTTP resource transfers with exact-length resume. */
public final class Transfer {
    /**
     * Callback polled throughout the transfer: paused() is checked repeatedly, including inside
     * read loops, and progress reports bytes done out of total with a stage of "speedtest",
     * "selecting" or "download".
     */
    public interface Listener {
        boolean paused();
        void progress(long done, long total, String stage);
    }

    /**
     * Called with each probed channel's URL, length, ETag and Last-Modified, using empty strings
     * when a header is absent; throwing IOException drops that channel during probing, or abandons
     * it when a changed entity is re-probed.
     */
    public interface Validator {
        void validate(String url, long length, String etag, String lastModifiedTime) throws IOException;
    }

    /**
     * Extends InterruptedIOException, so it is also an IOException; the catch blocks here rethrow
     * it before their generic IOException branch, so that a pause ends the whole download instead
     * of counting as a channel failure.
     */
    public static final class PausedException extends InterruptedIOException {
        private static final long serialVersionUID = 1L;
        public PausedException() { super("Download paused"); }
    }

    /**
     * Raised for a slow or silent channel only when another channel remains, or for any socket
     * timeout in fullStream; download treats it as a channel failure and moves to the next
     * candidate without retrying.
     */
    private static final class SlowChannelException extends IOException {
        private static final long serialVersionUID = 1L;
        SlowChannelException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * Signals that the server's validators, length or precondition answer no longer fit the probed
     * metadata; download then re-probes the same URL and tries again with the fresh metadata.
     */
    private static final class EntityChangedException extends IOException {
        private static final long serialVersionUID = 1L;
        EntityChangedException() { super("Resource entity changed; old partial data cannot be reused"); }
    }

    /**
     * Thrown when a Range request gets HTTP 200 with matching validators; download routes this to
     * fullStream instead of counting it as a failed attempt.
     */
    private static final class RangeUnsupportedException extends IOException {
        private static final long serialVersionUID = 1L;
        RangeUnsupportedException() { super("Download channel ignored HTTP Range"); }
    }

    /**
     * Wraps a bad sample body so speedTest's catch blocks rethrow it, rather than treating it like
     * a watchdog disconnect that still left usable bytes.
     */
    private static final class InvalidSpeedSampleException extends IOException {
        private static final long serialVersionUID = 1L;
        InvalidSpeedSampleException(IOException cause) {
            super("Channel speed sample contained invalid resource data", cause);
        }
    }

    /**
     * Measures throughput over windows of at least ten seconds. For example, 200 KiB gained over a
     * 10 s window is 20 KiB/s, below the 32 KiB/s floor, so check throws when switching is
     * allowed. A window restarts only after a check passes.
     */
    private static final class SpeedWindow {
        private final boolean switchOnSlow;
        private long started = System.nanoTime();
        /**
         * Cumulative count at the start of the current window; callers pass counts for a single
         * request, so it starts at zero.
         */
        private long previous;

        SpeedWindow(boolean switchOnSlow) { this.switchOnSlow = switchOnSlow; }

        void check(long downloaded) throws SlowChannelException {
            long now = System.nanoTime();
            if (now - started < TimeUnit.SECONDS.toNanos(10)) return;
            double bytesPerSecond = (downloaded - previous) * 1_000_000_000d / (now - started);
            if (switchOnSlow && bytesPerSecond < 32 * 1024) {
                throw new SlowChannelException("Download channel remains below 32 KiB/s", null);
            }
            started = now;
            previous = downloaded;
        }
    }

    /**
     * Unit of resume: the checkpoint holds one bit per 4 MiB chunk, and the size is stored there,
     * so a checkpoint written with another chunk size never matches.
     */
    private static final long CHUNK_BYTES = 4L * 1024L * 1024L;
    /**
     * The speed sample reads at most 512 KiB, is cut off after 2.5 s by a watchdog, and allows at
     * most 0.5 s between reads.
     */
    private static final long SPEED_TEST_BYTES = 512L * 1024L;
    private static final int SPEED_TEST_MILLIS = 2500;
    private static final int SPEED_TEST_IDLE_MILLIS = 500;
    private static final int WORKERS = 4;
    private static final int ATTEMPTS = 3;
    /**
     * Caps resources at 1,000,000 chunks, that is 4,194,304,000,000 bytes, which keeps chunk
     * indexes and counts within int range.
     */
    private static final int MAX_CHUNKS = 1_000_000;
    /**
     * readProperties ignores checkpoint files larger than this, which bounds the memory spent on a
     * corrupt or foreign file.
     */
    private static final long MAX_CHECKPOINT_BYTES = 512L * 1024L;
    private static final int BUFFER_BYTES = 65_536;
    /**
     * Accepts only the exact form "bytes start-end/total" with a numeric total; a "*" total or
     * extra spaces fail to match.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

    private Transfer() {}

    /**
     * Same as the five-argument form, with no extra metadata validator.
     */
    public static synchronized void download(List<String> urls, File part, File checkpoint, Listener listener)
            throws IOException {
        download(urls, part, checkpoint, listener, null);
    }

    /**
     * Calls are serialized on the class lock, so two downloads never run concurrently through this
     * class. On return the part file has the exact probed length and every chunk bit is set; any
     * failure is thrown instead.
     */
    public static synchronized void download(
            List<String> urls, File part, File checkpoint, Listener listener, Validator validator)
            throws IOException {
        if (urls == null || part == null || checkpoint == null || listener == null) {
            throw new IllegalArgumentException("Missing download argument");
        }
        // Comparing canonical paths catches different spellings of the same path; with one shared
        // file, checkpoint writes would overwrite resource bytes.
        if (part.getCanonicalFile().equals(checkpoint.getCanonicalFile())) {
            throw new IllegalArgumentException("Part file and checkpoint must be different");
        }
        ensureParent(part);
        ensureParent(checkpoint);
        checkPaused(listener);

        // Keeps only channels that pass the HEAD probe and the caller's validator.
        List<Metadata> candidates = probeCandidates(urls, listener, validator);
        if (candidates.isEmpty()) throw new IOException("No download channel returned a valid resource");
        // previous is null when there is no checkpoint or it cannot be read, and then every
        // channel is ranked.
        Properties previous = readProperties(checkpoint);
        boolean resumable = false;
        if (previous != null) {
            for (int i = 0; i < candidates.size(); i++) {
                Metadata metadata = candidates.get(i);
                if (canResume(metadata, previous, part)) {
                    // Moving the matched channel to index 0 keeps the other channels in probe
                    // order for later ranking.
                    candidates.add(0, candidates.remove(i));
                    resumable = true;
                    break;
                }
            }
        }
        // A channel matching the checkpoint goes first; otherwise channels are ordered by a speed sample.
        if (!resumable) candidates = rankCandidates(candidates, listener);

        IOException last = null;
        for (int c = 0; c < candidates.size(); c++) {
            Metadata metadata = candidates.get(c);
            // hasFallback becomes State.switchOnSlow, so slowness or a timeout can abandon this
            // channel only when a later channel exists.
            boolean hasFallback = c + 1 < candidates.size();
            // The attempt loop repeats only after EntityChangedException; other failures break out
            // to the next channel.
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                checkPaused(listener);
                try {
                    // Runs before State is built, because the State constructor wipes a checkpoint
                    // and part file that do not match this channel.
                    preflightReplacement(metadata, part, checkpoint, listener);
                    // The constructor loads the checkpoint when it matches this metadata and the
                    // part file length, and otherwise zeroes both.
                    State state = new State(metadata, part, checkpoint, listener, hasFallback);
                    if (!state.finished()) {
                        try {
                            parallelRanges(state);
                        } catch (RangeUnsupportedException rangeUnsupported) {
                            fullStream(state);
                        } catch (EntityChangedException | PausedException | SlowChannelException e) {
                            throw e;
                        } catch (IOException parallelFailure) {
                            // Chunks already sealed by the checkpoint are kept; the remaining chunks
                            // are retried one at a time on the same channel.
                            checkPaused(listener);
                            // Clears the cancelled flag left by the stopped workers and rewinds
                            // the claim cursor, so unfinished chunks are handed out again.
                            state.restartWorkers();
                            try {
                                sequentialRanges(state);
                            } catch (RangeUnsupportedException singleRangeUnsupported) {
                                // Without Range support the complete stream begins again from byte zero.
                                fullStream(state);
                            }
                        }
                        // Checks the bitmap, the durable byte total and the file's actual size
                        // before reporting success.
                        if (!state.finished() || part.length() != metadata.length) {
                            throw new IOException("Resource download did not reach its exact length");
                        }
                        state.report(true, "download");
                    } else {
                        state.report(true, "download");
                    }
                    return;
                } catch (EntityChangedException changed) {
                    last = changed;
                    // Re-probe the changed entity; old partial chunks are never mixed with new bytes.
                    try {
                        // The fresh metadata lives only in this loop variable and is used by the
                        // next attempt; if its validators or length differ from the checkpoint,
                        // that attempt's State starts from zero.
                        metadata = probe(metadata.url, listener);
                        validateMetadata(metadata, validator);
                    } catch (PausedException paused) {
                        throw paused;
                    } catch (IOException probeFailure) {
                        last = probeFailure;
                        // A channel that cannot be re-probed, or that the validator rejects, is
                        // abandoned.
                        break;
                    }
                } catch (PausedException paused) {
                    throw paused;
                } catch (IOException e) {
                    last = e;
                    checkPaused(listener);
                    // Any other failure, including a slow channel, gives up this channel without
                    // using its remaining attempts.
                    break;
                }
            }
            // The resumed channel skipped ranking; rank the remaining channels before trying them.
            if (resumable && c == 0 && candidates.size() > 1) {
                List<Metadata> fallback = rankCandidates(
                        new ArrayList<Metadata>(candidates.subList(1, candidates.size())), listener);
                candidates.subList(1, candidates.size()).clear();
                candidates.addAll(fallback);
                resumable = false;
            }
        }
        // Reached after every channel has failed; the last failure is attached as the cause.
        throw new IOException("All download channels failed; completed chunks are retained", last);
    }

    /**
     * Applies State's loading rules, so that only a checkpoint State would accept lets a channel
     * skip ranking. For example, a 10 MiB resource has (10485760 - 1) / 4194304 + 1 = 3 chunks, so
     * the bitmap may be at most (3 + 7) / 8 = 1 byte and its highest set bit must be below index
     * 3. Invalid Base64 throws IllegalArgumentException, which means no resume.
     */
    private static boolean canResume(Metadata metadata, Properties properties, File part) {
        if (!metadata.matches(properties) || !part.isFile() || part.length() != metadata.length) return false;
        try {
            int chunks = (int) ((metadata.length - 1L) / CHUNK_BYTES + 1L);
            byte[] bytes = Base64.getDecoder().decode(properties.getProperty("complete", ""));
            return bytes.length <= ((chunks + 7) / 8) && BitSet.valueOf(bytes).length() <= chunks;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Samples each channel's speed in list order and returns a new list: fastest first, then the
     * channels whose sample failed, in their original order. A list of zero or one channel is
     * returned unsampled. The single daemon timer thread runs the per-sample watchdogs and is shut
     * down even when a pause escapes.
     */
    private static List<Metadata> rankCandidates(List<Metadata> metadata, Listener listener) throws IOException {
        if (metadata.size() < 2) return metadata;
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Solrarex-line-selection");
                thread.setDaemon(true);
                return thread;
            }
        });
        List<ChannelScore> fast = new ArrayList<ChannelScore>();
        List<Metadata> unknown = new ArrayList<Metadata>();
        try {
            for (Metadata item : metadata) {
                checkPaused(listener);
                // Reports 0 of the channel's length so the listener can show which channel is
                // being sampled.
                listener.progress(0L, item.length, "speedtest");
                try {
                    fast.add(new ChannelScore(item, speedTest(item, listener, timer)));
                } catch (PausedException paused) {
                    throw paused;
                } catch (IOException ignored) {
                    // Channels whose speed sample failed are placed after all measured channels.
                    unknown.add(item);
                }
            }
        } finally {
            timer.shutdownNow();
        }
        // Sorts by descending measured rate; Collections.sort is stable, so channels with equal
        // rates keep their probe order.
        Collections.sort(fast, new Comparator<ChannelScore>() {
            public int compare(ChannelScore left, ChannelScore right) {
                return Double.compare(right.bytesPerSecond, left.bytesPerSecond);
            }
        });
        metadata = new ArrayList<Metadata>();
        for (ChannelScore score : fast) metadata.add(score.metadata);
        metadata.addAll(unknown);
        if (!metadata.isEmpty()) listener.progress(0L, metadata.get(0).length, "selecting");
        return metadata;
    }

    /**
     * Pairs a channel with its sampled rate in bytes per second, for sorting.
     */
    private static final class ChannelScore {
        final Metadata metadata;
        final double bytesPerSecond;
        ChannelScore(Metadata metadata, double bytesPerSecond) {
            this.metadata = metadata;
            this.bytesPerSecond = bytesPerSecond;
        }
    }

    /**
     * Times a ranged GET of the first min(512 KiB, length) bytes and returns bytes per second,
     * counted from before the connection is opened. A watchdog and the read loop both stop at 2.5
     * s, so a slow channel gives a partial sample once any body byte of a verified 206 arrived.
     * For example, 262,144 bytes read by the 2.5 s deadline gives about 104,858 B/s.
     */
    private static double speedTest(final Metadata metadata, Listener listener, ScheduledExecutorService timer)
            throws IOException {
        if (metadata.ifRange().isEmpty()) {
            // The sample request uses If-Range, which needs an entity validator.
            throw new IOException("Channel has no version validator for a safe speed sample");
        }
        long started = System.nanoTime();
        long deadline = started + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_MILLIS);
        // Connect timeout is 1 s; the read timeout starts at 0.5 s and is narrowed before each
        // read.
        final HttpURLConnection connection = connect(metadata.url, "GET", 1000, SPEED_TEST_IDLE_MILLIS);
        long wanted = Math.min(SPEED_TEST_BYTES, metadata.length);
        connection.setRequestProperty("Range", "bytes=0-" + (wanted - 1L));
        // With If-Range, a server whose entity changed answers 200 with the full body, which fails
        // the 206 check below instead of mixing versions.
        connection.setRequestProperty("If-Range", metadata.ifRange());
        // Set by the timer thread and read here, so a disconnect caused by the watchdog can be
        // told apart from other I/O errors.
        final AtomicInteger timedOut = new AtomicInteger();
        ScheduledFuture<?> watchdog = timer.schedule(new Runnable() {
            public void run() { timedOut.set(1); connection.disconnect(); }
        }, SPEED_TEST_MILLIS, TimeUnit.MILLISECONDS);
        long total = 0L;
        // Set once a verified 206 response is being read; earlier failures never count as a partial sample.
        boolean liveAttempt = false;
        try {
            checkPaused(listener);
            if (connection.getResponseCode() != 206) {
                throw new IOException("Channel speed sample did not return HTTP 206");
            }
            // Applies the same validator, HTML, encoding and Content-Range checks as chunk
            // downloads.
            metadata.validateEntity(connection);
            rejectHtml(connection);
            validateRange(connection, 0L, wanted - 1L, metadata.length);
            liveAttempt = true;
            byte[] buffer = new byte[BUFFER_BYTES];
            // Gathers the first 64 body bytes across reads, so the HTML sniff sees the same prefix
            // however the body is split into reads.
            byte[] probe = new byte[64];
            int probed = 0;
            InputStream input = connection.getInputStream();
            try {
                while (total < wanted) {
                    checkPaused(listener);
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) break;
                    // Each read waits at most the smaller of 0.5 s and the time left before the
                    // deadline, but at least 1 ms, because a read timeout of zero would mean
                    // waiting forever.
                    connection.setReadTimeout((int) Math.max(1L, Math.min(SPEED_TEST_IDLE_MILLIS,
                            TimeUnit.NANOSECONDS.toMillis(remaining))));
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, wanted - total));
                    if (count < 0) throw new EOFException("Channel speed sample ended early");
                    if (count == 0) continue;
                    int copy = Math.min(count, probe.length - probed);
                    if (copy > 0) {
                        System.arraycopy(buffer, 0, probe, probed, copy);
                        probed += copy;
                        try {
                            rejectHtmlPrefix(probe, probed);
                        } catch (IOException invalidBody) {
                            throw new InvalidSpeedSampleException(invalidBody);
                        }
                    }
                    total += count;
                }
                // When Content-Length was given, validateRange already tied it to the range size;
                // without it, one extra read checks that nothing was sent past the requested
                // bytes.
                if (total == wanted && connection.getContentLengthLong() < 0L
                        && input.read() != -1) {
                    throw new InvalidSpeedSampleException(
                            new IOException("Channel speed sample exceeded its exact length"));
                }
            } finally {
                input.close();
            }
        } catch (PausedException paused) {
            throw paused;
        } catch (InvalidSpeedSampleException invalid) {
            throw invalid;
        } catch (EOFException ended) {
            throw ended;
        } catch (SocketTimeoutException timeout) {
            // A read timeout after sample bytes arrived still leaves a usable sample.
            if (!liveAttempt || total == 0L) throw timeout;
        } catch (IOException failure) {
            // The watchdog disconnect ends the sample; bytes already read still count.
            if (timedOut.get() == 0 || !liveAttempt || total == 0L) throw failure;
        } finally {
            // Cancels the watchdog so it cannot disconnect later, then disconnects anyway to
            // release the connection on every path.
            watchdog.cancel(false);
            connection.disconnect();
        }
        checkPaused(listener);
        if (total <= 0L) throw new IOException("Channel speed sample returned no resource bytes");
        // Elapsed time includes connecting and the header exchange; the floor of 1 ns avoids
        // division by zero.
        return total * 1_000_000_000d / Math.max(1L, (System.nanoTime() - started));
    }

    /**
     * Does nothing when no validator was given.
     */
    private static void validateMetadata(Metadata metadata, Validator validator) throws IOException {
        if (validator != null) {
            validator.validate(metadata.url, metadata.length, metadata.etag, metadata.lastModified);
        }
    }

    /**
     * Probes each distinct URL once in caller order, since LinkedHashSet drops duplicates but
     * keeps first-seen order. A channel whose probe or validation fails is dropped silently, while
     * a pause aborts the whole probe.
     */
    private static List<Metadata> probeCandidates(List<String> urls, Listener listener, Validator validator)
            throws IOException {
        LinkedHashSet<String> unique = new LinkedHashSet<String>(urls);
        List<Metadata> result = new ArrayList<Metadata>();
        for (String url : unique) {
            checkPaused(listener);
            try {
                Metadata metadata = probe(url, listener);
                validateMetadata(metadata, validator);
                result.add(metadata);
            } catch (PausedException paused) {
                throw paused;
            } catch (IOException candidateFailed) {
                // Skip this channel; the others may still be usable.
            }
        }
        return result;
    }

    /**
     * Sends a HEAD with 3 s connect and read timeouts. Redirects are not followed, so any status
     * other than 200, 3xx included, rejects the channel. The length must be a positive
     * Content-Length (an absent one reads as -1) whose chunk count fits MAX_CHUNKS. ETag and
     * Last-Modified are stored trimmed, empty when absent.
     */
    private static Metadata probe(String url, Listener listener) throws IOException {
        checkPaused(listener);
        HttpURLConnection connection = connect(url, "HEAD", 3000, 3000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Resource metadata request was rejected");
            }
            rejectHtml(connection);
            long length = connection.getContentLengthLong();
            if (length <= 0L || ((length - 1L) / CHUNK_BYTES + 1L) > MAX_CHUNKS) {
                throw new IOException("Invalid or unsupported resource length");
            }
            checkPaused(listener);
            return new Metadata(url, length, header(connection, "ETag"), header(connection, "Last-Modified"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds an unopened connection. Only http and https URLs without user info are allowed.
     * Proxies are bypassed, redirects are not followed and caches are off. It requests identity
     * encoding so that body offsets equal file offsets, and asks the server to close the
     * connection after each response.
     */
    private static HttpURLConnection connect(String value, String method, int connect, int read) throws IOException {
        URL url = new URL(value);
        String protocol = url.getProtocol();
        if ((!"http".equals(protocol) && !"https".equals(protocol)) || url.getUserInfo() != null) {
            throw new IOException("Unsupported resource URL");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connect);
        connection.setReadTimeout(read);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "SolrarexResourceUpdater/1.0");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    /**
     * Protects existing progress. When the checkpoint on disk belongs to another URL or entity but
     * still records at least one chunk for a part file of the recorded length, this channel must
     * first serve min(64 KiB, length) bytes as a verified 206. If it cannot, the IOException
     * abandons the channel before State could wipe that progress.
     */
    private static void preflightReplacement(Metadata metadata, File part, File checkpoint, Listener listener)
            throws IOException {
        Properties properties = readProperties(checkpoint);
        if (properties == null || metadata.matches(properties) || !part.isFile()) return;
        // Before a structurally valid checkpoint with completed chunks is replaced by another
        // entity, check that this channel serves verified Range data.
        try {
            // NumberFormatException and Base64 decoding errors are both IllegalArgumentException,
            // so a malformed checkpoint needs no probe.
            long saved = Long.parseLong(properties.getProperty("length", "0"));
            if (!"1".equals(properties.getProperty("version")) || saved <= 0L || part.length() != saved) return;
            if (BitSet.valueOf(Base64.getDecoder().decode(properties.getProperty("complete", ""))).isEmpty()) return;
        } catch (IllegalArgumentException invalid) {
            return;
        }
        checkPaused(listener);
        long wanted = Math.min(BUFFER_BYTES, metadata.length);
        HttpURLConnection connection = connect(metadata.url, "GET", 3000, 6000);
        connection.setRequestProperty("Range", "bytes=0-" + (wanted - 1L));
        String entityToken = metadata.ifRange();
        // Unlike the speed sample, a channel with no validator is still probed here, just without
        // If-Range.
        if (!entityToken.isEmpty()) connection.setRequestProperty("If-Range", entityToken);
        try {
            if (connection.getResponseCode() != 206) {
                throw new IOException("Fallback channel cannot provide verified Range data");
            }
            metadata.validateEntity(connection);
            rejectHtml(connection);
            validateRange(connection, 0L, wanted - 1L, metadata.length);
            byte[] buffer = new byte[BUFFER_BYTES];
            InputStream input = connection.getInputStream();
            try {
                long total = 0L;
                while (total < wanted) {
                    checkPaused(listener);
                    int read = input.read(buffer, 0, (int) (wanted - total));
                    if (read < 0) throw new EOFException("Fallback channel ended its probe early");
                    if (read == 0) continue;
                    if (total == 0L) rejectHtmlPrefix(buffer, read);
                    total += read;
                }
                // Always reads one more byte, so a body longer than the requested range is
                // rejected even without Content-Length.
                if (input.read() != -1) throw new IOException("Fallback probe exceeded its exact length");
            } finally {
                input.close();
            }
            checkPaused(listener);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs WORKERS daemon threads; each repeatedly claims the next missing chunk from State and
     * fetches it with retries, until claim returns -1. The caller waits for all workers. The first
     * worker failure, or an interrupt while waiting, cancels the rest, and it is rethrown only
     * after every thread has stopped.
     */
    private static void parallelRanges(final State state) throws IOException {
        AtomicInteger number = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(WORKERS, new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Solrarex-download-" + number.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        ExecutorCompletionService<Void> completion = new ExecutorCompletionService<Void>(executor);
        List<Future<Void>> futures = new ArrayList<Future<Void>>();
        IOException failure = null;
        boolean interrupted = false;
        try {
            for (int i = 0; i < WORKERS; i++) {
                final int slot = i;
                futures.add(completion.submit(new Callable<Void>() {
                    public Void call() throws IOException {
                        for (;;) {
                            int chunk = state.claim();
                            if (chunk < 0) return null;
                            rangeWithRetry(state, chunk, slot);
                        }
                    }
                }));
            }
            for (int i = 0; i < WORKERS; i++) {
                try {
                    // take() returns futures in completion order, so a failure is seen as soon as
                    // that worker ends, not in submission order.
                    completion.take().get();
                } catch (InterruptedException e) {
                    interrupted = true;
                    // An interrupt of the calling thread is treated as a pause.
                    failure = new PausedException();
                    break;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Unwraps the worker's IOException, so subclasses such as
                    // RangeUnsupportedException keep their meaning for download.
                    failure = cause instanceof IOException ? (IOException) cause : new IOException("Download worker failed", cause);
                    break;
                }
            }
        } finally {
            if (failure != null) {
                // cancelWorkers makes State.check throw in the workers and disconnects in-flight
                // requests, unblocking their reads; cancel(true) also interrupts threads sleeping
                // between retries.
                state.cancelWorkers();
                for (Future<Void> future : futures) future.cancel(true);
            }
            // Waits without a time limit, so no worker can still write the part file or checkpoint
            // after return; an interrupt during the wait is remembered and cancellation is
            // repeated.
            executor.shutdownNow();
            boolean stopped = false;
            while (!stopped) {
                try {
                    stopped = executor.awaitTermination(1L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                    state.cancelWorkers();
                }
            }
            // Restores the interrupt status so the caller's later pause checks see it.
            if (interrupted) Thread.currentThread().interrupt();
        }
        if (failure != null) throw failure;
        checkPaused(state.listener);
    }

    /**
     * Runs the same claim loop on the calling thread, reporting live bytes through slot 0.
     */
    private static void sequentialRanges(State state) throws IOException {
        for (;;) {
            int chunk = state.claim();
            if (chunk < 0) return;
            rangeWithRetry(state, chunk, 0);
        }
    }

    /**
     * Tries one chunk up to three times, pausing 250 ms and then 500 ms between tries.
     * Range-unsupported, entity-changed, paused and slow-channel outcomes are passed up at once
     * for the caller to handle.
     */
    private static void rangeWithRetry(State state, int chunk, int slot) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            state.check();
            try {
                range(state, chunk, slot);
                return;
            } catch (RangeUnsupportedException | EntityChangedException | PausedException | SlowChannelException e) {
                throw e;
            } catch (IOException e) {
                last = e;
                state.check();
                if (attempt + 1 < ATTEMPTS) {
                    try {
                        Thread.sleep(250L * (attempt + 1));
                    } catch (InterruptedException interruptedException) {
                        // Keeps the interrupt status set and reports it as a pause.
                        Thread.currentThread().interrupt();
                        throw new PausedException();
                    }
                }
            } finally {
                // Clears the slot's live count after every try, so bytes from a failed try stop
                // counting in progress; after success complete() has already cleared it.
                state.live(slot, 0L, false);
            }
        }
        throw new IOException("Resource chunk failed after retries", last);
    }

    /**
     * Fetches one chunk with a Range request guarded by If-Range and writes it at its own offset;
     * after the exact byte count and an fsync, the chunk is recorded. For example, in a 10 MiB
     * resource chunk 2 starts at 8,388,608, wants min(4,194,304, 2,097,152) = 2,097,152 bytes and
     * requests bytes=8388608-10485759.
     */
    private static void range(State state, int chunk, int slot) throws IOException {
        // CHUNK_BYTES is a long, so this is long arithmetic; from chunk 512 on, the offset
        // 2,147,483,648 would overflow an int.
        long start = chunk * CHUNK_BYTES;
        long wanted = Math.min(CHUNK_BYTES, state.metadata.length - start);
        long end = start + wanted - 1L;
        HttpURLConnection connection = connect(state.metadata.url, "GET", 5000, 15000);
        // Registered so that cancelWorkers on another thread can disconnect this request.
        state.connections.add(connection);
        connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
        String entityToken = state.metadata.ifRange();
        SpeedWindow speedWindow = new SpeedWindow(state.switchOnSlow);
        if (!entityToken.isEmpty()) connection.setRequestProperty("If-Range", entityToken);
        try {
            state.check();
            int status = connection.getResponseCode();
            // 412 or 416 means the If-Range validator or the byte range no longer fits the entity.
            if (status == HttpURLConnection.HTTP_PRECON_FAILED || status == 416) throw new EntityChangedException();
            // A 200 whose validators still match means Range was ignored; if they differ,
            // validateEntity throws EntityChangedException first.
            if (status == HttpURLConnection.HTTP_OK) {
                state.metadata.validateEntity(connection);
                throw new RangeUnsupportedException();
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Resource Range request was rejected: HTTP " + status);
            }
            state.metadata.validateEntity(connection);
            rejectHtml(connection);
            validateRange(connection, start, end, state.metadata.length);
            byte[] buffer = new byte[BUFFER_BYTES];
            InputStream input = connection.getInputStream();
            try {
                // Each try opens its own handle, and workers write disjoint chunk regions of the
                // same file.
                RandomAccessFile output = new RandomAccessFile(state.part, "rw");
                try {
                    output.seek(start);
                    long received = 0L;
                    while (received < wanted) {
                        state.check();
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, wanted - received));
                        if (read < 0) throw new EOFException("Resource chunk ended early");
                        if (read == 0) continue;
                        // Only the start of the resource can look like an HTML page, so only chunk
                        // 0's first read is sniffed.
                        if (start == 0L && received == 0L) rejectHtmlPrefix(buffer, read);
                        output.write(buffer, 0, read);
                        received += read;
                        speedWindow.check(received);
                        state.live(slot, received, false);
                    }
                    // One extra read rejects a body longer than the chunk even when Content-Length
                    // was absent.
                    if (input.read() != -1) {
                        throw new IOException("Resource Range response exceeded its exact length");
                    }
                    state.check();
                    // Forces the bytes to disk before complete() saves the bit, so the checkpoint
                    // never marks unflushed data.
                    output.getFD().sync();
                    state.complete(chunk, slot);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
        } catch (SocketTimeoutException e) {
            // Without another channel left, a timeout stays an ordinary failure that is retried.
            if (!state.switchOnSlow) throw e;
            throw new SlowChannelException("Download channel stopped responding", e);
        } finally {
            state.connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Used when Range is ignored. After the checkpoint is reset and the part file is truncated,
     * the whole body is streamed from byte zero. It is cut at the same chunk boundaries, and each
     * chunk's bit is saved after an fsync, so a pause midway keeps the chunks already written in
     * the checkpoint.
     */
    private static void fullStream(State state) throws IOException {
        // Without Range support the whole body is written again from byte zero, so the
        // checkpoint is reset before the stream starts.
        state.restartWorkers();
        state.check();
        state.reset();
        HttpURLConnection connection = connect(state.metadata.url, "GET", 5000, 15000);
        final SpeedWindow speedWindow = new SpeedWindow(state.switchOnSlow);
        state.connections.add(connection);
        try {
            state.check();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Full resource request was rejected: HTTP " + status);
            }
            state.metadata.validateEntity(connection);
            rejectHtml(connection);
            long declared = connection.getContentLengthLong();
            // A declared length other than the probed one means a different entity; an absent
            // Content-Length (-1) is accepted, and the exact count is enforced while reading.
            if (declared >= 0L && declared != state.metadata.length) throw new EntityChangedException();
            byte[] buffer = new byte[BUFFER_BYTES];
            InputStream input = connection.getInputStream();
            try {
                RandomAccessFile output = new RandomAccessFile(state.part, "rw");
                try {
                    output.seek(0L);
                    long total = 0L;
                    for (int chunk = 0; chunk < state.chunkCount; chunk++) {
                        long wanted = state.chunkLength(chunk);
                        long received = 0L;
                        while (received < wanted) {
                            state.check();
                            int read = input.read(buffer, 0, (int) Math.min(buffer.length, wanted - received));
                            if (read < 0) throw new EOFException("Full resource response ended early");
                            if (read == 0) continue;
                            if (total == 0L) rejectHtmlPrefix(buffer, read);
                            output.write(buffer, 0, read);
                            total += read;
                            received += read;
                            speedWindow.check(total);
                            // Slot 0 holds only the current chunk's bytes, since completed chunks
                            // are already counted in durableBytes.
                            state.live(0, received, false);
                        }
                        // The extra read happens only after the last chunk, because earlier chunks
                        // are followed by more body.
                        if (chunk + 1 == state.chunkCount && input.read() != -1) {
                            throw new IOException("Full response exceeded its exact length");
                        }
                        state.check();
                        output.getFD().sync();
                        state.complete(chunk, 0);
                    }
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
        } catch (SocketTimeoutException e) {
            // Unlike range(), any timeout here becomes a slow-channel failure, so download moves
            // to the next channel instead of retrying.
            throw new SlowChannelException("Download channel stopped responding", e);
        } finally {
            state.connections.remove(connection);
            connection.disconnect();
            state.live(0, 0L, false);
        }
    }

    /**
     * Requires Content-Range to repeat exactly the requested start, end and full length, such as
     * "bytes 0-524287/10485760" for a 512 KiB sample of a 10 MiB resource. Any declared
     * Content-Length must equal end - start + 1. A missing header reads as an empty string, which
     * fails the match.
     */
    private static void validateRange(HttpURLConnection connection, long start, long end, long total)
            throws IOException {
        Matcher matcher = CONTENT_RANGE.matcher(header(connection, "Content-Range"));
        try {
            if (!matcher.matches() || Long.parseLong(matcher.group(1)) != start
                    || Long.parseLong(matcher.group(2)) != end || Long.parseLong(matcher.group(3)) != total) {
                throw new IOException("Resource Content-Range does not match the requested bytes");
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed resource Content-Range", e);
        }
        long contentLength = connection.getContentLengthLong();
        if (contentLength >= 0L && contentLength != end - start + 1L) {
            throw new IOException("Resource chunk Content-Length is inconsistent");
        }
    }

    /**
     * Rejects by headers: HTML or XHTML content types, and any Content-Encoding other than
     * identity, whose body bytes would not line up with resource offsets.
     */
    private static void rejectHtml(HttpURLConnection connection) throws IOException {
        String type = header(connection, "Content-Type").toLowerCase(Locale.US);
        if (type.contains("text/html") || type.contains("application/xhtml")) {
            throw new IOException("Download channel returned a webpage instead of a resource");
        }
        String encoding = header(connection, "Content-Encoding");
        if (!encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) {
            throw new IOException("Compressed HTTP bodies cannot be resumed safely");
        }
    }

    /**
     * Sniffs the body: up to the first 64 bytes, read as ASCII, trimmed and lowercased, must not
     * start like an HTML document.
     */
    private static void rejectHtmlPrefix(byte[] buffer, int length) throws IOException {
        String prefix = new String(buffer, 0, Math.min(length, 64), StandardCharsets.US_ASCII)
                .trim().toLowerCase(Locale.US);
        if (prefix.startsWith("<!doctype html") || prefix.startsWith("<html") || prefix.startsWith("<head")) {
            throw new IOException("Download channel returned HTML resource content");
        }
    }

    /**
     * Returns the trimmed header value, or an empty string when the header is absent.
     */
    private static String header(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    /**
     * isInterrupted only reads the flag without clearing it, so later checks still see the
     * interrupt.
     */
    private static void checkPaused(Listener listener) throws PausedException {
        if (Thread.currentThread().isInterrupted() || listener.paused()) throw new PausedException();
    }

    private static void ensureParent(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // mkdirs failing is an error only if the directory still does not exist.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create resource download directory");
        }
    }

    /**
     * Returns null for a missing, oversized, unreadable or malformed checkpoint; Properties.load
     * throws IllegalArgumentException on a malformed unicode escape, which is handled like a read
     * error.
     */
    private static Properties readProperties(File file) {
        if (!file.isFile() || file.length() > MAX_CHECKPOINT_BYTES) return null;
        Properties properties = new Properties();
        try {
            FileInputStream input = new FileInputStream(file);
            try {
                properties.load(input);
            } finally {
                input.close();
            }
            return properties;
        } catch (IOException ignored) {
            return null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * One channel's probe result; etag and lastModified are trimmed header values, empty when
     * absent.
     */
    private static final class Metadata {
        final String url;
        final long length;
        final String etag;
        final String lastModified;

        Metadata(String url, long length, String etag, String lastModified) {
            this.url = url;
            this.length = length;
            this.etag = etag;
            this.lastModified = lastModified;
        }

        /**
         * Prefers a strong ETag, because a weak one (W/ prefix) cannot be used with If-Range;
         * otherwise it uses Last-Modified, and the result is empty when neither is usable.
         */
        String ifRange() {
            return !etag.isEmpty() && !etag.startsWith("W/") ? etag : lastModified;
        }

        /**
         * Requires an If-Range token plus an identical format version, URL, length, both
         * validators and chunk size, so the same resource served from another URL never reuses
         * these chunks.
         */
        boolean matches(Properties properties) {
            return !ifRange().isEmpty() && "1".equals(properties.getProperty("version")) && url.equals(properties.getProperty("url")) &&
                    Long.toString(length).equals(properties.getProperty("length")) && etag.equals(properties.getProperty("etag")) &&
                    lastModified.equals(properties.getProperty("lastModified")) &&
                    Long.toString(CHUNK_BYTES).equals(properties.getProperty("chunkBytes"));
        }

        /**
         * Each validator recorded at probe time must reappear unchanged in the response; one
         * recorded as empty is not checked.
         */
        void validateEntity(HttpURLConnection connection) throws EntityChangedException {
            if ((!etag.isEmpty() && !etag.equals(header(connection, "ETag"))) ||
                    (!lastModified.isEmpty() && !lastModified.equals(header(connection, "Last-Modified")))) {
                throw new EntityChangedException();
            }
        }
    }

    /**
     * Per-attempt chunk bookkeeping shared by the calling thread and the workers. complete, next,
     * live and durableBytes are guarded by the State lock. cancelled is volatile so check() can
     * read it without locking, and connections is a concurrent set of open requests.
     */
    private static final class State {
        final Metadata metadata;
        final File part;
        final File checkpoint;
        final Listener listener;
        final boolean switchOnSlow;
        final int chunkCount;
        final Set<HttpURLConnection> connections =
                Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
        /**
         * Bit i set means chunk i is fsynced in the part file and saved in the checkpoint.
         */
        private BitSet complete;
        /**
         * Bytes received by each worker slot in its current request, added to durableBytes for
         * progress.
         */
        private final long[] live = new long[WORKERS];
        private long durableBytes;
        /**
         * Claim cursor; it only moves forward until restartWorkers or reset rewinds it.
         */
        private int next;
        private long lastReportNanos;
        private volatile boolean cancelled;

        State(Metadata metadata, File part, File checkpoint, Listener listener, boolean switchOnSlow)
                throws IOException {
            this.metadata = metadata;
            this.part = part;
            this.checkpoint = checkpoint;
            this.listener = listener;
            this.switchOnSlow = switchOnSlow;
            // Ceiling division, for example (10485760 - 1) / 4194304 + 1 = 3 chunks for 10 MiB.
            this.chunkCount = (int) ((metadata.length - 1L) / CHUNK_BYTES + 1L);
            Properties properties = readProperties(checkpoint);
            boolean valid = properties != null && metadata.matches(properties) &&
                    part.isFile() && part.length() == metadata.length;
            if (valid) {
                try {
                    byte[] bytes = Base64.getDecoder().decode(properties.getProperty("complete", ""));
                    if (bytes.length > (chunkCount + 7) / 8) {
                        throw new IllegalArgumentException("Checkpoint exceeds resource chunk count");
                    }
                    complete = BitSet.valueOf(bytes);
                    if (complete.length() > chunkCount) {
                        throw new IllegalArgumentException("Checkpoint contains invalid chunk positions");
                    }
                } catch (IllegalArgumentException invalid) {
                    valid = false;
                }
            }
            // An invalid or foreign checkpoint is replaced by an empty one and the part file is
            // reallocated.
            if (!valid) reset();
            else {
                for (int i = complete.nextSetBit(0); i >= 0; i = complete.nextSetBit(i + 1)) {
                    durableBytes += chunkLength(i);
                }
            }
            report(true, "download");
        }

        void check() throws PausedException {
            if (cancelled) throw new PausedException();
            checkPaused(listener);
        }

        /**
         * Hands out each clear bit at most once per run. For example, with chunks {0, 2} complete
         * of 4, the calls return 1, then 3, then -1 once the cursor reaches 4.
         */
        synchronized int claim() throws PausedException {
            check();
            int value = complete.nextClearBit(next);
            next = value + 1;
            return value >= chunkCount ? -1 : value;
        }

        /**
         * Only the last chunk is shorter; in a 10 MiB resource chunk 2 is 10485760 - 8388608 =
         * 2,097,152 bytes.
         */
        long chunkLength(int chunk) {
            return Math.min(CHUNK_BYTES, metadata.length - chunk * CHUNK_BYTES);
        }

        synchronized boolean finished() {
            return durableBytes == metadata.length && complete.cardinality() == chunkCount;
        }

        synchronized void live(int slot, long value, boolean force) {
            live[slot] = value;
            report(force, "download");
        }

        /**
         * Saves the checkpoint with the new bit before updating memory, so a failed save leaves
         * the chunk unmarked and memory consistent with disk. durableBytes grows only the first
         * time a chunk is set.
         */
        synchronized void complete(int chunk, int slot) throws IOException {
            check();
            BitSet next = (BitSet) complete.clone();
            next.set(chunk);
            save(next);
            if (!complete.get(chunk)) durableBytes += chunkLength(chunk);
            complete = next;
            live[slot] = 0L;
            report(true, "download");
        }

        /**
         * Unforced reports are dropped within 250 ms of the previous one; the total is capped at
         * the length.
         */
        synchronized void report(boolean force, String stage) {
            long now = System.nanoTime();
            if (!force && now - lastReportNanos < TimeUnit.MILLISECONDS.toNanos(250)) return;
            long done = durableBytes;
            for (long bytes : live) done += bytes;
            listener.progress(Math.min(done, metadata.length), metadata.length, stage);
            lastReportNanos = now;
        }

        /**
         * Takes no lock, so it does not wait behind a worker inside a synchronized method; the
         * disconnects unblock workers waiting on the network.
         */
        void cancelWorkers() {
            cancelled = true;
            for (HttpURLConnection connection : connections) connection.disconnect();
        }

        synchronized void restartWorkers() {
            cancelled = false;
            next = 0;
            for (int i = 0; i < live.length; i++) live[i] = 0L;
        }

        /**
         * Saves an empty bitmap before truncating, so the checkpoint never claims chunks over
         * discarded bytes. Setting the length to zero and then to the full length drops the old
         * contents and preallocates the file.
         */
        synchronized void reset() throws IOException {
            checkPaused(listener);
            complete = new BitSet(chunkCount);
            save(complete);
            RandomAccessFile file = new RandomAccessFile(part, "rw");
            try {
                file.setLength(0L);
                file.setLength(metadata.length);
                file.getFD().sync();
            } finally {
                file.close();
            }
            durableBytes = 0L;
            next = 0;
            for (int i = 0; i < live.length; i++) live[i] = 0L;
        }

        /**
         * Writes a sibling .tmp file, fsyncs it and atomically renames it over the checkpoint, so
         * readers see either the old or the new checkpoint; if anything fails, the temporary file
         * is deleted.
         */
        private void save(BitSet bits) throws IOException {
            Properties properties = new Properties();
            properties.setProperty("version", "1");
            properties.setProperty("url", metadata.url);
            properties.setProperty("length", Long.toString(metadata.length));
            properties.setProperty("etag", metadata.etag);
            properties.setProperty("lastModified", metadata.lastModified);
            properties.setProperty("chunkBytes", Long.toString(CHUNK_BYTES));
            properties.setProperty("complete", Base64.getEncoder().encodeToString(bits.toByteArray()));
            File temporary = new File(checkpoint.getPath() + ".tmp");
            try {
                FileOutputStream output = new FileOutputStream(temporary);
                try {
                    properties.store(output, "Synchronized resource chunks");
                    output.getFD().sync();
                } finally {
                    output.close();
                }
                Files.move(temporary.toPath(), checkpoint.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (temporary.exists()) temporary.delete();
            }
        }
    }
}
