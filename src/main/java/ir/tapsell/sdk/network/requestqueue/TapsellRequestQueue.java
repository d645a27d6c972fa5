/*
 * Persistent queue of outgoing HTTP calls that are retried until the server takes them. One
 * process-wide instance loads pending CachedRequestItems from a private file when it is created.
 * addRequest appends new items, rewrites the file and starts the sender. The sender is a
 * background thread that submits each attempt to a single-thread executor and waits for it, so at
 * most one request is in flight, and it always sends the last item in the list. The list, the save
 * file and the logKey lock are static and shared by every path, and compound reads and edits of
 * the list take logKey.
 */
package ir.tapsell.sdk.network.requestqueue;

import android.content.Context;

import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.network.remote.RemoteFunction;
import ir.tapsell.sdk.network.remote.RemoteResultItem;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.networkcacheutils.ItemCacher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TapsellRequestQueue {

    /**
     * Lazily created singleton. instantiation_lock lets only one thread run the constructor when
     * several first callers race past the outer null check.
     */
    private static TapsellRequestQueue instance = null;
    private static final Semaphore instantiation_lock = new Semaphore(1);
    private static File saveFile = null;
    /**
     * Pending requests, with new ones appended at the end and failed ones moved to the front.
     * loadData replaces the whole list.
     */
    private static List<CachedRequestItem> requests;
    private static final Object logKey = new Object();
    /**
     * True while the sender thread runs, so repeated sendRequests calls do not start a second
     * thread.
     */
    private boolean isSendingLogs = false;
    /**
     * A single worker thread, so send attempts run strictly one after another.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();

    /**
     * @param context {@link Context} of the application
     * @return The only instance of {@link TapsellRequestQueue}
     */
    public static TapsellRequestQueue getInstance(Context context) {
        // The outer check skips the semaphore once the instance exists. The inner check after
        // acquire stops a waiting thread from building a second instance.
        if (instance == null) {
            try {
                instantiation_lock.acquire();
            } catch (InterruptedException e) {
                ExceptionUtils.sendStackTraceToLog(e);
            }
            if (instance == null)
                instance = new TapsellRequestQueue(context);
            instantiation_lock.release();
        }
        return instance;
    }

    /**
     * @param context {@link Context} of the application
     */
    private TapsellRequestQueue(Context context) {
        // Requests saved by an earlier run are loaded first, so the sender started next has them
        // to work on.
        loadData(context);
        sendRequests(context);
    }

    /**
     * The file to save the requests in
     *
     * @param context {@link Context} of the application
     * @return The file to save the {@link CachedRequestItem}s to.
     */
    private static File getStoredRequestsFile(Context context) {
        // The directory name and the file name fix where the queue lives, so changing either would
        // strand requests already saved.
        File requestsDir = context.getDir("Requests", Context.MODE_PRIVATE);
        if (!requestsDir.exists())
            requestsDir.mkdirs();
        return new File(requestsDir, "QueuedRequests.sr");
    }

    /**
     * Initialize saveFile
     * And set the value of {@link #requests} based on the data loaded from it
     *
     * @param context {@link Context} of the application
     */
    public synchronized void loadData(Context context) {
        // saveFile is static and resolved only once, from whichever context reaches here first.
        if (saveFile == null)
            saveFile = getStoredRequestsFile(context);

        if (saveFile.getParentFile() != null && !saveFile.getParentFile().exists())
            saveFile.getParentFile().mkdirs();

        // A missing, unreadable or corrupt file is swallowed and leaves this null, so the queue
        // simply starts empty.
        CachedRequestItem[] requests = null;
        try {
            requests = ItemCacher.getItemsFromFile(
                    context, saveFile, CachedRequestItem[].class);
        } catch (Throwable th) {
        }

        // A fresh synchronized list replaces any current one, and the stored items are then copied
        // in file order.
        TapsellRequestQueue.requests = Collections.synchronizedList(
                new ArrayList<CachedRequestItem>());

        if (requests != null)
            for (int i = 0; i < requests.length; i++)
                TapsellRequestQueue.requests.add(requests[i]);
    }

    /**
     * Add a new cached request to {@link #requests}
     *
     * @param context {@link Context} of the application
     * @param req     The {@link CachedRequestItem} to add.
     */
    public void addRequest(Context context, CachedRequestItem req) {
        // Any failure while adding or saving is logged rather than thrown, and the finally block
        // starts the sender in every case.
        try {
            if (req == null || context == null)
                return;

            // If the list was never loaded, it is read from disk, or started empty when that
            // fails.
            synchronized (logKey) {
                if (requests == null) {
                    try {
                        loadData(context);
                    } catch (Throwable th) {
                        requests = Collections.synchronizedList(new ArrayList<CachedRequestItem>());
                        ExceptionUtils.sendStackTraceToLog(th);
                    }
                }
            }
            synchronized (logKey) {
                requests.add(req);
            }

            // The file is rewritten right after each add, so a queued request survives the process
            // dying before it is sent.
            try {
                saveRequests(context);
            } catch (Throwable th) {
                ExceptionUtils.sendStackTraceToLog(th);
            }
        } catch (Throwable th) {
            ExceptionUtils.sendStackTraceToLog(th);
        } finally {
            sendRequests(context);
        }
    }

    /**
     * Save {@link #requests} cached {@link CachedRequestItem}
     *
     * @param context {@link Context} of the application
     */
    private synchronized void saveRequests(Context context) throws Throwable {

        if (saveFile == null)
            saveFile = getStoredRequestsFile(context);

        synchronized (logKey) {
            if (requests == null)
                requests = Collections.synchronizedList(new ArrayList<CachedRequestItem>());

            // An empty queue deletes the file instead of writing an empty array; otherwise the
            // whole list is written.
            if (requests.size() == 0)
                saveFile.delete();
            else {
                ItemCacher.saveItemsToFile(context, saveFile, requests);
            }
        }
    }

    /**
     * Starts the sender thread unless one is already running; the thread exits once the list is
     * empty.
     */
    private void sendRequests(final Context context) {
        if (requests == null)
            loadData(context);

        if (!isSendingLogs) {
            isSendingLogs = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass runs one attempt on the executor and blocks on get(). A false
                    // result means no progress, so the thread waits one minute before the next
                    // attempt.
                    while (requests.size() > 0) {
                        try {
                            boolean finished = threadPool.submit(new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    try {
                                        // Returns true with nothing sent when the list was emptied
                                        // in the meantime, which ends the loop without a wait.
                                        if (requests != null && requests.size() > 0) {
                                            CachedRequestItem requestItem = null;
                                            // Read under logKey so that the size check and the get
                                            // of the last item see the same list.
                                            synchronized (logKey) {
                                                if (requests != null && requests.size() > 0)
                                                    requestItem = requests.get(requests.size() - 1);
                                            }

                                            if (requestItem != null) {
                                                RemoteResultItem result = WebServices.callCachedRequest(context, requestItem);
                                                // On a 401 reply the token is fetched again on this
                                                // worker thread and the same item is resent once.
                                                if (result != null && result.getStatusCode() != null && result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                                                {
                                                    RemoteFunction.getInstance().getTokenOnThisThread(context);
                                                    result = WebServices.callCachedRequest(context, requestItem);
                                                }

                                                // This attempt also counts as progress, so the next
                                                // item goes out at once, with no one-minute wait.
                                                if (result != null && (result.isSuccessful() || (result.getStatusCode() != null && (result.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || result.getStatusCode() == -1)))) {
                                                    //Remove the item from list only if it's successfully sent or the server has responded with Internal Error or a status code of -1
                                                    synchronized (logKey) {
                                                        requests.remove(requestItem);
                                                    }
                                                    try {
                                                        saveRequests(context);
                                                    } catch (Throwable th) {
                                                        ExceptionUtils.sendStackTraceToLog(th);
                                                    }
                                                    return true;
                                                }
                                                // A MalformedURLException cannot clear on a resend
                                                // of the same item, so that item is dropped. Every
                                                // other failure moves the item to the front: with
                                                // the list [A, B, C], a failed C gives [C, A, B], so
                                                // after the wait B is tried and C comes last.
                                                if (result != null && result.getError() != null && result.getError() instanceof MalformedURLException) {
                                                    synchronized (logKey) {
                                                        requests.remove(requestItem);
                                                    }
                                                } else {
                                                    synchronized (logKey) {
                                                        requests.remove(requestItem);
                                                        requests.add(0, requestItem);
                                                    }
                                                }
                                                try {
                                                    saveRequests(context);
                                                } catch (Throwable th) {
                                                    ExceptionUtils.sendStackTraceToLog(th);
                                                }
                                            }
                                            // Every path that reaches here, the malformed-URL drop
                                            // included, reports false and so triggers the
                                            // one-minute wait.
                                            return false;
                                        } else
                                            return true;
                                    } catch (Throwable th) {
                                        // An exception during an attempt is logged and treated as
                                        // no progress.
                                        ExceptionUtils.sendStackTraceToLog(th);
                                        return false;
                                    }
                                }
                            }).get();
                            if (!finished)
                                try {
                                    Thread.sleep(60 * 1000);
                                } catch (Throwable th) {
                                    ExceptionUtils.sendStackTraceToLog(th);
                                }
                        } catch (Throwable th) {
                            ExceptionUtils.sendStackTraceToLog(th);
                        }
                    }
                    // Cleared only after the list drains, so a later sendRequests can start a new
                    // thread.
                    isSendingLogs = false;
                }
            }).start();
        }
    }
}
