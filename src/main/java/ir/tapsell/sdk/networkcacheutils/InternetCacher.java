/*
 * Downloads a URL into a named file inside a cache directory, or serves the existing file, on a
 * pool of four worker threads. An ActivityBlocker keyed by URL keeps one request per URL in
 * progress. The URL is acquired on the calling thread and released by whichever path finishes the
 * request. Each download writes to a temp file, feeds speed samples to BandwidthSampler, and may
 * sleep to stay within the DownloadConfig limit. The result then goes to a FileDownloadListener,
 * or back to a caller blocked on the task when no listener is given.
 */
package ir.tapsell.sdk.networkcacheutils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.network.remote.RemoteFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

public class InternetCacher {

    /**
     * For a queued download these run on a pool thread; for missing arguments, an existing file or
     * no network they run on the calling thread before getStoredFile returns.
     */
    public interface FileDownloadListener {
        void onDownloadFailed(String url);

        void onFileDownloaded(String url, File file);

        void onNoNetwork(String url);
    }

    //region singleton
    private static volatile InternetCacher instance = null;
    /**
     * Used as a lock so only one thread creates the instance; the volatile field lets later calls
     * skip the semaphore.
     */
    private static final Semaphore instantiation_lock = new Semaphore(1);

    private InternetCacher() {
    }

    public static InternetCacher getInstance() {
        if (instance == null) {
            instantiation_lock.acquireUninterruptibly();

            if (instance == null) {
                instance = new InternetCacher();
            }

            instantiation_lock.release();
        }
        return instance;
    }

    /**
     * Holds a URL from acquire in getStoredFile until one of the release calls on the finishing
     * path; isDownloadBeingPerformedForURL asks it whether a URL is held.
     */
    private ActivityBlocker downloadBlocker = new ActivityBlocker();

    /**
     * Not final because cancelAllTasks replaces it with a fresh pool.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(4);

    /**
     * Always returns nothing useful; the outcome arrives through the listener. cacheOptions must
     * be non-null. The URL is still acquired on the calling thread, so this call may wait while
     * the same URL is held.
     */
    public void getFileAsync(final Context context, final String url, FileCache.CacheOptions cacheOptions, final String fileName, final FileDownloadListener listener) {
        File storageDir = cacheOptions.getDirectory();
        int maxCount = cacheOptions.getMaxCount();

        getStoredFile(context, url, fileName, storageDir, false, maxCount, listener);
    }

    /**
     * Blocks until the download finishes. Returns the existing file if present, otherwise the new
     * file, or null when offline or when every attempt fails.
     */
    public File getFile(Context context, final String url, FileCache.CacheOptions cacheOptions, final String fileName) {
        File storageDir = cacheOptions.getDirectory();
        int maxCount = cacheOptions.getMaxCount();

        return getStoredFile(context, url, fileName, storageDir, false, maxCount, null);
    }

    /**
     * Passes true so an existing file is downloaded again when the network is up; when offline the
     * existing copy is returned instead.
     */
    public File reCacheAndGetFile(final Context context, final String url, FileCache.CacheOptions cacheOptions, final String fileName, final FileDownloadListener listener) throws InterruptedException, ExecutionException {
        File storageDir = cacheOptions.getDirectory();
        int maxCount = cacheOptions.getMaxCount();
        return getStoredFile(context, url, fileName, storageDir, true, maxCount, listener);
    }

    public File reCacheAndGetFile(final Context context, final String url, FileCache.CacheOptions cacheOptions, final String fileName) throws InterruptedException, ExecutionException {
        File storageDir = cacheOptions.getDirectory();
        int maxCount = cacheOptions.getMaxCount();

        return getStoredFile(context, url, fileName, storageDir, true, maxCount, null);
    }

    /**
     * Null when the file is absent, or when the context or name is null.
     */
    public static String getFileAbsolutePath(Context context, FileCache.CacheOptions cacheOptions, final String fileName) {
        String absolutePath = null;
        if (fileExists(context, cacheOptions, fileName)) {
            File storageDir = cacheOptions.getDirectory();
            absolutePath = new File(storageDir, fileName).getAbsolutePath();
        }
        return absolutePath;
    }

    /**
     * Only checks presence on disk, so a file still being written under its temp name counts as
     * absent.
     */
    public static boolean fileExists(Context context, FileCache.CacheOptions cacheOptions, final String fileName) {
        boolean fileExists = false;
        if ((context != null) && (fileName != null)) {
            File storageDir = cacheOptions.getDirectory();
            File finalFile = new File(storageDir, fileName);
            fileExists = finalFile.exists();
        }
        return fileExists;
    }

    /**
     * Deletes only the direct children. File.delete fails on a non-empty subdirectory, and the
     * failure is ignored.
     */
    public static void clearCacheDirectory(FileCache.CacheOptions cacheOptions) {
        if (cacheOptions != null) {
            File directory = cacheOptions.getDirectory();
            File[] listFiles = directory.listFiles();
            // listFiles gives null when the directory does not exist or is not a directory.
            if (listFiles == null) {
                return;
            }
            for (File file : listFiles) {
                file.delete();
            }
        }
    }

    public boolean isDownloadBeingPerformedForURL(String url) {
        return downloadBlocker.isBlocked(url);
    }

    /**
     * Shared by all public fetch methods. With a listener it returns null right away and reports
     * later; without one it blocks on the download future.
     */
    private File getStoredFile(final Context applicationContext, final String url, final String fileName, final File storageDir, final boolean overwriteIfExists, final int maxCount, final FileDownloadListener loadListener) {
        File finalFile = null;

        // Missing arguments fail at once, and the URL is never acquired, so nothing needs
        // releasing.
        if ((applicationContext == null) || (url == null) || (fileName == null) || (storageDir == null)) {
            if (loadListener != null) {
                loadListener.onDownloadFailed(url);
            }
        } else {
            try {
                // Acquired before the file check so two requests for the same URL never write the
                // same temp file at once. If the wait is interrupted, it logs and carries on.
                downloadBlocker.acquire(url);
            } catch (InterruptedException e) {
                ExceptionUtils.sendStackTraceToLog(e);
            }

            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            finalFile = new File(storageDir, fileName);
            // A file already on disk is served when no re-cache is asked for, or when re-caching
            // is impossible because there is no network.
            if (finalFile.exists() && (!overwriteIfExists || !RemoteFunction.getInstance().isNetworkAvailable(applicationContext))) {
                downloadBlocker.release(url);
                if (loadListener != null) {
                    loadListener.onFileDownloaded(url, finalFile);
                }
            } else if (!RemoteFunction.getInstance().isNetworkAvailable(applicationContext)) {
                downloadBlocker.release(url);
                if (loadListener != null) {
                    loadListener.onNoNetwork(url);
                }

                finalFile = null;
            } else {

                // The temp name sits in the same directory, for example "a.mp4" becomes
                // "Tempa.mp4", so the final renameTo stays on one filesystem. A leftover from an
                // earlier run is removed first.
                final File tempFile = new File(storageDir, "Temp" + fileName);
                if (tempFile.isFile()) {
                    tempFile.delete();
                }

                final File targetFile = finalFile;
                FutureTask<File> futureFile = new FutureTask<File>(new Callable<File>() {
                    @Override
                    public File call() throws Exception {
                        int tryCount;
                        InputStream reader = null;
                        FileOutputStream writer = null;

                        // Up to three attempts. Each failed attempt deletes the temp file and
                        // starts over from byte zero.
                        for (tryCount = 0; tryCount < 3; tryCount++) {
                            try {
                                URLConnection conn = new URL(url).openConnection();
                                // Connect timeout is 4 minutes, read timeout one hour.
                                conn.setConnectTimeout(240000);
                                conn.setReadTimeout(3600000);
                                conn.setRequestProperty("connection", "close");
                                conn.connect();

                                int total = 0;
                                reader = conn.getInputStream();
                                writer = new FileOutputStream(tempFile);
                                byte[] buffer = new byte[2048];

                                // startMeasurement keeps earlier totals, so samples from previous
                                // downloads still weigh in the figure.
                                BandwidthSampler.getInstance().startMeasurement();
                                // startTime opens the current 50 KB sample window,
                                // startBatchingTime opens the 100 ms throttle window, and
                                // extra_delay sums the sleeps inside the sample window.
                                long currTime, startTime = SystemClock.elapsedRealtime(), startBatchingTime = startTime, extra_delay = 0;
                                int lastTotal = 0;
                                // total counts each read ahead of writing it, the final -1 included
                                int read = reader.read(buffer);
                                total += read;
                                while (read >= 0) {
                                    // checking interruption
                                    if (Thread.currentThread().isInterrupted()) {
                                        if (reader != null) {
                                            try {
                                                reader.close();
                                            } catch (Throwable t) {
                                                ExceptionUtils.sendStackTraceToLog(t);
                                            }
                                            reader = null;
                                        }

                                        if (writer != null) {
                                            try {
                                                writer.close();
                                            } catch (Throwable t) {
                                                ExceptionUtils.sendStackTraceToLog(t);
                                            }
                                            writer = null;
                                        }

                                        tempFile.delete();
                                        downloadBlocker.release(url);
                                        if (loadListener != null) {
                                            loadListener.onDownloadFailed(url);
                                        }
                                        return null;
                                    }

                                    writer.write(buffer, 0, read);

                                    read = reader.read(buffer);
                                    total += read;
                                    // For example, 51300 bytes read over 400 ms, of which 100 ms
                                    // was sleep, is reported as 51300 bytes in 300 net ms, which
                                    // is 171000 bytes per second.
                                    if (total - lastTotal > 50 * 1024) { // bandwidth sample every 50 KB
                                        BandwidthSampler.getInstance().addSample(total - lastTotal, SystemClock.elapsedRealtime() - startTime, extra_delay);
                                        extra_delay = 0;
                                        lastTotal = total;
                                        startTime = SystemClock.elapsedRealtime();
                                    }
                                    currTime = SystemClock.elapsedRealtime();
                                    if (currTime - startBatchingTime > 100) { // throttle every batch of 100 ms
                                        // Despite its name this is the measured speed. Throttling
                                        // only begins once a positive figure exists.
                                        long maxAllowedSpeed = BandwidthSampler.getInstance().getMeasuredSpeed();
                                        if (maxAllowedSpeed > 0) {
                                            Pair<Integer, Long> dlConfig = DownloadConfig.getMaxAllowedSpeedTypeAndValue(applicationContext);
                                            if ((dlConfig != null) && (dlConfig.first != null) && (dlConfig.first != DownloadConfig.TYPE_NONE)) {
                                                long validPercentage = -1;

                                                if (dlConfig.first == DownloadConfig.TYPE_BANDWITH_PERCENTAGE) {
                                                    validPercentage = dlConfig.second;
                                                } else if (dlConfig.first == DownloadConfig.TYPE_BYTES_PER_SECOND) {
                                                    // A byte-rate limit becomes a share of the measured
                                                    // speed: a limit of 50000 against 200000 measured
                                                    // gives 25. A limit above the measured speed gives
                                                    // 100, which means no sleep.
                                                    long maxSpeed = dlConfig.second < maxAllowedSpeed ? dlConfig.second : maxAllowedSpeed;
                                                    validPercentage = maxSpeed * 100 / maxAllowedSpeed;
                                                }
                                                // A byte-rate limit under a tenth of the measured
                                                // speed is raised to 10 percent.
                                                if (validPercentage < DownloadConfig.MIN_BANDWIDTH_PERCENTAGE) {
                                                    validPercentage = DownloadConfig.MIN_BANDWIDTH_PERCENTAGE;
                                                } else if (validPercentage > DownloadConfig.MAX_BANDWIDTH_PERCENTAGE) {
                                                    validPercentage = DownloadConfig.MAX_BANDWIDTH_PERCENTAGE;
                                                }

                                                if (validPercentage < DownloadConfig.MAX_BANDWIDTH_PERCENTAGE) {
                                                    // Sleeps so the active share of time matches the
                                                    // percentage: at 25 percent after a 120 ms window it
                                                    // sleeps 120 * 75 / 25 = 360 ms.
                                                    long delayedTime = (currTime - startBatchingTime) * (DownloadConfig.MAX_BANDWIDTH_PERCENTAGE - validPercentage) / validPercentage;
                                                    // Added to the sample's delay so the sampler
                                                    // measures the unthrottled speed that later
                                                    // percentages are taken from.
                                                    extra_delay += delayedTime;

                                                    try {
                                                        Thread.sleep(delayedTime);
                                                    } catch (Throwable t) {
                                                        ExceptionUtils.sendStackTraceToLog(t);
                                                        // Kept so the interruption check above ends
                                                        // the download.
                                                        if (t instanceof InterruptedException) {
                                                            Thread.currentThread().interrupt();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Reset after any sleep so the sleep is not counted in the
                                        // next window's length.
                                        startBatchingTime = SystemClock.elapsedRealtime();
                                    }
                                }
                                try {
                                    // The writer is closed before the rename so every byte is on
                                    // disk under the temp name first.
                                    writer.flush();
                                    writer.close();
                                } catch (Throwable t) {
                                    ExceptionUtils.sendStackTraceToLog(t);
                                }

                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (Throwable t) {
                                        ExceptionUtils.sendStackTraceToLog(t);
                                    }
                                    reader = null;
                                }

                                // The temp file is renamed when the target is absent, and replaces it
                                // on a re-cache.
                                if (!targetFile.exists() || overwriteIfExists) {
                                    // A failed rename throws into the catch below, which removes
                                    // the temp file and moves on to the next attempt.
                                    if (!tempFile.renameTo(targetFile)) {
                                        throw new RuntimeException("Cannot rename temp downloaded file to target file.");
                                    }
                                }

                                // Released before the callback. In async mode directory cleanup
                                // runs here; in sync mode the waiting caller runs it after get
                                // returns.
                                downloadBlocker.release(url);
                                if (loadListener != null) {
                                    // A count of 0 turns cleanup off.
                                    if (maxCount != 0) {
                                        CacheManager.cleanDir(storageDir, maxCount);
                                    }

                                    loadListener.onFileDownloaded(url, targetFile);
                                }

                                return targetFile;
                            } catch (Throwable t) {
                                ExceptionUtils.sendStackTraceToLog(t);

                                try {
                                    tempFile.delete();
                                } catch (Throwable th) {
                                    ExceptionUtils.sendStackTraceToLog(th);
                                }

                                // closing reader
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (Throwable th) {
                                        ExceptionUtils.sendStackTraceToLog(th);
                                    }
                                    reader = null;
                                }

                                // closing writer
                                if (writer != null) {
                                    try {
                                        writer.close();
                                    } catch (Throwable th) {
                                        ExceptionUtils.sendStackTraceToLog(th);
                                    }
                                    writer = null;
                                }

                                ExceptionUtils.sendStackTraceToLog(t);
                            }
                        }

                        // Reached only after three failed attempts; the URL is freed and the
                        // failure reported once.
                        if (downloadBlocker != null) {
                            downloadBlocker.release(url);
                        }

                        //failed
                        if (loadListener != null) {
                            loadListener.onDownloadFailed(url);
                        }

                        return null;
                    }

                }) {
                    // A task that cancelAllTasks dropped before it ran frees its URL and fails here.
                    @Override
                    protected void done() {
                        if (isCancelled()) {
                            downloadBlocker.release(url);
                            if (loadListener != null) {
                                loadListener.onDownloadFailed(url);
                            }
                        }
                    }
                };
                // Queued behind at most four running downloads. A task still queued when
                // cancelAllTasks runs ends through done instead of call.
                threadPool.execute(futureFile);

                // Without a listener, the caller waits on the future, and the worker frees the URL.
                // Interruption, cancellation or an execution failure yields null.
                if (loadListener == null) {
                    // part of synchronous download
                    try {
                        // Waits for the worker, which has already freed the URL. Cleanup runs only
                        // when a file was produced.
                        finalFile = futureFile.get();
                        if ((finalFile != null) && (maxCount != 0)) {
                            CacheManager.cleanDir(storageDir, maxCount);
                        }
                    } catch (InterruptedException | ExecutionException | CancellationException e) {
                        ExceptionUtils.sendStackTraceToLog(e);
                        finalFile = null;
                    }
                } else {
                    // The real outcome goes only to the listener.
                    finalFile = null;
                }
            }
        }

        return finalFile;
    }

    /**
     * Interrupts running downloads and cancels queued ones, then replaces the pool so later calls
     * can still submit work.
     */
    public void cancelAllTasks() {
        if (threadPool != null) {
            try {
                // shutdownNow returns the queued tasks, which are all FutureTasks since
                // getStoredFile submits only those. Cancelling each one runs its done, which frees
                // its URL and reports failure.
                for (Runnable task : threadPool.shutdownNow()) {
                    ((Future<?>) task).cancel(false);
                }
            } catch (Throwable t) {
            }
            // Running downloads in the old pool stop when they next check their interrupt flag;
            // new requests go to this pool.
            threadPool = Executors.newFixedThreadPool(4);
        }
    }
}
