/*
 * Runs a foreground Android service that checks the published resource channels and, when the
 * local main or patch resources don't match, downloads one archive and extracts it. Progress is
 * kept in a shared static snapshot and shown in an ongoing notification. onStartCommand either
 * flags a pause or starts a worker thread, queuing a restart if a worker is still alive. The
 * worker passes progress from Transfer, SourceCatalog and ResourceState through a listener into
 * updateProgress and setSnapshot. When it finishes, it posts back to the main thread, which starts
 * the queued run or stops the service.
 */
package com.solrarex.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipException;

public final class ResourceService extends Service {
    /**
     * State codes stored in Snapshot.state; the notification treats only CHECKING and RUNNING as
     * active, which decides its pause/resume button and ongoing flag.
     */
    static final int CHECKING = 0, RUNNING = 1, PAUSED = 2, ERROR = 3, READY = 4;
    public static final String PAUSE = "com.solrarex.update.PAUSE";
    public static final String RESUME = "com.solrarex.update.RESUME";
    /**
     * Intent extra holding a check id; the notification's action intent carries the current
     * requestedCheck, so a resume tapped from it keeps the same id, and READY snapshots record it.
     */
    static final String CHECK_ID = "com.solrarex.update.CHECK_ID";
    /**
     * Process-wide counter; nextCheck returns 1, 2, 3 and so on and never 0, so a checkId of 0
     * (set by the six-argument Snapshot constructor) never matches a real check.
     */
    private static final AtomicLong CHECK_SEQUENCE = new AtomicLong();
    private static final int NOTICE = 11910;
    private static final String CHANNEL = "solrarex_resource_download";
    /** Serializes resource update runs. */
    private static final Object RESOURCE_WORK_LOCK = new Object();
    /**
     * Volatile and replaced as a whole object, so readers on other threads see either the old or
     * the new snapshot, never a mix of the two.
     */
    static volatile Snapshot snapshot = new Snapshot(CHECKING, 0, 0, "检查资源", "", 0);
    /**
     * Completion of the worker is posted here so worker, resumeQueued and stopSelf are handled on
     * the main thread, the same thread that calls onStartCommand.
     */
    private final Handler lifecycle = new Handler(Looper.getMainLooper());
    private Thread worker;
    /**
     * Set when a start arrives while a worker is alive; the completion runnable consumes it to
     * begin a fresh run.
     */
    private boolean resumeQueued;
    /**
     * Volatile because the worker thread and its listener poll these flags while the main thread
     * sets them.
     */
    private volatile boolean pauseRequested, destroyed;
    private int latestStartId;
    private long requestedCheck;
    /**
     * Sampling state for updateProgress: the time of the last shown update, and the time and
     * amount at the last rate sample.
     */
    private long lastUpdate, lastRateTime, lastDone;
    private double rate;

    static long nextCheck() { return CHECK_SEQUENCE.incrementAndGet(); }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "游戏资源下载", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
    /**
     * Calls startForeground on every start, using the current snapshot, before it decides between
     * pausing and running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        startForeground(NOTICE, notification(snapshot));
        // A pause clears any queued resume. With no live worker the service stops at once;
        // otherwise the worker sees pauseRequested through its listener, ends, and its completion
        // stops the service.
        if (intent != null && PAUSE.equals(intent.getAction())) {
            pauseRequested = true;
            resumeQueued = false;
            setSnapshot(new Snapshot(PAUSED, snapshot.done, snapshot.total, "已暂停", "", 0));
            if (worker == null || !worker.isAlive()) {
                stopForeground(false);
                stopSelf(startId);
            }
        } else {
            // A null intent or one without the extra gets a fresh id from the counter.
            requestedCheck = intent == null ? nextCheck() :
                    intent.getLongExtra(CHECK_ID, nextCheck());
            if (worker != null && worker.isAlive()) {
                // The live worker may still be winding down after a pause, so the restart is
                // deferred until its completion runnable runs.
                resumeQueued = true;
            } else {
                beginWorker();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Clears pauseRequested first, so a resume after a pause actually runs. It captures checkId
     * now, so later changes to requestedCheck don't affect this run.
     */
    private void beginWorker() {
        pauseRequested = false;
        setSnapshot(new Snapshot(CHECKING, 0, 0, "检查资源", "", 0));
        final long checkId = requestedCheck;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                // The lock is static, so a run here waits until any worker still holding it, even
                // one started by an earlier service instance, has finished.
                synchronized (RESOURCE_WORK_LOCK) { runUpdate(checkId); }
            }
        }, "SolrarexResourceWorker");
        worker.start();
    }
    private void runUpdate(long checkId) {
        final Thread finished = Thread.currentThread();
        PowerManager.WakeLock wake = null;
        WifiManager wifi = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            // A pause or destroy that arrived before the thread got the lock ends the run before
            // any lock is taken.
            if (pauseRequested || destroyed) throw new Transfer.PausedException();
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solrarex:resourceDownload");
            // The wake lock has a two-hour timeout, so it lapses by itself if it is never
            // released.
            wake.acquire(2 * 60 * 60 * 1000L);
            wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "solrarex-resource-download");
                wifiLock.acquire();
            }
            // Lower layers poll paused(); an interrupted thread is treated the same as a requested
            // pause.
            final Transfer.Listener listener = new Transfer.Listener() {
                @Override public boolean paused() {
                    return pauseRequested || Thread.currentThread().isInterrupted();
                }
                @Override public void progress(long done, long total, String phase) {
                    updateProgress(done, total, phase);
                }
            };
            updateProgress(0, 0, "检查资源更新");
            List<String> downloadUrls = new ArrayList<String>();
            final Map<String, SourceCatalog.Info> versions =
                    new HashMap<String, SourceCatalog.Info>();
            SourceCatalog.Info published = null;
            long largestArchive = 0;
            StringBuilder failures = new StringBuilder();
            // Channels come from a comma-separated system property with a built-in default. The
            // first channel that answers sets the published resource set. Later channels with a
            // different set are skipped, and each failure is logged and collected for the error
            // text.
            for (String url : Arrays.asList(System.getProperty("solrarex.channels",
                    "http://203.0.113.10:8080/hotupdate.zip,http://downloads.example/hotupdate.zip").split(","))) {
                try {
                    SourceCatalog.Info info = SourceCatalog.inspect(url, listener);
                    if (published == null) published = info;
                    if (!published.sameResources(info)) {
                        Log.w("SolrarexUpdater", "Resource channel has a different published resource set " + url);
                        continue;
                    }
                    downloadUrls.add(info.url);
                    versions.put(info.url, info);
                    largestArchive = Math.max(largestArchive, info.length);
                } catch (Transfer.PausedException interruption) {
                    throw interruption;
                } catch (IOException error) {
                    Log.w("SolrarexUpdater", "Unavailable resource channel " + url, error);
                    if (failures.length() > 0) failures.append("\n");
                    failures.append(new URL(url).getHost()).append(": ").append(error.getMessage());
                }
            }
            // Reached only when no channel could be inspected; the message lists each failed host
            // with its error.
            if (published == null) throw new IOException("暂时无法检查资源更新，请重试。\n" + failures);
            Log.i("SolrarexUpdater", "Published resources " + published.identity());
            // Both checks always run, so needMain and needPatch each reflect their own resource
            // set.
            final boolean needMain = !ResourceState.checkExisting(this,
                    ResourceState.MAIN, published, listener);
            final boolean needPatch = !ResourceState.checkExisting(this,
                    ResourceState.PATCH, published, listener);
            Log.i("SolrarexUpdater", "Local resource match main=" + !needMain + " patch=" + !needPatch);
            // Nothing to download: any partial archive and resume data are removed, and the final
            // check still has to pass before READY is reported.
            if (!needMain && !needPatch) {
                File leftoverRoot = getExternalCacheDir();
                if (leftoverRoot != null) discardArchive(new File(leftoverRoot,
                        "solrarex-resources.zip.part"), new File(leftoverRoot, "solrarex-resources.resume"));
                if (!ResourceState.ready(this)) throw new IOException("资源校验未通过");
                if (pauseRequested || destroyed) throw new Transfer.PausedException();
                setSnapshot(new Snapshot(READY, 1, 1, "资源已就绪", "", 0, checkId));
                return;
            }
            File root = getExternalCacheDir();
            if (root == null) throw new IOException("无法访问下载缓存");
            File archive = new File(root, "solrarex-resources.zip.part");
            File resume = new File(root, "solrarex-resources.resume");
            // Identifies the partial file by path, length and modification time. The same string
            // is stored under "archive" after a complete download, so a match plus valid metadata
            // lets the run skip straight to extraction.
            String fingerprint = archive.getAbsolutePath() + ":" + archive.length() + ":" +
                    archive.lastModified();
            String pending = ResourceState.prefs(this).getString("archive", "");
            boolean pendingMatchesPublished = fingerprint.equals(pending) &&
                    ResourceState.archiveMetadataValid(archive, published);
            if (!pendingMatchesPublished) {
                // Space is checked against the largest advertised archive because the channel that
                // will serve the download is not yet known.
                ResourceState.requireSpace(this, archive, needMain, needPatch,
                        largestArchive, published);
                // The validator rejects a download whose server-reported length, ETag or
                // Last-Modified differ from what inspection saw for that URL; versions is keyed by
                // info.url, the same strings placed in downloadUrls.
                Transfer.download(downloadUrls, archive, resume, listener, new Transfer.Validator() {
                    @Override public void validate(String url, long length, String etag,
                            String lastModified) throws IOException {
                        SourceCatalog.Info expected = versions.get(url);
                        if (expected == null || expected.length != length ||
                                !expected.etag.equals(etag) ||
                                !expected.lastModified.equals(lastModified)) {
                            throw new IOException("资源文件已变化，请重试以重新校验下载线路");
                        }
                    }
                });
                if (!ResourceState.archiveMetadataValid(archive, published)) {
                    discardArchive(archive, resume);
                    throw new IOException("下载资源与服务器公布的信息不一致，请重试");
                }
                fingerprint = archive.getAbsolutePath() + ":" + archive.length() + ":" +
                        archive.lastModified();
                // commit() writes synchronously, so the fingerprint is stored before extraction
                // starts.
                ResourceState.prefs(this).edit().putString("archive", fingerprint).commit();
            }
            // Checked again with the archive's real length, because a reused archive skipped the
            // first check.
            ResourceState.requireSpace(this, archive, needMain, needPatch,
                    archive.length(), published);
            try {
                ResourceState.extract(this, archive, published, listener);
            } catch (IOException failure) {
                // A corrupt archive cannot be resumed, so drop it before reporting the failure.
                if (failure instanceof ZipException || (failure.getMessage() != null &&
                        failure.getMessage().contains("CRC"))) {
                    discardArchive(archive, resume);
                }
                throw failure;
            }
            discardArchive(archive, resume);
            if (!ResourceState.ready(this)) throw new IOException("资源校验未通过");
            // Checked after verification so that a pause or destroy arriving at the end is not
            // overwritten by READY.
            if (pauseRequested || destroyed) throw new Transfer.PausedException();
            setSnapshot(new Snapshot(READY, 1, 1, "资源已就绪", "", 0, checkId));
        } catch (Transfer.PausedException interruption) {
            if (!destroyed) setSnapshot(new Snapshot(PAUSED, snapshot.done, snapshot.total,
                    "已暂停", "", 0));
        } catch (Exception error) {
            Log.e("SolrarexUpdater", "Resource update failed", error);
            // Keeps the previous done/total so the error shows how far the run got. An exception
            // with no message falls back to its class name, for example "NullPointerException",
            // and the cause's message is appended on a new line.
            Snapshot previous = snapshot;
            String detail = error.getMessage();
            if (detail == null || detail.length() == 0) detail = error.getClass().getSimpleName();
            if (error.getCause() != null && error.getCause().getMessage() != null) {
                detail += "\n" + error.getCause().getMessage();
            }
            setSnapshot(new Snapshot(ERROR, previous.done, previous.total, "资源准备失败",
                    detail, 0));
        } finally {
            // Each lock is released only if it was acquired and is still held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (wake != null && wake.isHeld()) wake.release();
            lifecycle.post(new Runnable() {
                @Override public void run() {
                    // Ignores a completion from a destroyed service or from a worker that a newer
                    // one has already replaced.
                    if (destroyed || worker != finished) return;
                    worker = null;
                    if (resumeQueued) {
                        resumeQueued = false;
                        beginWorker();
                    } else {
                        stopForeground(false);
                        stopSelf(latestStartId);
                    }
                }
            });
        }
    }
    /**
     * Also deletes the resume file's ".tmp" companion and forgets the stored fingerprint, so a
     * later run cannot reuse a removed archive.
     */
    private void discardArchive(File archive, File resume) {
        archive.delete();
        resume.delete();
        new File(resume.getAbsolutePath() + ".tmp").delete();
        ResourceState.prefs(this).edit().remove("archive").commit();
    }
    /**
     * Updates are throttled to one per 250 ms, except when done equals total. The rate is
     * resampled at least a second apart: going from 1,000,000 to 3,000,000 over 2,000 ms gives
     * 1,000,000 per second. It resets to 0 when the stage changes or done goes backwards.
     */
    private synchronized void updateProgress(long done, long total, String phase) {
        if (pauseRequested || destroyed) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdate < 250 && done != total) return;
        lastUpdate = now;
        // Known phase keys map to display labels; any other phase text is shown as given.
        String stage = "download".equals(phase) ? "下载资源" : "speedtest".equals(phase) ? "测试下载线路" :
                "selecting".equals(phase) ? "选择下载线路" : phase;
        if (!stage.equals(snapshot.phase) || done < lastDone) {
            lastRateTime = now;
            lastDone = done;
            rate = 0;
        } else if (now - lastRateTime >= 1000) {
            rate = (done - lastDone) * 1000.0 / (now - lastRateTime);
            lastRateTime = now;
            lastDone = done;
        }
        setSnapshot(new Snapshot(RUNNING, done, total, stage, "", rate));
    }
    /**
     * Synchronized with updateProgress and onDestroy, so no notification is posted after
     * destruction.
     */
    private synchronized void setSnapshot(Snapshot next) {
        if (destroyed) return;
        snapshot = next;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE,
                notification(next));
    }

    private Notification notification(Snapshot value) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ResourceActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean active = value.state == CHECKING || value.state == RUNNING;
        // Separate request codes 1 and 2 keep the pause and resume PendingIntents from replacing
        // each other under FLAG_UPDATE_CURRENT.
        String action = active ? PAUSE : RESUME; int request = active ? 1 : 2;
        PendingIntent actionIntent = PendingIntent.getForegroundService(this, request,
                new Intent(this, ResourceService.class).setAction(action)
                        .putExtra(CHECK_ID, requestedCheck),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("寻回M剑灵")
                .setContentText(value.phase)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(active);
        // READY shows no action button, uses the download-done icon and is dismissed when tapped.
        if (value.state != READY) {
            builder.addAction(active ? android.R.drawable.ic_media_pause :
                    android.R.drawable.ic_media_play, active ? "暂停" : "继续", actionIntent);
        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
        }
        if (value.total > 0 && active) {
            // Progress is scaled to 0..1000 and capped: done 250 of total 1000 gives 250 and the
            // text "25.0%".
            builder.setProgress(1000, (int) Math.min(1000, value.done * 1000 / value.total), false);
            builder.setContentText(String.format(Locale.US, "%s %.1f%%", value.phase,
                    value.done * 100.0 / value.total));
        } else if (active) builder.setProgress(0, 0, true);
        return builder.build();
    }
    /**
     * Setting pauseRequested makes the worker's listener report a pause, and destroyed blocks any
     * further snapshot or notification change.
     */
    @Override public synchronized void onDestroy() { destroyed = true; pauseRequested = true;
        resumeQueued = false; super.onDestroy(); }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Immutable value published through the static snapshot field; checkId stays 0 unless a READY
     * result sets it.
     */
    static final class Snapshot {
        final int state;
        final long done;
        final long total;
        final String phase;
        final String detail;
        final double rate;
        final long checkId;

        Snapshot(int state, long done, long total, String phase, String detail, double rate) {
            this(state, done, total, phase, detail, rate, 0L);
        }

        Snapshot(int state, long done, long total, String phase, String detail, double rate, long checkId) {
            this.state = state;
            this.done = done;
            this.total = total;
            this.phase = phase;
            this.detail = detail;
            this.rate = rate;
            this.checkId = checkId;
        }
    }
}
