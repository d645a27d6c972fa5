/*
 * Stores the download speed limit as a type plus a value, either a byte rate or a percentage of
 * measured bandwidth. Each setting is kept in a static field and in TapsellSharedPreferences. The
 * getters load a missing field from the preferences once, and the setters write both places.
 * getMaxAllowedSpeedTypeAndValue gives the download loop the current type and value.
 */
package ir.tapsell.sdk.networkcacheutils;

import android.content.Context;
import android.util.Pair;

import ir.tapsell.sdk.TapsellSharedPreferences;

public class DownloadConfig {

    /**
     * These codes are what the preferences store as the constraint type and what the download loop
     * switches on.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BYTES_PER_SECOND = 1;
    public static final int TYPE_BANDWITH_PERCENTAGE = 2;

    /**
     * These bounds are applied when the percentage is set and again by the throttling code, so the
     * download never runs below 10 percent.
     */
    public static final long MIN_BANDWIDTH_PERCENTAGE = 10;
    public static final long MAX_BANDWIDTH_PERCENTAGE = 100;

    /**
     * Long.MAX_VALUE means no byte-rate limit; it is the default when the preference is absent.
     */
    public static final long SPEED_UNLIMITED = Long.MAX_VALUE;

    /**
     * Null means the value has not been read from the preferences yet. After any setter runs, all
     * three fields are filled and the preferences are no longer read.
     */
    private static Long maxBandwidthUsage = null, maxBandwidthUsagePercentage = null;
    private static Integer maxSpeedCalculationMethod = null;

    /**
     * Reads the preference on first use, defaulting to 100 percent, then serves the cached value.
     */
    private static long getMaxBandwidthUsagePercentage(Context context) {
        if (maxBandwidthUsagePercentage == null) {
            maxBandwidthUsagePercentage = TapsellSharedPreferences.getInstance().getBandwidthConstraintPercentage(context, MAX_BANDWIDTH_PERCENTAGE);
        }
        return maxBandwidthUsagePercentage;
    }

    private static long getMaxBandwidthUsage(Context context) {
        if (maxBandwidthUsage == null) {
            maxBandwidthUsage = TapsellSharedPreferences.getInstance().getBandwidthConstraintSpeed(context, SPEED_UNLIMITED);
        }
        return maxBandwidthUsage;
    }

    /**
     * Defaults to TYPE_NONE, so with nothing stored no limit is reported.
     */
    private static int getMaxSpeedCalculationMethod(Context context) {
        if (maxSpeedCalculationMethod == null) {
            maxSpeedCalculationMethod = TapsellSharedPreferences.getInstance().getBandwidthConstraintType(context, TYPE_NONE);
        }
        return maxSpeedCalculationMethod;
    }

    /**
     * Selects byte-rate mode and puts the percentage back to 100 so an older percentage setting is
     * dropped. A null context changes nothing, not even the in-memory fields.
     */
    public static void setMaxAllowedBandwidthUsage(Context context, long maxBpsSpeed) {
        if (context != null) {
            DownloadConfig.maxBandwidthUsage = maxBpsSpeed;
            DownloadConfig.maxBandwidthUsagePercentage = DownloadConfig.MAX_BANDWIDTH_PERCENTAGE;
            DownloadConfig.maxSpeedCalculationMethod = DownloadConfig.TYPE_BYTES_PER_SECOND;

            TapsellSharedPreferences.getInstance().setBandwidthConstraintType(context, DownloadConfig.TYPE_BYTES_PER_SECOND);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintSpeed(context, maxBpsSpeed);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintPercentage(context, MAX_BANDWIDTH_PERCENTAGE);
        }
    }

    /**
     * The percentage is clamped to 10..100, so 5 becomes 10 and 250 becomes 100. Speed
     * is reset to unlimited.
     */
    public static void setMaxAllowedBandwidthUsagePercentage(Context context, int maxPercentage) {
        // A null context leaves both the fields and the preferences unchanged.
        if (context != null) {
            long validPercentage = maxPercentage;
            if (validPercentage < DownloadConfig.MIN_BANDWIDTH_PERCENTAGE) {
                validPercentage = DownloadConfig.MIN_BANDWIDTH_PERCENTAGE;
            } else if (validPercentage > DownloadConfig.MAX_BANDWIDTH_PERCENTAGE) {
                validPercentage = DownloadConfig.MAX_BANDWIDTH_PERCENTAGE;
            }

            DownloadConfig.maxBandwidthUsage = DownloadConfig.SPEED_UNLIMITED;
            DownloadConfig.maxBandwidthUsagePercentage = validPercentage;
            DownloadConfig.maxSpeedCalculationMethod = DownloadConfig.TYPE_BANDWITH_PERCENTAGE;

            TapsellSharedPreferences.getInstance().setBandwidthConstraintType(context, DownloadConfig.TYPE_BANDWITH_PERCENTAGE);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintSpeed(context, DownloadConfig.SPEED_UNLIMITED);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintPercentage(context, validPercentage);
        }
    }

    /**
     * Puts all three settings back to their defaults (no limit type, unlimited speed, 100 percent)
     * in memory and in the preferences.
     */
    public static void clearBandwidthUsageConstraints(Context context) {
        if (context != null) {
            DownloadConfig.maxBandwidthUsage = DownloadConfig.SPEED_UNLIMITED;
            DownloadConfig.maxBandwidthUsagePercentage = DownloadConfig.MAX_BANDWIDTH_PERCENTAGE;
            DownloadConfig.maxSpeedCalculationMethod = DownloadConfig.TYPE_NONE;

            TapsellSharedPreferences.getInstance().setBandwidthConstraintType(context, DownloadConfig.TYPE_NONE);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintSpeed(context, DownloadConfig.SPEED_UNLIMITED);
            TapsellSharedPreferences.getInstance().setBandwidthConstraintPercentage(context, DownloadConfig.MAX_BANDWIDTH_PERCENTAGE);
        }
    }

    /**
     * Returns null for a null context and for any stored type other than the two limit types,
     * including TYPE_NONE. For example, after setMaxAllowedBandwidthUsagePercentage(ctx, 40) it
     * returns (2, 40).
     */
    public static Pair<Integer, Long> getMaxAllowedSpeedTypeAndValue(Context context) {
        Pair<Integer, Long> dlConfig = null;
        if (context != null) {
            if (getMaxSpeedCalculationMethod(context) == DownloadConfig.TYPE_BYTES_PER_SECOND) {
                dlConfig = new Pair<>(DownloadConfig.TYPE_BYTES_PER_SECOND, getMaxBandwidthUsage(context));
            } else if (getMaxSpeedCalculationMethod(context) == DownloadConfig.TYPE_BANDWITH_PERCENTAGE) {
                dlConfig = new Pair<>(DownloadConfig.TYPE_BANDWITH_PERCENTAGE, getMaxBandwidthUsagePercentage(context));
            }
        }
        return dlConfig;
    }
}
