/*
 * Persists SDK state through one lazily created instance that stores each value under a fixed
 * string key through DatabaseHelper. Structured values, such as done/doing records,
 * app-installation checks and the caching strategy, are serialized to JSON with GsonHelper's
 * custom Gson and stored as strings, while cached ads go through DatabaseHelper's own ad methods.
 * The accessors tolerate a null Context: writes are skipped, and reads return null, an empty array
 * or the supplied default. The installation-check helpers load the whole array, edit it as a list
 * and write it back in full.
 */
package ir.tapsell.sdk;

import android.content.Context;

import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.models.CheckAppInstallationItem;
import ir.tapsell.sdk.models.ClientCachingStrategy;
import ir.tapsell.sdk.models.ClientDoneAndDoingRecordCache;
import ir.tapsell.sdk.utils.DatabaseHelper;
import ir.tapsell.sdk.utils.GsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class TapsellDatabase {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TapsellDatabase _instance;
    /**
     * A one-permit semaphore used as a lock around creation in getInstance.
     */
    private final static Semaphore instantiation_lock = new Semaphore(1);

    /**
     * Storage keys. Renaming one leaves values already stored under the old name unreachable
     * through this class.
     */
    private static final String checkAppInstallationKey = "check-app-installation";
    private static final String authorizationKey = "authorization";
    private static final String imeiKey = "generated-imei";
    private static final String cachedAdsKey = "cached-ads";
    private static final String clientDoneDoingKey = "client-done-doing-record";
    private static final String resultRequestCodeKey = "result-request-code";
    private static final String shouldReturnResultInActivityResultKey = "result-in-activity-result";
    private static final String lastTimeReportedInstalledAppsToServerKey = "app-installs-report";
    private static final String lastTimeReportedTrackerInstallsToServerKey = "last-tracker-installs-report";
    private static final String appUserIdKey = "app-user-id-key";
    private static final String tapsellUserIdKey = "tapsell-user-id";
    private static final String debugModeKey = "debug-mode-key";
    private static final String developerKey = "developer-key";
    private static final String advertisingClientIdKey = "advertising-client-id";
    private static final String limitAdTrackingEnabledKey = "limit-ad-tracking-enabled";
    private static final String autoHandlePermissionsKey = "handle-permissions-key";
    private static final String clientCachingStrategyKey = "client-caching-strategy-key";
    private static final String bandwidthConstraintSpeedKey = "bandwidth-constraint-speed-key";
    private static final String bandwidthConstraintPercentageKey = "bandwidth-constraint-percentage-key";
    private static final String bandwidthConstraintTypeKey = "bandwidth-constraint-type-key";
    private static final String mobileRxBytesKey = "tapsell_mRB";
    private static final String mobileTxBytesKey = "tapsell_mTB";
    private static final String mobileRxPacketsKey = "tapsell_mRP";
    private static final String mobileTxPacketsKey = "tapsell_mTP";
    private static final String totalRxBytesKey = "tapsell_tRB";
    private static final String totalTxBytesKey = "tapsell_tTB";
    private static final String totalRxPacketsKey = "tapsell_tRP";
    private static final String totalTxPacketsKey = "tapsell_tTP";
    private static final String networkDataCacheTimeKey = "tapsell_nDCT";

    public static TapsellDatabase getInstance() {
        if (_instance == null) {
            try {
                instantiation_lock.acquire();
            } catch (Throwable e) {
                ExceptionUtils.sendStackTraceToLog(e);
            }
            // The null check is repeated after acquiring the lock, so a thread that waited sees
            // the instance made by the first thread instead of creating another.
            if (_instance == null) {
                _instance = new TapsellDatabase();
            }
            instantiation_lock.release();
        }
        return _instance;
    }

    /**
     * Returns null rather than an empty array when nothing is stored or the Context is null, so
     * callers must check for null.
     */
    public ClientDoneAndDoingRecordCache[] getDoneDoingRecords(Context context) {
        String records = getString(context,
                clientDoneDoingKey);

        if (records == null) {
            return null;
        } else {
            return GsonHelper.getCustomGson().fromJson(records, ClientDoneAndDoingRecordCache[].class);
        }
    }

    public void setDoneDoingRecords(Context context, ClientDoneAndDoingRecordCache[] doneDoingRecordCaches) {
        if (doneDoingRecordCaches == null) {
            // A null array stores a null value under the key, which getDoneDoingRecords later
            // reads back as null.
            setString(context, clientDoneDoingKey,
                    null);
        } else {
            setString(context, clientDoneDoingKey,
                    GsonHelper.getCustomGson().toJson(doneDoingRecordCaches));
        }
    }

    public CheckAppInstallationItem[] getCheckAppInstallationItems(Context context) {
        String checkInstallations = getString(context, checkAppInstallationKey);
        // Unlike getDoneDoingRecords, a missing value yields an empty array, so callers can
        // iterate without a null check.
        return checkInstallations == null ? new CheckAppInstallationItem[0]
                : GsonHelper.getCustomGson().fromJson(checkInstallations, CheckAppInstallationItem[].class);
    }

    /**
     * Upserts by call-to-action id: an item whose id equals a stored item's id replaces that item
     * in place, and otherwise it is appended. Items with a null id never match, so each one is
     * appended. For example, stored [A(id 1), B(id 2)] plus C(id 2) gives [A, C], and plus D(id 3)
     * gives [A, B, D].
     */
    public void addCheckAppInstallation(Context context, CheckAppInstallationItem checkAppInstallationItem) {
        if (checkAppInstallationItem != null) {
            CheckAppInstallationItem[] previouslyAddedCheckApps = getCheckAppInstallationItems(context);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
            // add.
            List<CheckAppInstallationItem> previouslyAddedCheckAppsList = new ArrayList<>(Arrays.asList(previouslyAddedCheckApps));
            boolean exists = false;
            for (int i = 0; i < previouslyAddedCheckAppsList.size(); i++) {
                if (previouslyAddedCheckAppsList.get(i) != null && previouslyAddedCheckAppsList.get(i).getCallToActionId() != null &&
                        checkAppInstallationItem.getCallToActionId() != null && previouslyAddedCheckAppsList.get(i).getCallToActionId().equals(checkAppInstallationItem.getCallToActionId())) {
                    previouslyAddedCheckAppsList.set(i, checkAppInstallationItem);
                    exists = true;
                    // Stops at the first match, so when several stored items share an id only the
                    // earliest is replaced.
                    break;
                }
            }
            if (!exists) {
                previouslyAddedCheckAppsList.add(checkAppInstallationItem);
            }
            CheckAppInstallationItem[] finalArray = new CheckAppInstallationItem[previouslyAddedCheckAppsList.size()];
            // toArray fills the presized array when it fits, which it always does here because the
            // size was taken from the list.
            finalArray = previouslyAddedCheckAppsList.toArray(finalArray);
            setCheckAppInstallations(context, finalArray);
        }
    }

    private void setCheckAppInstallations(Context context, CheckAppInstallationItem[] items) {
        setString(context, checkAppInstallationKey, GsonHelper.getCustomGson().toJson(items));
    }

    /**
     * Removes every stored item whose suggestion id equals the given UUID, not only the first, and
     * rewrites the whole array even when nothing matched. A null suggestionId matches nothing,
     * because items with a null id are skipped and UUID.equals(null) is false.
     */
    public void removeCheckAppInstallation(Context context, UUID suggestionId) {
        CheckAppInstallationItem[] previouslyAddedCheckApps = getCheckAppInstallationItems(context);
        List<CheckAppInstallationItem> previouslyAddedCheckAppsList = new ArrayList<>(Arrays.asList(previouslyAddedCheckApps));
        // Removing through the iterator lets elements be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<CheckAppInstallationItem> iter = previouslyAddedCheckAppsList.iterator();
        while (iter.hasNext()) {
            CheckAppInstallationItem element = iter.next();
            if (element.getSuggestionId() != null && element.getSuggestionId().equals(suggestionId)) {
                iter.remove();
            }
        }
        CheckAppInstallationItem[] finalArray = new CheckAppInstallationItem[previouslyAddedCheckAppsList.size()];
        finalArray = previouslyAddedCheckAppsList.toArray(finalArray);
        setString(context, checkAppInstallationKey, GsonHelper.getCustomGson().toJson(finalArray));

    }

    public TapsellAd[] getCachedAds(Context context) {
        if (context == null) {
            // A null Context yields an empty array instead of reaching DatabaseHelper.
            return new TapsellAd[0];
        }
        return DatabaseHelper.getInstance(context).getCachedAds();
    }

    public void removeCachedAds(Context context, TapsellAd[] toBeRemovedAds) {
        if (context == null || toBeRemovedAds == null || toBeRemovedAds.length == 0) {
            return;
        }
        // Removes the ads one at a time through removeCachedAd, so an entry that fails its checks
        // is skipped without aborting the rest of the batch.
        for (TapsellAd toBeRemovedAd : toBeRemovedAds) {
            removeCachedAd(context, toBeRemovedAd);
        }
    }

    public void removeCachedAd(Context context, TapsellAd toBeRemovedAd) {
        // Removal needs a suggestion id on the inner ad, and any null along that chain makes the
        // call do nothing.
        if (context == null || toBeRemovedAd == null || toBeRemovedAd.getAd() == null || toBeRemovedAd.getAd().getSuggestionId() == null) {
            return;
        }
        DatabaseHelper.getInstance(context).removeCachedAd(toBeRemovedAd);
    }

    public void cacheNewAd(Context context, TapsellAd toBeCachedAd) {
        // Unlike removal, caching only needs a non-null inner ad, not a suggestion id.
        if (context == null || toBeCachedAd == null || toBeCachedAd.getAd() == null) {
            return;
        }
        DatabaseHelper.getInstance(context).cacheNewAd(toBeCachedAd);
    }

    /**
     * These typed helpers skip writes and return the default on reads whenever the Context is
     * null.
     */
    private void setBoolean(Context context, String key, boolean value){
        if (context != null) {
            DatabaseHelper.getInstance(context).insertOrReplaceKeyBooleanValue(key, value);
        }
    }

    private boolean getBoolean(Context context, String key, boolean defaultValue){
        if (context != null) {
            return DatabaseHelper.getInstance(context).getBooleanValue(key, defaultValue);
        }
        return defaultValue;
    }

    private void setInt(Context context, String key, int value){
        if (context != null) {
            // Ints share the long storage. Reading through getInt narrows with intValue, which
            // keeps only the low 32 bits of a stored long outside int range.
            DatabaseHelper.getInstance(context).insertOrReplaceKeyLongValue(key, (long) value);
        }
    }

    private int getInt(Context context, String key, int defaultValue){
        if (context != null) {
            return DatabaseHelper.getInstance(context).getLongValue(key, (long) defaultValue).intValue();
        }
        return defaultValue;
    }

    private void setString(Context context, String key, String value){
        if (context != null) {
            DatabaseHelper.getInstance(context).insertOrReplaceKeyValue(key, value);
        }
    }

    private String getString(Context context, String key){
        if (context != null) {
            // null is passed as the default, so a missing key reads as null.
            return DatabaseHelper.getInstance(context).getValue(key, null);
        }
        return null;
    }

    private void setLong(Context context, String key, long value){
        if (context != null) {
            DatabaseHelper.getInstance(context).insertOrReplaceKeyLongValue(key, value);
        }
    }

    /**
     * Returns a boxed Long so the caller's default may itself be null.
     */
    private Long getLong(Context context, String key, Long defaultValue){
        if (context != null) {
            return DatabaseHelper.getInstance(context).getLongValue(key, defaultValue);
        }
        return defaultValue;
    }

    public void setClientCachingStrategy(Context context, ClientCachingStrategy strategy) {
        if (strategy == null) {
            // A null strategy writes a null value, and getClientCachingStrategy then returns null.
            setString(context, clientCachingStrategyKey, null);
        } else {
            setString(context, clientCachingStrategyKey, GsonHelper.getCustomGson().toJson(strategy));
        }
    }

    public ClientCachingStrategy getClientCachingStrategy(Context context) {
        String strategy = getString(context, clientCachingStrategyKey);
        if (strategy == null) {
            return null;
        }
        // Deserializes with the same custom Gson used by setClientCachingStrategy, so both sides
        // share one JSON format.
        return GsonHelper.getCustomGson().fromJson(strategy, ClientCachingStrategy.class);
    }
}
