/*
 * Runs the video ad request flow. requestAd looks for a usable cached ad of the zone, then uses
 * the stored caching strategy, or asks the server for one, to choose between announcing that ad
 * and fetching a new one. fetchAd keeps the first suitable suggestion, downloads its video when
 * the ad is cached, stores it and announces it. requestAd reports only through TapsellEventBus
 * notifications, and server callbacks move onto the db-access thread through
 * DatabaseHelper.runOnDbAccessThread before storing data. announce also schedules expiry on the
 * main handler, which later moves to the db-access thread to drop the ad and notify that it is
 * expiring.
 */
package ir.tapsell.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.core.TapsellEventBus;
import ir.tapsell.sdk.logger.Logger;
import ir.tapsell.sdk.models.ClientCachingStrategy;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.network.remotemodels.CachingValidityResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListDirectResponseModel;
import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;
import ir.tapsell.sdk.network.requestmodels.VideoSuggestionsListRequest;
import ir.tapsell.sdk.network.requestqueue.TapsellRequestQueue;
import ir.tapsell.sdk.networkcacheutils.DownloadConfig;
import ir.tapsell.sdk.networkcacheutils.FileCache;
import ir.tapsell.sdk.networkcacheutils.InternetCacher;
import ir.tapsell.sdk.networkdata.TapsellNetworkData;
import ir.tapsell.sdk.utils.ClientDoneAndDoingRecorder;
import ir.tapsell.sdk.utils.DatabaseHelper;

import java.io.File;

/**
 * Fetches, caches and announces video ads, and starts the SDK's background parts. Called on the
 * db-access thread by TapsellPlatformController.
 */
public class TapsellManager {
    /**
     * Bound to the main looper, so expiry tasks run there whichever thread calls announce.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and checked under the synchronized initialize, so later initialize calls do not
     * register a second receiver.
     */
    private static BroadcastReceiver connectivityReceiver = null;

    /**
     * Starts the request queue, which sends what an earlier run left queued, and follows
     * connectivity changes for the traffic snapshots. A receiver in the manifest would not get
     * them on Android 7 and above, so it is registered here, once.
     */
    public static synchronized void initialize(Context context) {
        // Called for its side effect of creating the queue; the instance is not kept.
        TapsellRequestQueue.getInstance(context);
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TapsellNetworkData.onReceivedUpdate(context, intent);
                }
            };
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void setMaxAllowedBandwidthUsage(Context context, int maxBpsSpeed) {
        DownloadConfig.setMaxAllowedBandwidthUsage(context, maxBpsSpeed);
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int maxPercentage) {
        DownloadConfig.setMaxAllowedBandwidthUsagePercentage(context, maxPercentage);
    }

    public static void clearBandwidthUsageConstrains(Context context) {
        DownloadConfig.clearBandwidthUsageConstraints(context);
    }

    /**
     * A cached ad of the zone that may be reused now: a stored caching strategy holds for the
     * current doing and done counts and says no new request is needed.
     */
    public static TapsellAd getValidCachedAd(Context context, String zoneId, TapsellAdRequestOptions options) {
        // findCachedAd already drops expired ads and ads with a missing video, so only a usable ad
        // reaches the strategy check.
        TapsellAd ad = findCachedAd(context, zoneId);
        if (ad == null) {
            return null;
        }
        ClientCachingStrategy strategy = TapsellDatabase.getInstance().getClientCachingStrategy(context);
        // All three must hold: a strategy is stored, it says no request is needed, and it is valid
        // for the current doing and done counts.
        if (strategy != null && !strategy.isSendRequest() && strategy.isCachingStrategyValid(
                ClientDoneAndDoingRecorder.getDoingCount(context), ClientDoneAndDoingRecorder.getDoneCount(context))) {
            return ad;
        }
        return null;
    }

    /**
     * A cached ad of the zone that is still usable: not expired, still valid for this user and,
     * for a cached ad, with its video file in place. Expired ads and ads whose video is gone are
     * dropped.
     */
    private static TapsellAd findCachedAd(Context context, String zoneId) {
        for (TapsellAd ad : TapsellDatabase.getInstance().getCachedAds(context)) {
            // A null zoneId matches only ads whose zone is also null; otherwise the zone ids must
            // be equal.
            if (zoneId == null ? ad.getZoneId() != null : !zoneId.equals(ad.getZoneId())) {
                continue;
            }
            Long expiration = ad.getAd().getExpirationTimeInMillis();
            // A null expiration never expires. An expiration equal to the current time already
            // counts as expired.
            boolean expired = expiration != null && expiration <= System.currentTimeMillis();
            // Only cached ads need a video file; a streamed ad plays from its URL.
            boolean videoMissing = ad.getCacheType() == VideoSuggestionsListRequest.CACHE_TYPE_CACHED
                    && (ad.getVideoPath() == null || !new File(ad.getVideoPath()).exists());
            if (expired || videoMissing) {
                TapsellDatabase.getInstance().removeCachedAd(context, ad);
            } else if (ad.getAd().isValidForThisUser(context)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Reuses the zone's cached ad when the caching strategy allows it, asking the server for a
     * strategy first when none holds; otherwise fetches a new ad.
     */
    public static void requestAd(final Context context, final String zoneId, final TapsellAdRequestOptions options) {
        // With no usable cached ad there is nothing to reuse, so the strategy is not consulted.
        final TapsellAd cachedAd = findCachedAd(context, zoneId);
        if (cachedAd == null) {
            fetchAd(context, zoneId, options);
            return;
        }
        // The counts are read once and used both to check the stored strategy and to store a new
        // one, so both steps see the same numbers.
        final int doingCount = ClientDoneAndDoingRecorder.getDoingCount(context);
        final int doneCount = ClientDoneAndDoingRecorder.getDoneCount(context);
        ClientCachingStrategy strategy = TapsellDatabase.getInstance().getClientCachingStrategy(context);
        if (strategy != null && strategy.isCachingStrategyValid(doingCount, doneCount)) {
            if (strategy.isSendRequest()) {
                fetchAd(context, zoneId, options);
            } else {
                announce(context, cachedAd);
            }
            return;
        }
        // This call takes the done count first and then the doing count, the reverse of the order
        // used elsewhere here.
        WebServices.getCachingStrategy(context, zoneId, doneCount, doingCount, new WebServices.Callback<CachingValidityResponseModel>() {
            @Override
            public void onSuccess(final CachingValidityResponseModel output) {
                // The response is handled on the db-access thread before the strategy is stored.
                DatabaseHelper.runOnDbAccessThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new strategy is stored with the counts from the time of the request.
                        TapsellDatabase.getInstance().setClientCachingStrategy(context,
                                ClientCachingStrategy.fromServerResult(output, doingCount, doneCount));
                        if (output.isSendRequest()) {
                            fetchAd(context, zoneId, options);
                        } else {
                            announce(context, cachedAd);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // A failed strategy lookup falls back to a fresh fetch instead of announcing the
                // cached ad.
                Logger.LogError("Caching strategy unavailable (" + statusCode + "), fetching a new ad");
                fetchAd(context, zoneId, options);
            }

            @Override
            public void onNoNetwork() {
                fetchAd(context, zoneId, options);
            }
        });
    }

    /**
     * Asks the server for the zone's suggestions and keeps the first one this device can show.
     */
    private static void fetchAd(final Context context, final String zoneId, final TapsellAdRequestOptions options) {
        // Null options fall back to a cached request, the same default as TapsellAdRequestOptions.
        final int cacheType = options == null ? VideoSuggestionsListRequest.CACHE_TYPE_CACHED : options.getCacheType();
        VideoSuggestionsListRequest request = new VideoSuggestionsListRequest();
        request.setZoneId(zoneId);
        request.setClientRequestedCacheType(cacheType);
        WebServices.getAllSuggestions(context, request, new WebServices.Callback<SuggestionListDirectResponseModel>() {
            @Override
            public void onSuccess(SuggestionListDirectResponseModel output) {
                DirectAdSuggestion chosen = null;
                if (output != null && output.getSuggestions() != null) {
                    // Takes the first suggestion that is not null, has an id and a supported
                    // creative, and is valid for this user. For example, with [null, no creative,
                    // valid], the third one is chosen.
                    for (DirectAdSuggestion suggestion : output.getSuggestions()) {
                        if (suggestion != null && suggestion.getSuggestionId() != null && suggestion.getCreative() != null
                                && suggestion.getCreative().isSupported() && suggestion.isValidForThisUser(context)) {
                            chosen = suggestion;
                            break;
                        }
                    }
                }
                if (chosen == null) {
                    // No suggestion passed the checks, including an empty or null list, so the
                    // zone gets no-ad-available.
                    TapsellEventBus.getInstance().notifyOnNoAdAvailable(zoneId);
                    return;
                }
                final TapsellAd ad = new TapsellAd(zoneId, cacheType, chosen);
                // Reported as filled before any download, so a later download failure still
                // follows a fill report.
                chosen.reportAdIsFilled(context);
                // A streamed ad is stored and announced at once; a cached ad is only announced
                // after its video has downloaded.
                if (cacheType != VideoSuggestionsListRequest.CACHE_TYPE_CACHED) {
                    keepAndAnnounce(context, ad);
                    return;
                }
                InternetCacher.getInstance().getFileAsync(context, chosen.getCreative().getVideoUrl(),
                        FileCache.getVideoCacheOptions(context), ad.getId(), new InternetCacher.FileDownloadListener() {
                            @Override
                            public void onDownloadFailed(String url) {
                                TapsellEventBus.getInstance().notifyOnError(zoneId, "Failed to download the ad's video");
                            }

                            @Override
                            public void onFileDownloaded(String url, File file) {
                                // The path is set before storing, so the stored copy has a video
                                // path that findCachedAd can check.
                                ad.setVideoPath(file.getAbsolutePath());
                                keepAndAnnounce(context, ad);
                            }

                            @Override
                            public void onNoNetwork(String url) {
                                TapsellEventBus.getInstance().notifyOnNoNetwork(zoneId);
                            }
                        });
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                TapsellEventBus.getInstance().notifyOnError(zoneId, "Failed to get an ad from the server (" + statusCode + ")");
            }

            @Override
            public void onNoNetwork() {
                TapsellEventBus.getInstance().notifyOnNoNetwork(zoneId);
            }
        });
    }

    private static void keepAndAnnounce(final Context context, final TapsellAd ad) {
        // Storing and announcing run together on the db-access thread, in that order, so the ad is
        // in the database when onAdAvailable goes out.
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                TapsellDatabase.getInstance().cacheNewAd(context, ad);
                announce(context, ad);
            }
        });
    }

    /**
     * Tells the listener, and when the ad's expiration time comes while it is still cached, drops
     * it and tells the listener it expired.
     */
    private static void announce(final Context context, final TapsellAd ad) {
        // The listener is told first; an ad without an expiration gets no expiry task.
        TapsellEventBus.getInstance().notifyOnAdAvailable(ad.getZoneId(), ad);
        final Long expiration = ad.getAd().getExpirationTimeInMillis();
        if (expiration == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The database check runs on the db-access thread, not on the main thread where
                // the timer fires.
                DatabaseHelper.runOnDbAccessThread(new Runnable() {
                    @Override
                    public void run() {
                        for (TapsellAd cached : TapsellDatabase.getInstance().getCachedAds(context)) {
                            // Only an ad still cached when the time comes expires. An ad already
                            // shown was removed by TapsellAdActivity, so it gets no expiring
                            // event.
                            if (ad.getId().equals(cached.getId())) {
                                TapsellDatabase.getInstance().removeCachedAd(context, cached);
                                TapsellEventBus.getInstance().notifyOnExpiring(ad.getZoneId(), ad);
                            }
                        }
                    }
                });
            }
        }, Math.max(0, expiration - System.currentTimeMillis()));
    }
}
