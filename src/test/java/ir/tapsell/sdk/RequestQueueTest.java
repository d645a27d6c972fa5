/*
 * Checks that a state report made while offline is written to the queue's save file and sent after
 * a simulated restart. The test clears three static fields of TapsellRequestQueue, so getInstance
 * builds a new queue that reads the same file. It then waits for the server to record the state
 * and for the file to be removed.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;
import ir.tapsell.sdk.network.requestqueue.TapsellRequestQueue;

public class RequestQueueTest extends SdkTestCase {

    @Test
    public void stateReportedWithoutNetworkIsSentAfterRestart() throws Exception {
        DirectAdSuggestion ad = NetworkTest.videoSuggestions(app).get(0);
        String id = ad.getSuggestionId().toString();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network, the filled report cannot be sent and goes to the queue file.
        network.setActiveNetworkInfo(null);

        ad.reportAdIsFilled(app);
        File queued = new File(app.getDir("Requests", 0), "QueuedRequests.sr");
        // Waits until the file holds the suggestion id and no queue thread is working, so the file
        // is complete before the statics are cleared.
        await(() -> holds(queued, id) && !queueBusy());
        // Nothing reached the server while offline.
        assertTrue(server.states(id).isEmpty());

        // Restart: new statics, same file. The old send loop sleeps out its minute meanwhile.
        for (String name : new String[]{"instance", "requests", "saveFile"}) {
            // Resetting these statics by name makes the next getInstance act as a fresh start.
            clear(TapsellRequestQueue.class, name);
        }
        network.setActiveNetworkInfo(online);
        TapsellRequestQueue.getInstance(app);

        // Waits for the server to hold state 5 for this id and for the queue file to be removed
        // once its requests are sent.
        await(() -> server.states(id).contains(5) && !queued.exists());
    }

    private static boolean holds(File file, String text) {
        try {
            return new String(Files.readAllBytes(file.toPath())).contains(text);
        } catch (IOException absentOrMoving) {
            return false;
        }
    }

    /** Whether some thread runs queue code other than the send loop's pause after a failure. */
    private static boolean queueBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String trace = Arrays.toString(stack);
            // A thread counts as busy if its stack mentions the queue and it is not sleeping, so
            // the send loop's pause does not hold up the wait.
            if (trace.contains("TapsellRequestQueue") && !trace.contains("java.lang.Thread.sleep")) {
                return true;
            }
        }
        return false;
    }
}
