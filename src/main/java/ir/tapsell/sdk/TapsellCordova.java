/*
 * Exposes static entry points that forward settings, initialization, ad requests and show calls to
 * TapsellPlatformController, while an instance acts as a direct-ad request manager whose callbacks
 * relay each event to one static TapsellCordovaListener. The listener is shared by every instance
 * and may be unset, so each callback checks it for null and then reduces the TapsellAd to its id
 * before passing it on. Banner requests post their view work to the main looper, so the layout
 * change runs on the UI thread whatever thread calls them.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import ir.tapsell.sdk.bannerads.TapsellBannerType;
import ir.tapsell.sdk.bannerads.TapsellBannerView;
import ir.tapsell.sdk.network.requestmodels.VideoSuggestionsListRequest;

public class TapsellCordova extends TapsellEmptyDirectAdRequestManager implements NoProguard {
    /**
     * The single receiver for all relayed ad events. It is static, so it outlives any one
     * instance, and it stays null until setCordovaListener is called, in which case events are
     * dropped.
     */
    private static TapsellCordovaListener listener;

    /**
     * Position codes accepted by requestBannerAd. They are plain integers passed in by the caller,
     * not Android Gravity flags, and the posted Runnable maps them to Gravity values.
     */
    private static final int TOP = 1;
    private static final int BOTTOM =2;
    private static final int LEFT = 3;
    private static final int RIGHT = 4;
    private static final int CENTER = 5;

    @Override
    public boolean needsDirectAdCaching() {
        return true;
    }

    /**
     * A later call replaces the earlier listener, and passing null silences every callback.
     */
    public static void setCordovaListener(TapsellCordovaListener tapsellListener){
        listener = tapsellListener;
    }

    /**
     * This and the following setters and getters only forward to TapsellPlatformController with
     * the given Context; no state is kept in this class.
     */
    public static void setDebugMode(Context context, boolean debugMode) {
        TapsellPlatformController.setDebugMode(context, debugMode);
    }

    public static boolean isDebugMode(Context context) {
        return TapsellPlatformController.isDebugMode(context);
    }

    public static void setAppUserId(Context context, String appUserId) {
        TapsellPlatformController.setAppUserId(context, appUserId);
    }

    public static String getAppUserId(Context context) {
        return TapsellPlatformController.getAppUserId(context);
    }

    public static void initialize(Context context, String key) {
        TapsellPlatformController.initialize(context, key);
    }

    public static void requestAd(Context context, String zoneId, boolean cacheAd) {
        TapsellAdRequestOptions options = new TapsellAdRequestOptions();
        // A true cacheAd selects the cached type and a false one selects the streamed type. All
        // other request options keep the defaults of a new TapsellAdRequestOptions.
        options.setCacheType(cacheAd ? VideoSuggestionsListRequest.CACHE_TYPE_CACHED : VideoSuggestionsListRequest.CACHE_TYPE_STREAMED);
        TapsellPlatformController.requestAd(context, zoneId, options);
    }

    /**
     * bannerType is converted through TapsellBannerType.fromValue, and both gravity arguments take
     * the TOP, BOTTOM, LEFT, RIGHT and CENTER codes above.
     */
    public static void requestBannerAd(final Activity currentActivity, final String zoneId, final int bannerType, final int verticalGravity, final int horizontalGravity) {
        // Creating views and calling addContentView must happen on the UI thread, so the work is
        // posted to the main looper, and this method returns before the banner exists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FrameLayout adFrameLayout = new FrameLayout(currentActivity);
                FrameLayout.LayoutParams adFrameLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // Each call adds a new full-screen FrameLayout to the activity's content, so
                // repeated calls stack overlays rather than replace an earlier banner.
                currentActivity.addContentView(adFrameLayout, adFrameLayoutParams);
                TapsellBannerView tapsellBannerView = new TapsellBannerView(currentActivity, TapsellBannerType.fromValue(bannerType), zoneId);
                // WRAP_CONTENT lets the banner keep its own size, so the gravity below can place
                // it inside the full-screen frame.
                FrameLayout.LayoutParams tapsellBannerViewParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                int gravity = verticalGravity == TOP ? Gravity.TOP : Gravity.BOTTOM;
                // Any code other than LEFT or RIGHT, CENTER included, centers the banner; any
                // verticalGravity other than TOP puts it at the bottom. For example,
                // verticalGravity 1 and horizontalGravity 4 give TOP|RIGHT. Combined with TOP or
                // BOTTOM, the vertical bit of Gravity.CENTER is overridden, so only horizontal
                // centering takes effect.
                int sideGravity = Gravity.LEFT;
                if (horizontalGravity == RIGHT){
                    sideGravity = Gravity.RIGHT;
                }
                else if (horizontalGravity != LEFT){
                    sideGravity = Gravity.CENTER;
                }
                tapsellBannerViewParams.gravity = gravity | sideGravity;
                adFrameLayout.addView(tapsellBannerView, tapsellBannerViewParams);
                // Raises the overlay above the activity's other content views so the banner is
                // drawn on top of them.
                adFrameLayout.bringToFront();
            }
        });
    }

    public static void showAd(Context context, String adId, boolean backDisabled, boolean immersiveMode, int rotationMode, boolean showDialog){
        TapsellPlatformController.showAd(context, adId, backDisabled, immersiveMode, rotationMode, showDialog);
    }

    @Deprecated
    public static void setAutoHandlePermissions(Context context, boolean autoHandleInternetAndStoragePermissions) {
        TapsellPlatformController.setAutoHandlePermissions(context, autoHandleInternetAndStoragePermissions);
    }

    public static void setPermissionHandlerConfig(Context context, int permissionHandlerConfig) {
        TapsellPlatformController.setPermissionHandlerConfig(context, permissionHandlerConfig);
    }

    public static String getVersion() {
        return "3.1.0";
    }

    /**
     * Limits are set either as an absolute speed in bytes per second or as a percentage, and
     * clearBandwidthUsageConstrains removes them. All three calls only forward to the controller.
     */
    public static void setMaxAllowedBandwidthUsage(Context context, int speedLimitBytePerSecond) {
        TapsellPlatformController.setMaxAllowedBandwidthUsage(context, speedLimitBytePerSecond);
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int percentageOfBandwidthSpeed) {
        TapsellPlatformController.setMaxAllowedBandwidthUsagePercentage(context, percentageOfBandwidthSpeed);
    }

    public static void clearBandwidthUsageConstrains(Context context) {
        TapsellPlatformController.clearBandwidthUsageConstrains(context);
    }

    @Override
    public void onDirectAdShowFinished(String zoneId, TapsellAd directAd, boolean completed) {
        if (listener != null){
            // completed and rewarded are separate flags. For example, a rewarded ad closed before
            // the end arrives as completed false and rewarded true.
            listener.onAdShowFinished(zoneId, directAd.getId(), completed, directAd.isRewardedAd());
        }
    }

    @Override
    public void onDirectAdAvailable(String zoneId, TapsellAd directAd) {
        // This and the remaining callbacks follow the same pattern: a null listener drops the
        // event, and otherwise the TapsellAd is reduced to its id.
        if (listener != null){
            listener.onAdAvailable(zoneId, directAd.getId());
        }
    }

    @Override
    public void onDirectError(String zoneId, String message) {
        if (listener != null){
            // Error, no-ad and no-network events carry only the zone id, plus the message in the
            // error case.
            listener.onError(zoneId, message);
        }
    }

    @Override
    public void onDirectNoAdAvailable(String zoneId) {
        if (listener != null){
            listener.onNoAdAvailable(zoneId);
        }
    }

    @Override
    public void onDirectNoNetwork(String zoneId) {
        if (listener != null){
            listener.onNoNetwork(zoneId);
        }
    }

    @Override
    public void onDirectAdExpiring(String zoneId, TapsellAd directAd) {
        if (listener != null){
            listener.onExpiring(zoneId, directAd.getId());
        }
    }

    @Override
    public void onDirectAdClosed(String zoneId, TapsellAd directAd) {
        if (listener != null){
            listener.onClosed(zoneId, directAd.getId());
        }
    }

    @Override
    public void onDirectAdOpened(String zoneId, TapsellAd directAd) {
        if (listener != null){
            listener.onOpened(zoneId, directAd.getId());
        }
    }
}
