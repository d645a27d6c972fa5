package ir.tapsell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.StandInAdServer;
import ir.tapsell.sdk.core.PermissionBus;
import ir.tapsell.sdk.core.TapsellEventBus;
import ir.tapsell.sdk.core.TapsellTrackerThread;
import ir.tapsell.sdk.logger.Logger;
import ir.tapsell.sdk.network.remote.RemoteMocker;
import ir.tapsell.sdk.network.requestqueue.TapsellRequestQueue;
import ir.tapsell.sdk.networkcacheutils.DownloadConfig;
import ir.tapsell.sdk.utils.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs each test on a fresh application against the one stand-in ad server of the test run. The
 * SDK keeps its state in statics, which outlive Robolectric's per-test application, so they are
 * cleared first; the listener records every relayed event as "name zone id [flags]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final StandInAdServer server = StandInAdServer.start();

    static {
        System.setProperty("sdk.server.rootUrl", server.rootUrl());
    }

    protected Application app;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clear(TapsellSharedPreferences.class, "pref");
        clear(DatabaseHelper.class, "instance");
        clear(TapsellEventBus.class, "instance");
        clear(TapsellManager.class, "connectivityReceiver");
        clear(RemoteMocker.class, "instance");
        clear(PermissionBus.class, "instance");
        clear(TapsellRequestQueue.class, "instance");
        clear(TapsellRequestQueue.class, "requests");
        clear(TapsellRequestQueue.class, "saveFile");
        clear(DownloadConfig.class, "maxBandwidthUsage");
        clear(DownloadConfig.class, "maxBandwidthUsagePercentage");
        clear(DownloadConfig.class, "maxSpeedCalculationMethod");
        clear(Logger.class, "shall_log");
        Field lastInstantiation = TapsellTrackerThread.class.getDeclaredField("lastInstantiation");
        lastInstantiation.setAccessible(true);
        lastInstantiation.set(null, 0L);
        TapsellCordova.setCordovaListener(new TapsellCordovaListener() {
            public void onAdAvailable(String zoneId, String id) { events.add("onAdAvailable " + zoneId + " " + id); }
            public void onError(String zoneId, String error) { events.add("onError " + zoneId + " " + error); }
            public void onNoAdAvailable(String zoneId) { events.add("onNoAdAvailable " + zoneId); }
            public void onNoNetwork(String zoneId) { events.add("onNoNetwork " + zoneId); }
            public void onExpiring(String zoneId, String id) { events.add("onExpiring " + zoneId + " " + id); }
            public void onAdShowFinished(String zoneId, String id, boolean completed, boolean rewarded) {
                events.add("onAdShowFinished " + zoneId + " " + id + " " + completed + " " + rewarded);
            }
            public void onClosed(String zoneId, String id) { events.add("onClosed " + zoneId + " " + id); }
            public void onOpened(String zoneId, String id) { events.add("onOpened " + zoneId + " " + id); }
        });
    }

    protected static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Lets queued database work and posted main-thread work run until the condition holds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Counted in steps: Robolectric's clock stands still unless a test moves it.
        for (int step = 0; ; step++) {
            drainDbThread();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (step > 750) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    protected static void drainDbThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        DatabaseHelper.runOnDbAccessThread(done::countDown);
        done.await(15, TimeUnit.SECONDS);
    }

    /**
     * The first recorded event that starts with the prefix, waiting for it.
     */
    protected String awaitEvent(final String prefix) throws InterruptedException {
        await(() -> eventStartingWith(prefix) != null);
        return eventStartingWith(prefix);
    }

    protected String eventStartingWith(String prefix) {
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        }
        return null;
    }
}
