/*
 * Runs the ad request path end to end against the test server. Cached ads are downloaded into the
 * app's videos directory and stored in TapsellDatabase, and streamed ads are stored without a
 * file. Unknown zones, a lost network, server errors and requests before initialize each reach
 * their own outcome. Other tests cover the caching strategy's reuse window, expiry of a
 * short-lived ad, update-rule filtering, replacing a stale cached file, and cancelling every
 * download in InternetCacher. requestedAdId is the shared step: it requests, waits for
 * onAdAvailable, clears events and returns the id.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ir.tapsell.sdk.models.ClientCachingStrategy;
import ir.tapsell.sdk.network.remotemodels.submodels.BaseAdSuggestion;
import ir.tapsell.sdk.network.remote.RemoteMocker;
import ir.tapsell.sdk.network.remote.RemoteResultItem;
import ir.tapsell.sdk.networkcacheutils.FileCache;
import ir.tapsell.sdk.networkcacheutils.InternetCacher;
import ir.tapsell.sdk.utils.ClientDoneAndDoingRecorder;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestAdTest extends SdkTestCase {

    private String requestedAdId(String zoneId, boolean cached) throws InterruptedException {
        TapsellCordova.requestAd(app, zoneId, cached);
        // Events read "onAdAvailable <zone> <id>", so cutting this prefix leaves the id.
        String prefix = "onAdAvailable " + zoneId + " ";
        String event = awaitEvent(prefix);
        // Clearing lets a later call in the same test wait for a new event rather than match this
        // one.
        events.clear();
        return event.substring(prefix.length());
    }

    @Test
    public void cachedAdIsDownloadedThenAnnounced() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        String adId = requestedAdId("video-zone", true);

        // A cached request leaves a file named by the ad id under files/videos.
        assertTrue(new File(new File(app.getFilesDir(), "videos"), adId).exists());
        // Index 0 holds this ad because it is the only one requested in the test.
        assertEquals(adId, TapsellDatabase.getInstance().getCachedAds(app)[0].getId());
        await(() -> server.states(adId).contains(BaseAdSuggestion.STATE_FILLED));
    }

    @Test
    public void streamedAdIsAnnouncedWithoutDownload() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        String adId = requestedAdId("video-zone", false);

        assertFalse(new File(new File(app.getFilesDir(), "videos"), adId).exists());
        // A streamed ad is still stored in the database, but with no video path.
        assertNull(TapsellDatabase.getInstance().getCachedAds(app)[0].getVideoPath());
    }

    @Test
    public void unknownZoneNoNetworkAndServerErrorReachTheListener() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        TapsellCordova.requestAd(app, "unknown-zone", false);
        awaitEvent("onNoAdAvailable unknown-zone");

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is removed for the middle request only and restored before the server
        // error case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TapsellCordova.requestAd(app, "short-lived-zone", false);
        awaitEvent("onNoNetwork short-lived-zone");
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A 500 on the suggestions URL ends the request in onError; the trailing space in the
        // awaited prefix matches any message after the zone.
        RemoteMocker.getInstance().mockURL(server.rootUrl() + "/suggestions/", RemoteResultItem.httpResult(500, "down"));
        TapsellCordova.requestAd(app, "video-zone", false);
        awaitEvent("onError video-zone ");
    }

    @Test
    public void requestBeforeInitializeAsksNothing() throws Exception {
        final String[] error = new String[1];
        // Calls the controller directly with a listener that receives the error message in place
        // of an event.
        TapsellPlatformController.requestAd(app, "video-zone", new TapsellAdRequestOptions(), message -> error[0] = message);
        await(() -> error[0] != null);

        assertEquals("Tapsell must be initialized before requesting ad", error[0]);
        // The refused request leaves neither a stored ad nor any event.
        assertEquals(0, TapsellDatabase.getInstance().getCachedAds(app).length);
        assertTrue(events.isEmpty());
    }

    @Test
    public void expiredAdIsAnnouncedAndDropped() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        String adId = requestedAdId("short-lived-zone", false);

        // Idling the main looper 31 seconds ahead runs every timer due by then, including this
        // ad's expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("onExpiring short-lived-zone " + adId, awaitEvent("onExpiring"));
        assertEquals(0, TapsellDatabase.getInstance().getCachedAds(app).length);
    }

    @Test
    public void cachedAdIsReusedWhileTheServersStrategySaysSo() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        String first = requestedAdId("video-zone", true);

        // No doing or done yet: the server lets the cached ad be reused, and the strategy is kept.
        assertEquals(first, requestedAdId("video-zone", true));
        // The strategy saved from the server's answer is read back; sendRequest false is why the
        // second request returned the cached ad.
        ClientCachingStrategy strategy = TapsellDatabase.getInstance().getClientCachingStrategy(app);
        assertFalse(strategy.isSendRequest());
        assertEquals(first, TapsellManager.getValidCachedAd(app, "video-zone", null).getId());

        // An ad left unfinished outdates the strategy; the server now asks for a fresh ad.
        ClientDoneAndDoingRecorder.recordDoingState(app);
        // Drains queued database work so the recorded state is stored before the cached ad is
        // looked up again.
        drainDbThread();
        assertNull(TapsellManager.getValidCachedAd(app, "video-zone", null));
        String second = requestedAdId("video-zone", true);
        assertFalse(first.equals(second));
    }

    @Test
    public void cachingStrategyHoldsUntilItsWindowEnds() {
        // Builds a strategy stamped 1000 ms ago with doing 1 and done 1; only the validity differs
        // between the two copies.
        String stampedASecondAgo = "{\"doingCount\":1,\"doneCount\":1,\"validityCheckingTime\":" + (System.currentTimeMillis() - 1000);
        ClientCachingStrategy open = GsonHelper.getCustomGson().fromJson(stampedASecondAgo + ",\"validityInMillis\":5000}", ClientCachingStrategy.class);
        ClientCachingStrategy ended = GsonHelper.getCustomGson().fromJson(stampedASecondAgo + ",\"validityInMillis\":500}", ClientCachingStrategy.class);

        // Inside a 5000 ms window opened 1000 ms ago, (1, 0) keeps the strategy valid, while (2,
        // 1) and (1, 2) do not.
        assertTrue(open.isCachingStrategyValid(1, 0));
        assertFalse(open.isCachingStrategyValid(2, 1));
        assertFalse(open.isCachingStrategyValid(1, 2));
        // A 500 ms window that began 1000 ms ago has ended, so even (1, 1) gives false.
        assertFalse(ended.isCachingStrategyValid(1, 1));
    }

    @Test
    public void updateRuleSkipsAnInstalledAppAndRuleWithoutAnAppPasses() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        requestedAdId("update-zone", false);

        // The stored ad's title shows which suggestion passed the update rule in this zone's
        // answer.
        assertEquals("Any device", TapsellDatabase.getInstance().getCachedAds(app)[0].getAd().getTitle());
    }

    @Test
    public void reCacheReplacesTheStoredFile() throws Exception {
        // Swaps the /v2 API root for the server's file path to get the URL of a static file.
        String url = server.rootUrl().replace("/v2", "/files/banner.png");
        FileCache.CacheOptions options = FileCache.getVideoCacheOptions(app);
        options.getDirectory().mkdirs();
        // Stale bytes are written under the cache name first, so the check below shows
        // reCacheAndGetFile replaced them rather than reusing the file.
        Files.write(new File(options.getDirectory(), "banner").toPath(), "stale".getBytes());

        File file = InternetCacher.getInstance().reCacheAndGetFile(app, url, options, "banner");
        // Compares the cached file with a fresh read of the same URL.
        assertArrayEquals(new URL(url).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelAllTasksEndsRunningAndQueuedDownloadsAndFreesTheirUrls() throws Exception {
        // Released once four download handlers have sent their first chunk.
        final CountDownLatch started = new CountDownLatch(4);
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        // Each response sends 4096 bytes, blocks until the test has cancelled, then sends the
        // rest, so every started download is mid-transfer when cancelAllTasks runs.
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[4096]);
            body.flush();
            started.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the handler thread's interruption is not lost.
                Thread.currentThread().interrupt();
            }
            body.write(new byte[4096]);
            exchange.close();
        });
        slow.start();
        String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        final FileCache.CacheOptions options = FileCache.getVideoCacheOptions(app);
        final InternetCacher cacher = InternetCacher.getInstance();
        final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        InternetCacher.FileDownloadListener listener = new InternetCacher.FileDownloadListener() {
            public void onDownloadFailed(String url) { failed.add(url); }
            public void onFileDownloaded(String url, File file) { }
            public void onNoNetwork(String url) { }
        };
        // Starts non-null, so a null afterwards shows that getFile itself returned null.
        final File[] synchronous = {options.getDirectory()};
        // getFile blocks until its download ends, so it runs on its own thread.
        Thread caller = new Thread(() -> synchronous[0] = cacher.getFile(app, base + 0, options, "slow0"));
        caller.start();
        for (int i = 1; i <= 4; i++) {
            // URLs 1 to 4 go through the async path, with the listener recording each failure.
            cacher.getFileAsync(app, base + i, options, "slow" + i, listener);
        }
        // Fails the test if fewer than four downloads begin within 15 seconds.
        assertTrue(started.await(15, TimeUnit.SECONDS));
        // Four run on the pool and one waits in its queue; each URL is held meanwhile.
        for (int i = 0; i <= 4; i++) {
            assertTrue(cacher.isDownloadBeingPerformedForURL(base + i));
        }

        cacher.cancelAllTasks();
        // Handlers are released only after cancelling, so no download can finish normally first.
        cancelled.countDown();
        caller.join(15000);
        // Each of the four async downloads reports failure, including the queued one.
        await(() -> failed.size() == 4);
        slow.stop(0);

        // The cancelled synchronous download returns null.
        assertNull(synchronous[0]);
        for (int i = 0; i <= 4; i++) {
            assertFalse(cacher.isDownloadBeingPerformedForURL(base + i));
        }
        // No file with the Temp prefix is left in the cache directory.
        assertArrayEquals(new String[0], options.getDirectory().list((dir, name) -> name.startsWith("Temp")));
    }
}
