/*
 * Keeps one private SharedPreferences file for the SDK's settings, identifiers, report times and
 * cached network counters, through a single shared instance. Every typed getter and setter goes
 * through a private helper. The helper opens the file lazily from the first non-null context and
 * keeps it in a static field, so later calls work even with a null context. Before that first
 * open, a null context makes setters do nothing and getters return their defaults. Writes use
 * apply, so they reach the in-memory values at once and the disk later.
 */
package ir.tapsell.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.utils.PermissionUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class TapsellSharedPreferences {
    /**
     * Name of the preference file; changing it makes every value stored earlier unreachable.
     */
    private static final String preferencesKey = "TapseelPreferences";
    private static final String developerKey = "developer-key";
    private static final String tapsellUserIdKey = "tapsell-user-id";
    /**
     * Holds the identifier produced by generateImei once it has been stored.
     */
    private static final String imeiKey = "generated-imei";
    private static final String cachedAdsKey = "cached-ads";
    private static final String debugModeKey = "debug-mode-key";
    /**
     * This key may hold an int or a boolean, so getAutoHandlePermissions reads it without assuming
     * a type.
     */
    private static final String autoHandlePermissionsKey = "handle-permissions-key";
    private static final String lastTimeReportedInstalledAppsToServerKey = "app-installs-report";
    private static final String lastTimeReportedTrackerInstallsToServerKey = "last-tracker-installs-report";
    private static final String authorizationKey = "authorization";
    private static final String advertisingClientIdKey = "advertising-client-id";
    private static final String limitAdTrackingEnabledKey = "limit-ad-tracking-enabled";

    /**
     * Short keys for the cached traffic counters, which setCachedNetworkData writes together.
     */
    private static final String mobileRxBytesKey = "tapsell_mRB";
    private static final String mobileRxPacketsKey = "tapsell_mRP";
    private static final String mobileTxBytesKey = "tapsell_mTB";
    private static final String mobileTxPacketsKey = "tapsell_mTP";
    private static final String totalRxBytesKey = "tapsell_tRB";
    private static final String totalRxPacketsKey = "tapsell_tRP";
    private static final String totalTxBytesKey = "tapsell_tTB";
    private static final String totalTxPacketsKey = "tapsell_tTP";
    private static final String networkDataCacheTimeKey = "tapsell_nDCT";


    private static final String clientCachingStrategyKey = "client-caching-strategy-key";
    private static final String clientDoneDoingKey = "client-done-doing-record";
    private static final String bandwidthConstraintTypeKey = "bandwidth-constraint-type-key";
    private static final String bandwidthConstraintSpeedKey = "bandwidth-constraint-speed-key";
    private static final String bandwidthConstraintPercentageKey = "bandwidth-constraint-percentage-key";
    private static final String appUserIdKey = "app-user-id-key";
    private static final String checkAppInstallationKey = "check-app-installation";

    private static TapsellSharedPreferences _instance;
    /**
     * A single permit, used as a mutex around creating the instance.
     */
    private static final Semaphore instantiation_lock = new Semaphore(1);
    /**
     * Opened on first use by any helper and shared by all threads. It stays bound to the first
     * context's application for the life of the process.
     */
    private static SharedPreferences pref = null;

    /**
     * Double-checked creation. The outer check skips the semaphore once the instance exists. The
     * inner check stops a thread that waited on the semaphore from creating a second instance.
     */
    public static TapsellSharedPreferences getInstance() {
        if (_instance == null) {
            try {
                instantiation_lock.acquire();
            } catch (Throwable e) {
                ExceptionUtils.sendStackTraceToLog(e);
            }
            if (_instance == null) {
                _instance = new TapsellSharedPreferences();
            }
            instantiation_lock.release();
        }
        return _instance;
    }

    /**
     * A null key deletes the entry, because setString removes the key on null.
     */
    public void setDeveloperKey(Context context, String key) {
        setString(context, developerKey, key);
    }

    public String getDeveloperKey(Context context) {
        return getString(context, developerKey);
    }

    public void setDebugMode(Context context, boolean debug) {
        setBoolean(context, debugModeKey, debug);
    }

    /**
     * Returns false when the key is absent, or when the context is null and no file has been
     * opened yet.
     */
    public boolean getDebugMode(Context context) {
        return getBoolean(context, debugModeKey, false);
    }

    public void setAutoHandlePermissions(Context context, int handle) {
        setInt(context, autoHandlePermissionsKey, handle);
    }

    /**
     * Returns the permission mode from either stored form. An int is returned as is, and a boolean
     * gives 1 for true and 0 for false. A missing key or a value of another type gives 1 if the
     * manifest declares READ_PHONE_STATE, else 0. With a null context before any file is open, it
     * returns 1.
     */
    public int getAutoHandlePermissions(Context context) {
        int preference;
        if (context == null && pref == null)
            preference = 1;
        else {
            if (pref == null)
                pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);

            // older versions stored this setting as a boolean
            Map<String, ?> allPrefs = pref.getAll();
            // Reading through getAll avoids getInt, which throws ClassCastException when the
            // stored value is a boolean.
            if (allPrefs.containsKey(autoHandlePermissionsKey)) {
                if (allPrefs.get(autoHandlePermissionsKey) instanceof Integer) {
                    Integer autoHandle = (Integer) allPrefs.get(autoHandlePermissionsKey);
                    preference = autoHandle != null ? autoHandle : 1;
                } else if (allPrefs.get(autoHandlePermissionsKey) instanceof Boolean) {
                    Boolean autoHandle = (Boolean) allPrefs.get(autoHandlePermissionsKey);
                    // For example, a stored true gives 1 and a stored false gives 0, the same
                    // codes setAutoHandlePermissions writes.
                    preference = autoHandle == null || autoHandle ? 1 : 0;
                } else
                    preference = PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE) ? 1 : 0;
            } else
                preference = PermissionUtils.hasPermissionInManifest(context, Manifest.permission.READ_PHONE_STATE) ? 1 : 0;
        }
        return preference;
    }

    public void setUserId(Context context, String userId) {
        setString(context, tapsellUserIdKey, userId);
    }

    public String getUserId(Context context) {
        return getString(context, tapsellUserIdKey);
    }

    public void setBandwidthConstraintType(Context context, int constraintType) {
        setInt(context, bandwidthConstraintTypeKey, constraintType);
    }

    /**
     * Returns defaultValue when the key is absent or nothing can be read.
     */
    public int getBandwidthConstraintType(Context context, int defaultValue) {
        return getInt(context, bandwidthConstraintTypeKey, defaultValue);
    }

    public void setBandwidthConstraintSpeed(Context context, long constraintSpeed) {
        setLong(context, bandwidthConstraintSpeedKey, constraintSpeed);
    }

    /**
     * Returns defaultValue when the key is absent. getLong checks contains first, so an explicitly
     * stored 0 is still returned as 0.
     */
    public long getBandwidthConstraintSpeed(Context context, long defaultValue) {
        return getLong(context, bandwidthConstraintSpeedKey, defaultValue);
    }

    public void setBandwidthConstraintPercentage(Context context, long constraintPercentage) {
        setLong(context, bandwidthConstraintPercentageKey, constraintPercentage);
    }

    public long getBandwidthConstraintPercentage(Context context, long defaultValue) {
        return getLong(context, bandwidthConstraintPercentageKey, defaultValue);
    }

    public void setAppUserId(Context context, String appUserId) {
        setString(context, appUserIdKey, appUserId);
    }

    public String getAppUserId(Context context) {
        return getString(context, appUserIdKey);
    }

    public void setLastTrackerReportTime(Context context, Long time) {
        setLong(context, lastTimeReportedTrackerInstallsToServerKey, time);
    }

    /**
     * Returns null when no report time has been stored, because getLong is given a null default.
     */
    public Long getLastTrackerReportTime(Context context) {
        return getLong(context, lastTimeReportedTrackerInstallsToServerKey, null);
    }

    public void setLastInstalledAppsReportTime(Context context, Long time) {
        setLong(context, lastTimeReportedInstalledAppsToServerKey, time);
    }

    public Long getLastInstalledAppsReportTime(Context context) {
        return getLong(context, lastTimeReportedInstalledAppsToServerKey, null);
    }

    /**
     * All helpers follow the same pattern. They return early when there is neither a context nor
     * an open file, open the file through the application context on first use, then read or
     * write.
     */
    private void setBoolean(Context context, String key, boolean value) {
        if (context == null && pref == null)
            return;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values before returning, so a getter called right after sees
        // the new value.
        editor.apply();
    }

    private boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null && pref == null)
            return defaultValue;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        // Throws ClassCastException if the key holds a value of another type.
        return pref.getBoolean(key, defaultValue);
    }

    private void setInt(Context context, String key, int value) {
        if (context == null && pref == null)
            return;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private int getInt(Context context, String key, int defaultValue) {
        if (context == null && pref == null)
            return defaultValue;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    private void setString(Context context, String key, String value) {
        if (context == null && pref == null)
            return;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // A null value deletes the key instead of storing null, so getString afterwards returns
        // null.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    private String getString(Context context, String key) {
        if (context == null && pref == null)
            return null;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    private void removeKey(Context context, String key) {
        if (context == null && pref == null)
            return;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    private void setLong(Context context, String key, long value) {
        if (context == null && pref == null)
            return;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Checks contains first, so a missing key yields the caller's default, which may be null, and
     * not the 0L placeholder. For example, an unset report time returns null, while a stored 0
     * returns 0.
     */
    private Long getLong(Context context, String key, Long defaultValue) {
        if (context == null && pref == null)
            return defaultValue;

        if (pref == null)
            pref = context.getApplicationContext().getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        if (pref.contains(key))
            return pref.getLong(key, 0L);
        return defaultValue;
    }

    /**
     * Builds "G" followed by the signed decimal form of 64 random bits, so the digits may start
     * with a minus sign.
     */
    private String generateImei() {
        return "G" + UUID.randomUUID().getMostSignificantBits();
    }

    /**
     * Generated once and then persisted, so later calls return the same value. If nothing can be
     * stored, because the context is null and no file is open, a new value is generated on every
     * call.
     */
    public String getGeneratedImei(Context context) {
        String imei = getString(context, imeiKey);
        if (imei == null) {
            imei = generateImei();
            setString(context, imeiKey, imei);
        }
        return imei;
    }

    public String getAuthorizationKey(Context context) {
        return getString(context, authorizationKey);
    }

    public void setAuthorizationKey(Context context, String authorization) {
        setString(context, authorizationKey, authorization);
    }

    public String getAdvertisingClientId(Context context) {
        return getString(context, advertisingClientIdKey);
    }

    public void setAdvertisingClientId(Context context, String advertisingClientId) {
        setString(context, advertisingClientIdKey, advertisingClientId);
    }

    public boolean getLimitAdTrackingEnabled(Context context) {
        return getBoolean(context, limitAdTrackingEnabledKey, false);
    }

    public void setLimitAdTrackingEnabled(Context context, boolean limitAdTrackingEnabled) {
        setBoolean(context, limitAdTrackingEnabledKey, limitAdTrackingEnabled);
    }

    /**
     * Writes the cache time and eight counters as nine separate edits, each applied on its own, so
     * they are not stored as one atomic change.
     */
    public void setCachedNetworkData(Context context, long cacheTime,
                                     long mobileRxBytes,
                                     long mobileRxPackets,
                                     long mobileTxBytes,
                                     long mobileTxPackets,
                                     long totalRxBytes,
                                     long totalRxPackets,
                                     long totalTxBytes,
                                     long totalTxPackets) {
        setLong(context, networkDataCacheTimeKey, cacheTime);
        setLong(context, mobileRxBytesKey, mobileRxBytes);
        setLong(context, mobileRxPacketsKey, mobileRxPackets);
        setLong(context, mobileTxBytesKey, mobileTxBytes);
        setLong(context, mobileTxPacketsKey, mobileTxPackets);
        setLong(context, totalRxBytesKey, totalRxBytes);
        setLong(context, totalRxPacketsKey, totalRxPackets);
        setLong(context, totalTxBytesKey, totalTxBytes);
        setLong(context, totalTxPacketsKey, totalTxPackets);
    }

    /**
     * Returns null until setCachedNetworkData has stored a cache time.
     */
    public Long getNetworkDataCacheTime(Context context) {
        return getLong(context, networkDataCacheTimeKey, null);
    }

    /**
     * Like each counter getter below, returns null when its key is absent and the stored long
     * otherwise.
     */
    public Long getMobileRxBytes(Context context) {
        return getLong(context, mobileRxBytesKey, null);
    }

    public Long getMobileRxPackets(Context context) {
        return getLong(context, mobileRxPacketsKey, null);
    }

    public Long getMobileTxBytes(Context context) {
        return getLong(context, mobileTxBytesKey, null);
    }

    public Long getMobileTxPackets(Context context) {
        return getLong(context, mobileTxPacketsKey, null);
    }

    public Long getTotalRxBytes(Context context) {
        return getLong(context, totalRxBytesKey, null);
    }

    public Long getTotalRxPackets(Context context) {
        return getLong(context, totalRxPacketsKey, null);
    }

    public Long getTotalTxBytes(Context context) {
        return getLong(context, totalTxBytesKey, null);
    }

    public Long getTotalTxPackets(Context context) {
        return getLong(context, totalTxPacketsKey, null);
    }
}
