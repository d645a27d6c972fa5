/*
 * Drives the TapsellCordova entry points from start to finish under Robolectric. It configures the
 * SDK, requests and shows a cached ad and a streamed ad, lets one ad expire, and runs the
 * unknown-zone, unknown-id and no-network paths. It then places banners and answers the permission
 * dialog twice. PrintingListener appends every listener event to the shared events list. The
 * helpers wait on that list's size or its newest entry through waitFor, which drains the SDK's
 * db-access thread and the main looper on each pass. Each scenario waits for its closing event
 * before the next one starts, because lastEvent only sees the newest entry.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;
import ir.tapsell.sdk.TapsellAdActivity;
import ir.tapsell.sdk.TapsellCordova;
import ir.tapsell.sdk.TapsellCordovaListener;
import ir.tapsell.sdk.bannerads.TapsellBannerView;
import ir.tapsell.sdk.network.remote.RequestHeaders;
import ir.tapsell.sdk.utils.DatabaseHelper;
import ir.tapsell.sdk.utils.ViewUtils;

/**
 * What a Cordova plugin does with the SDK, run on Robolectric against the stand-in ad server:
 * `mvn -B test -Dtest=ExampleCordovaApp`. Robolectric plays the host: it starts activities, runs
 * the main looper, answers the permission request and ends the video player.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleCordovaApp {
    /**
     * Listener calls may come from threads other than the test thread, so the list is wrapped, and
     * lastEvent also locks on it to read the size and the entry together.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Host activity, set once at the start of run and passed to every TapsellCordova call in the
     * helpers.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        StandInAdServer server = StandInAdServer.start();
        // Set before the first TapsellCordova call, so it is in place before any request is made.
        System.setProperty("sdk.server.rootUrl", server.rootUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is installed before initialize, so no event from the calls below can arrive
        // without it.
        TapsellCordova.setCordovaListener(new PrintingListener());

        TapsellCordova.setDebugMode(activity, true);
        TapsellCordova.setAppUserId(activity, "player-42");
        System.out.println("version " + TapsellCordova.getVersion() + ", debug mode " + TapsellCordova.isDebugMode(activity)
                + ", app user id " + TapsellCordova.getAppUserId(activity));
        TapsellCordova.initialize(activity, "example-developer-key");

        TapsellCordova.setMaxAllowedBandwidthUsagePercentage(activity, 40);
        // A condition that is already true makes waitFor do a single drain pass, so work queued by
        // the bandwidth call has run before the header is read.
        waitFor(() -> true);
        System.out.println("bandwidth limited to 40%: t-network-cache-capacity "
                + RequestHeaders.getHeaders(activity).get(RequestHeaders.HEADER_NETWORK_CACHE_CAPACITY));
        TapsellCordova.clearBandwidthUsageConstrains(activity);

        System.out.println("\n-- request a cached ad, then show it to the end");
        // request returns the ad id parsed from the newest event, which is onAdAvailable on
        // success.
        String cachedId = request("video-zone", true);
        // Checks for a file named after the ad id under filesDir/videos, which is the key that
        // TapsellManager.fetchAd passes to the downloader.
        System.out.println("its video is on disk before onAdAvailable: " + new File(new File(activity.getFilesDir(), "videos"), cachedId).exists());
        // The dialog is turned on (showDialog true), so endVideo's back press opens the leave
        // dialog instead of finishing the screen.
        ActivityController<TapsellAdActivity> screen = show(cachedId, false, true);
        endVideo(screen);
        // Reports reach the server asynchronously, so this waits until state 4 appears for the ad
        // before printing.
        waitFor(() -> server.states(cachedId).contains(4));
        System.out.println("server recorded states of " + cachedId + ": " + server.states(cachedId));

        System.out.println("\n-- request a streamed ad, then leave it early");
        String streamedId = request("video-zone", false);
        // Back is not disabled and the dialog is off, so onBackPressed finishes at once and
        // onDestroy reports the show as not completed.
        screen = show(streamedId, false, false);
        screen.get().onBackPressed();
        closeIfFinishing(screen);
        System.out.println("server recorded states of " + streamedId + ": " + server.states(streamedId));

        System.out.println("\n-- an ad whose expiration passes");
        request("short-lived-zone", false);
        // Moves the main looper's clock ahead 31 seconds, so the delayed expiry task that
        // TapsellManager.announce posted on the main handler can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> lastEvent().startsWith("onExpiring"));

        System.out.println("\n-- an unknown zone, an unknown ad id, and no network");
        TapsellCordova.requestAd(activity, "unknown-zone", false);
        waitFor(() -> lastEvent().startsWith("onNoAdAvailable"));
        TapsellCordova.showAd(activity, "no-such-ad", false, false, 0, false);
        waitFor(() -> true);
        // Prints the next started intent, which is null when showAd opened nothing for the unknown
        // id.
        System.out.println("showAd(no-such-ad) opened: " + shadowOf(activity).getNextStartedActivity());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored below; later requests need a network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the next request take its no-network path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TapsellCordova.requestAd(activity, "video-zone", false);
        waitFor(() -> lastEvent().startsWith("onNoNetwork"));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        System.out.println("\n-- banners: type 1 at TOP|RIGHT (1, 4), type 2 at BOTTOM|CENTER (2, 5), and an unknown zone");
        // Arguments after the zone are the banner type and two position codes, matching the header
        // printed above.
        TapsellCordova.requestBannerAd(activity, "banner-zone", 1, 1, 4);
        TapsellCordova.requestBannerAd(activity, "banner-zone", 2, 2, 5);
        TapsellCordova.requestBannerAd(activity, "unknown-zone", 1, 1, 3);
        List<TapsellBannerView> banners = new ArrayList<>();
        // The unknown zone still adds a banner view without an image, so the wait is for three
        // views of which exactly two show a drawable.
        waitFor(() -> findBanners(ViewUtils.getRootView(activity), banners) == 3 && shownBanners(banners) == 2);
        System.out.print(ViewUtils.getViewHierarchy(ViewUtils.getRootView(activity)));
        for (TapsellBannerView banner : banners) {
            // Child 0 of each banner is cast to ImageView, and its drawable tells a filled banner
            // from an empty one.
            ImageView image = (ImageView) banner.getChildAt(0);
            System.out.println("banner gravity 0x" + Integer.toHexString(((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity)
                    + ": image " + image.getLayoutParams().width + "x" + image.getLayoutParams().height
                    + (image.getDrawable() == null ? " (empty)" : " showing the server's banner"));
        }
        for (String bannerId : server.served("banner-zone")) {
            // Banner reports reach the server asynchronously, so each served id is waited on until
            // it has at least one state.
            waitFor(() -> !server.states(bannerId).isEmpty());
            System.out.println("server recorded states of banner " + bannerId + ": " + server.states(bannerId));
        }

        System.out.println("\n-- READ_PHONE_STATE declared by the host app: requestAd from the activity asks for it");
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Adds READ_PHONE_STATE to the host package's requested permissions, so the SDK sees it as
        // declared by the app.
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE};
        TapsellCordova.setPermissionHandlerConfig(activity, 1);
        // The same request runs twice: first the user denies, then the user grants.
        answerPermissionDialog(PackageManager.PERMISSION_DENIED);
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        server.stop();
    }

    private String request(String zoneId, boolean cached) throws InterruptedException {
        // Counting before the call makes the wait below require a new event, not one left over
        // from an earlier scenario.
        int before = events.size();
        TapsellCordova.requestAd(activity, zoneId, cached);
        waitFor(() -> events.size() > before);
        // Splits on parentheses, commas and spaces. For example, "onAdAvailable(video-zone, 17)"
        // gives [onAdAvailable, video-zone, 17], so the result is "17". For any other event it is
        // that event's last word.
        String[] parts = lastEvent().split("[(), ]+");
        return parts[parts.length - 1];
    }

    private ActivityController<TapsellAdActivity> show(String adId, boolean backDisabled, boolean showDialog) throws InterruptedException {
        // Immersive mode is on and the rotation mode is 1. The intent from TapsellAd.show is only
        // recorded by Robolectric, so it is fetched and started by hand below.
        TapsellCordova.showAd(activity, adId, backDisabled, true, 1, showDialog);
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it finds while it tests for null.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // setup drives the activity through create, start and resume, so
        // TapsellAdActivity.onCreate runs and then notifies onOpened.
        ActivityController<TapsellAdActivity> screen = Robolectric.buildActivity(TapsellAdActivity.class, started[0]).setup();
        waitFor(() -> lastEvent().startsWith("onOpened"));
        return screen;
    }

    private void endVideo(ActivityController<TapsellAdActivity> screen) throws InterruptedException {
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // Follows the layout built in TapsellAdActivity.onCreate: the content view holds the root
        // FrameLayout, whose first child is the VideoView.
        VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Back first: the dialog asks whether to leave without the reward, and the user stays.
        screen.get().onBackPressed();
        System.out.println("back pressed, the dialog asks: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The negative button only closes the dialog, so the screen keeps playing and completed
        // stays false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Calls the activity's completion listener directly with a null player, which it does not
        // use. This sets completed, reports the ad as done and finishes the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        closeIfFinishing(screen);
    }

    private void closeIfFinishing(ActivityController<TapsellAdActivity> screen) throws InterruptedException {
        // finish only marks the activity; the controller has to drive it to onDestroy, where show
        // finished and closed are reported.
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
        waitFor(() -> lastEvent().startsWith("onClosed"));
    }

    private void answerPermissionDialog(int answer) throws InterruptedException {
        int before = events.size();
        TapsellCordova.requestAd(activity, "video-zone", false);
        final Fragment[] dialog = new Fragment[1];
        // The SDK adds a fragment with this tag to ask for the permission; it is looked up until
        // it appears.
        waitFor(() -> (dialog[0] = activity.getFragmentManager().findFragmentByTag("TapsellPermissionFragment")) != null);
        System.out.println("permission dialog opened; the user answers " + (answer == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted in the shadow application before the result is delivered,
            // so a later check sees it as granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // The result goes straight to the fragment, as the system would deliver it after the user
        // answers.
        dialog[0].onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{answer});
        // Waits for both a new event and the fragment's removal, so the second call does not find
        // the first call's fragment.
        waitFor(() -> events.size() > before && activity.getFragmentManager().findFragmentByTag("TapsellPermissionFragment") == null);
    }

    /**
     * Depth-first search that does not descend into a banner. Banners already in the list are not
     * added again, so repeated calls from waitFor count each banner once; the result is the list's
     * total size.
     */
    private static int findBanners(View view, List<TapsellBannerView> found) {
        if (view instanceof TapsellBannerView && !found.contains(view)) {
            found.add((TapsellBannerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findBanners(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found.size();
    }

    /**
     * Counts banners whose image has a drawable, that is, banners the server filled.
     */
    private static int shownBanners(List<TapsellBannerView> banners) {
        int shown = 0;
        for (TapsellBannerView banner : banners) {
            if (((ImageView) banner.getChildAt(0)).getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }

    private String lastEvent() {
        synchronized (events) {
            // An empty list gives "", so every startsWith check is false until the first event.
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }
    }

    /**
     * Runs the SDK's queued database work and the main looper until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes 750 passes with a 20 ms sleep between them, which gives up after at least 15
        // seconds.
        for (int step = 0; step < 750; step++) {
            CountDownLatch drained = new CountDownLatch(1);
            // Posts a countdown to the db-access thread and waits for it, so the test does not
            // move on while that thread is still busy with earlier work.
            DatabaseHelper.runOnDbAccessThread(drained::countDown);
            drained.await();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the SDK did not answer in time");
    }

    /**
     * Turns each callback into a line such as "onClosed(zone, id)", appends it to events and
     * prints it. The run waits on these strings by their prefixes.
     */
    private class PrintingListener implements TapsellCordovaListener {
        private void print(String event) {
            events.add(event);
            System.out.println("listener: " + event);
        }

        public void onAdAvailable(String zoneId, String id) { print("onAdAvailable(" + zoneId + ", " + id + ")"); }
        public void onError(String zoneId, String error) { print("onError(" + zoneId + ", " + error + ")"); }
        public void onNoAdAvailable(String zoneId) { print("onNoAdAvailable(" + zoneId + ")"); }
        public void onNoNetwork(String zoneId) { print("onNoNetwork(" + zoneId + ")"); }
        public void onExpiring(String zoneId, String id) { print("onExpiring(" + zoneId + ", " + id + ")"); }
        public void onAdShowFinished(String zoneId, String id, boolean completed, boolean rewarded) {
            print("onAdShowFinished(" + zoneId + ", " + id + ", completed " + completed + ", rewarded " + rewarded + ")");
        }
        public void onClosed(String zoneId, String id) { print("onClosed(" + zoneId + ", " + id + ")"); }
        public void onOpened(String zoneId, String id) { print("onOpened(" + zoneId + ", " + id + ")"); }
    }
}
