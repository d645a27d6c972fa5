/*
 * Static entry points through which a host app caches and shows ads, stores settings in the
 * preference store and requests ads. Ads live in a process-wide map keyed by ad id; showAd looks
 * them up there. The calls that show ads, initialize, request ads or change bandwidth limits hand
 * their work to DatabaseHelper.runOnDbAccessThread, so they return at once and report through
 * listeners or the event bus. initialize must run first, because requestAd stops while no
 * developer key is stored. A request subscribes its listener, reads the stored permission mode,
 * moves to the main thread to check or ask for READ_PHONE_STATE, then returns to the database
 * thread in requestAdWithPermission to serve a cached ad or fetch a new one.
 */
package ir.tapsell.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.core.PermissionHelper;
import ir.tapsell.sdk.core.PermissionListener;
import ir.tapsell.sdk.core.TapsellAdvertisingIdProvider;
import ir.tapsell.sdk.core.TapsellEventBus;
import ir.tapsell.sdk.core.TapsellTrackerThread;
import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.logger.Logger;
import ir.tapsell.sdk.utils.DatabaseHelper;
import ir.tapsell.sdk.utils.PermissionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TapsellPlatformController {
    /**
     * Shared by every thread that caches, removes or shows ads. The synchronized wrapper makes
     * each single put, get or remove atomic. Putting an ad under an id that is already present
     * replaces the earlier ad.
     */
    private static final Map<String, TapsellAd> cachedAds = Collections.synchronizedMap(new HashMap<String, TapsellAd>());
    /**
     * Bound to the main looper, so requestAd can run its permission check and any permission
     * prompt on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A null ad or an ad with a null id is ignored without any log. Otherwise showAd can later
     * find the ad under its id.
     */
    public static void cacheAd(TapsellAd ad) {
        if (ad != null && ad.getId() != null) {
            cachedAds.put(ad.getId(), ad);
        }
    }

    /**
     * Removes by the ad's id, so it also drops a different ad object that was cached under the
     * same id.
     */
    public static void removeCachedAd(TapsellAd ad) {
        if (ad != null && ad.getId() != null) {
            cachedAds.remove(ad.getId());
        }
    }

    /**
     * A null id is ignored, and an id that is not in the map leaves the map unchanged.
     */
    public static void removeCachedAdWithId(String adId) {
        if (adId != null) {
            cachedAds.remove(adId);
        }
    }

    /**
     * Runs on the database access thread. A null context or an id missing from the cache only
     * logs. Otherwise it builds show options from the four flags and shows the cached ad without a
     * listener. Any Throwable from building the options or showing is logged and not rethrown, so
     * the caller never learns of the failure.
     */
    public static void showAd(final Context context, final String id, final boolean back_disabled, final boolean immersive_mode, final int rotation_mode, final boolean showDialog) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    // The ad stays in the cache after it is shown; only the remove methods take it
                    // out.
                    TapsellAd ad = cachedAds.get(id);
                    if (ad != null) {
                        try {
                            Logger.LogError(" Ad found in cache");
                            TapsellShowOptions options = new TapsellShowOptions();
                            options.setBackDisabled(back_disabled);
                            options.setImmersiveMode(immersive_mode);
                            options.setRotationMode(rotation_mode);
                            options.setShowDialog(showDialog);
                            ad.show(context, options, null);
                        } catch (Throwable te) {
                            ExceptionUtils.sendStackTraceToLog(te);
                        }
                    } else {
                        Logger.LogError("TapsellPlatformController: Ad not found in cache");
                    }
                }
            }
        });
    }

    /**
     * Does the same lookup and option building as the six-argument form, but passes the given
     * listener through to the ad's show call.
     */
    public static void showAd(final Context context, final String id, final boolean back_disabled, final boolean immersive_mode, final int rotation_mode, final boolean showDialog, final TapsellAdShowListener tapsellAdShowListener) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    TapsellAd ad = cachedAds.get(id);
                    if (ad != null) {
                        try {
                            Logger.LogError(" Ad found in cache");
                            TapsellShowOptions options = new TapsellShowOptions();
                            options.setBackDisabled(back_disabled);
                            options.setImmersiveMode(immersive_mode);
                            options.setRotationMode(rotation_mode);
                            options.setShowDialog(showDialog);
                            ad.show(context, options, tapsellAdShowListener);
                        } catch (Throwable te) {
                            ExceptionUtils.sendStackTraceToLog(te);
                        }
                    } else {
                        Logger.LogError("TapsellPlatformController: Ad not found in cache");
                    }
                }
            }
        });
    }

    /**
     * Applies the flag to logging at once and also persists it. isDebugMode reads the stored
     * value, not the logger's state.
     */
    public static void setDebugMode(Context context, boolean debug) {
        Logger.setShallLog(debug);
        TapsellSharedPreferences.getInstance().setDebugMode(context, debug);
    }

    public static boolean isDebugMode(Context context) {
        return TapsellSharedPreferences.getInstance().getDebugMode(context);
    }

    public static void setAppUserId(Context context, String appUserId) {
        TapsellSharedPreferences.getInstance().setAppUserId(context, appUserId);
    }

    public static String getAppUserId(Context context) {
        return TapsellSharedPreferences.getInstance().getAppUserId(context);
    }

    /**
     * @deprecated use {@link #setPermissionHandlerConfig(Context, int) setPermissionHandlerConfig}
     */
    @Deprecated
    public static void setAutoHandlePermissions(Context context, boolean handle) {
        // true is stored as mode 1 and false as 0. Without READ_PHONE_STATE in the manifest, 0 is
        // stored whatever is passed.
        if (PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE)) {
            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), handle ? 1 : 0);
        } else {
            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), 0);
        }
    }

    /**
     * Sets Tapsell SDK behaviour at handling the READ_PHONE_STATE permission.
     * The given value is stored only if the manifest declares that permission; otherwise 0 is stored.
     * @param context Current context.
     * @param permissionHandlerConfig 0 never asks; 1 or 2 let the SDK ask for the permission
     *                                when an ad is requested from an Activity on Marshmallow or above.
     */
    public static void setPermissionHandlerConfig(Context context, int permissionHandlerConfig) {
        // Any int is stored without a range check. requestAd treats only 1 and 2 as permission to
        // prompt, so any other value acts like 0 there.
        if (PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE)) {
            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), permissionHandlerConfig);
        } else {
            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), 0);
        }
    }

    /**
     * Delegates with a null configuration, so only the developer key is stored before the
     * background startup steps run.
     */
    public static void initialize(Context context, String appKey) {
        initialize(context, null, appKey);
    }

    /**
     * Copies the optional configuration into preferences, stores the app key, then starts the
     * tracker thread, fetches the advertising id and initialises the manager, each time with the
     * application context. A null context only logs and leaves the key unset, so later requestAd
     * calls fail with the not-initialised error.
     */
    public static void initialize(final Context context, final TapsellConfiguration config, final String appKey) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    if (config != null) {
                        // Debug mode is written here with the application context and again below
                        // with the given context. Both writes reach the same file, because the
                        // store always opens it through the application context.
                        TapsellSharedPreferences.getInstance().setDebugMode(context.getApplicationContext(), config.getDebugMode());

                        // The configured permission mode is kept only if the manifest declares
                        // READ_PHONE_STATE; otherwise 0 is stored, as setPermissionHandlerConfig
                        // does.
                        if (PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE)) {
                            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), config.getPermissionHandlerMode());
                        } else {
                            TapsellSharedPreferences.getInstance().setAutoHandlePermissions(context.getApplicationContext(), 0);
                        }

                        Logger.setShallLog(config.getDebugMode());
                        TapsellSharedPreferences.getInstance().setDebugMode(context, config.getDebugMode());
                        // A null app user id leaves any id stored earlier untouched.
                        if (config.getAppUserId() != null) {
                            TapsellSharedPreferences.getInstance().setAppUserId(context.getApplicationContext(), config.getAppUserId());
                        }
                        // An absolute speed limit takes precedence, and the percentage is used
                        // only when the speed is zero or negative. For example, speed 0 with
                        // percentage 50 sets the percentage limit. Speed 200 with percentage 50
                        // sets only the speed limit.
                        if (config.getMaxAllowedBandwidthUsage() > 0) {
                            TapsellManager.setMaxAllowedBandwidthUsage(context.getApplicationContext(), config.getMaxAllowedBandwidthUsage());
                        } else if (config.getMaxAllowedBandwidthUsagePercentage() > 0) {
                            TapsellManager.setMaxAllowedBandwidthUsagePercentage(context.getApplicationContext(), config.getMaxAllowedBandwidthUsagePercentage());
                        }
                    }
                    // A null appKey removes the stored key, which makes every later requestAd
                    // report that initialisation is needed.
                    TapsellSharedPreferences.getInstance().setDeveloperKey(context.getApplicationContext(), appKey);
                    TapsellTrackerThread.runNewThreadIfNeeded(context.getApplicationContext());
                    TapsellAdvertisingIdProvider.getAndSaveAdvertisingId(context.getApplicationContext());
                    TapsellManager.initialize(context.getApplicationContext());
                    Logger.LogError("Tapsell SDK v. " + TapsellPlatformController.getVersion() + " initialized successfully.");
                }
            }
        });
    }

    /**
     * Passes no listener, so the outcome reaches only whoever is subscribed on the event bus for
     * the zone.
     */
    public static void requestAd(final Context context, final String zoneId, final TapsellAdRequestOptions options) {
        requestAd(context, zoneId, options, null);
    }

    /**
     * The work takes three hops. Checks and subscription run on the database access thread, the
     * permission check runs on the main thread through mHandler, and requestAdWithPermission runs
     * back on the database thread. An early failure (null context or no developer key) goes
     * straight to the listener and not through the bus.
     */
    public static void requestAd(final Context context, final String zoneId, final TapsellAdRequestOptions options, final TapsellAdRequestListener listener) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                    if(listener!=null)
                        listener.onError("Null context");
                    return;
                }
                // initialize stores the developer key. While no key is stored, the request stops
                // here.
                if (TapsellSharedPreferences.getInstance().getDeveloperKey(context.getApplicationContext()) == null) {
                    Logger.LogError("Tapsell must be initialized before requesting ad");
                    if (listener != null)
                        listener.onError("Tapsell must be initialized before requesting ad");
                    return;
                }
                // Subscribing before any request is made means the later notifyOnAdAvailable or
                // notifyOnError for this zone reaches the listener. An empty zoneId is published
                // as null, so it is subscribed as null.
                if (listener != null) {
                    TapsellEventBus.getInstance().subscribeAdRequestCallbacks("".equals(zoneId) ? null : zoneId, listener);
                }

                // Read on the database thread before posting, so the main-thread runnable uses
                // only the captured int and never touches the preference store.
                final int autoHandlePermissions = TapsellSharedPreferences.getInstance().getAutoHandlePermissions(context);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A prompt is considered only when the manifest declares READ_PHONE_STATE
                        // and the permission is not yet granted. If the manifest lacks it, the
                        // request goes ahead with no permission step.
                        if (PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE)
                                && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // Prompting needs mode 1 or 2, API level 23 or above and an Activity
                            // context. For example, mode 1 with an Application context skips the
                            // prompt, logs a denial and requests without the permission.
                            if ((autoHandlePermissions == 1 || autoHandlePermissions == 2)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
                                final Activity activity = (Activity) context;
                                //Handle Permissions if context is instance of Activity
                                PermissionHelper.RequestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 123, null, null, null, null, null,
                                        new PermissionListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                requestAdWithPermission(activity, zoneId, options);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                Logger.LogError("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
                                                // A denial still fetches an ad, only without the
                                                // permission.
                                                requestAdWithPermission(activity, zoneId, options);
                                            }

                                            @Override
                                            public void onInvalidPermissions() {
                                                Logger.LogError("Invalid permission: " + Manifest.permission.READ_PHONE_STATE);
                                                // This is the only branch that ends the request
                                                // without calling requestAdWithPermission. The error
                                                // goes to the event bus under the zoneId as the
                                                // caller passed it.
                                                TapsellEventBus.getInstance().notifyOnError(zoneId, "Invalid permission: " + Manifest.permission.READ_PHONE_STATE);
                                            }
                                        });
                            } else {
                                Logger.LogError("Permission denied: " + Manifest.permission.READ_PHONE_STATE);
                                requestAdWithPermission(context, zoneId, options);
                            }
                        } else {
                            requestAdWithPermission(context, zoneId, options);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the database access thread even though it is reached from the main-thread runnable
     * or a permission callback. This keeps the manager's cache lookup and request off the UI
     * thread.
     */
    private static void requestAdWithPermission(final Context context, final String mZoneId, final TapsellAdRequestOptions mOptions) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                String zoneId = mZoneId;
                TapsellAdRequestOptions options = mOptions;
                //handle empty zoneId
                if ("".equals(zoneId)) {
                    Logger.LogError("Empty zoneId was replaced with null.");
                    // Null is also the key requestAd used to subscribe the listener for an empty
                    // zoneId, so the notification below reaches that listener.
                    zoneId = null;
                }
                // A null options argument is replaced by default options, so the manager always
                // receives an object.
                if (options == null)
                    options = new TapsellAdRequestOptions();

                // A valid cached ad for the zone is published at once through the bus; only when
                // there is none does the manager fetch.
                TapsellAd ad = TapsellManager.getValidCachedAd(context.getApplicationContext(), zoneId, null);
                if (ad != null) {
                    Logger.LogError("Ad is found and valid! returning to listener");
                    TapsellEventBus.getInstance().notifyOnAdAvailable(zoneId, ad);
                } else {
                    Logger.LogError("Ad is not found :-( fetching new ad ...");
                    TapsellManager.requestAd(context.getApplicationContext(), zoneId, options);
                }
            }
        });
    }

    public static String getVersion() {
        return "3.1.0";
    }

    /**
     * Runs later on the database access thread; a null context only logs, and the limit is left
     * unchanged.
     */
    public static void setMaxAllowedBandwidthUsage(final Context context, final int maxBpsSpeed) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    TapsellManager.setMaxAllowedBandwidthUsage(context.getApplicationContext(), maxBpsSpeed);
                }
            }
        });
    }

    /**
     * Same thread and null-context handling as setMaxAllowedBandwidthUsage, but sets a percentage
     * limit instead.
     */
    public static void setMaxAllowedBandwidthUsagePercentage(final Context context, final int maxPercentage) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    TapsellManager.setMaxAllowedBandwidthUsagePercentage(context.getApplicationContext(), maxPercentage);
                }
            }
        });
    }

    /**
     * Runs on the database access thread; a null context only logs and leaves any limits in place.
     */
    public static void clearBandwidthUsageConstrains(final Context context) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Logger.LogError("Null context");
                } else {
                    TapsellManager.clearBandwidthUsageConstrains(context.getApplicationContext());
                }
            }
        });
    }
}
