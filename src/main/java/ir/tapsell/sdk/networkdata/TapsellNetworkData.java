/*
 * Turns two snapshots of the device's traffic counters into one interval record. Each call of
 * onReceivedUpdate reads the current mobile and total byte and packet counters from TrafficStats
 * and classifies the active network. It then loads the previous snapshot from
 * TapsellSharedPreferences. When that snapshot exists and total bytes grew in either direction,
 * the differences go into a TapsellNetworkDataModel. The current snapshot is always saved as the
 * baseline for the next call, so each interval runs from one call to the next.
 */
package ir.tapsell.sdk.networkdata;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.logger.Logger;

public class TapsellNetworkData {

    /**
     * Coarse codes for the model's generic type: 0 for WIFI and 2, 3, 4 for mobile generations; 1
     * is not used, and -2 covers anything not matched in the switch below.
     */
    private static final int GENERIC_NETWORK_TYPE_WIFI = 0;
    private static final int GENERIC_NETWORK_TYPE_2G = 2;
    private static final int GENERIC_NETWORK_TYPE_3G = 3;
    private static final int GENERIC_NETWORK_TYPE_4G = 4;
    private static final int GENERIC_NETWORK_TYPE_UNKNOWN = -2;

    /**
     * The Context must provide CONNECTIVITY_SERVICE and the shared preferences; the Intent is not
     * read.
     */
    public static void onReceivedUpdate(Context context, Intent intent) {
        Logger.LogError("onReceivedUpdate");
        // All eight counters are read together before any other work, so they and cacheTime
        // describe one moment; TrafficStats values are cumulative, which is why only differences
        // between calls are meaningful.
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long mobileRxPackets = TrafficStats.getMobileRxPackets();
        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        long mobileTxPackets = TrafficStats.getMobileTxPackets();
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        long totalRxPackets = TrafficStats.getTotalRxPackets();
        long totalTxBytes = TrafficStats.getTotalTxBytes();
        long totalTxPackets = TrafficStats.getTotalTxPackets();

        // Becomes the end of this interval and, once stored at the end, the start of the next one.
        long cacheTime = System.currentTimeMillis();


        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // These stay null when there is no active network, and are then passed to the model as
        // null.
        Integer genericNetworkType = null;
        String genericNetworkTypeName = null;

        Integer activeNetworkType = null;
        String activeNetworkTypeName = null;
        Integer activeNetworkSubType = null;
        String activeNetworkSubTypeName = null;

        if (activeNetworkInfo != null) {
            activeNetworkType = activeNetworkInfo.getType();
            activeNetworkTypeName = activeNetworkInfo.getTypeName();
            activeNetworkSubType = activeNetworkInfo.getSubtype();
            activeNetworkSubTypeName = activeNetworkInfo.getSubtypeName();
            // Default for an active network that is neither WIFI nor MOBILE: code -2 with an empty
            // name, unlike the mobile default, which is named "Unknown".
            genericNetworkTypeName = "";
            genericNetworkType = GENERIC_NETWORK_TYPE_UNKNOWN;

            switch (activeNetworkType) {
                case ConnectivityManager.TYPE_WIFI:
                    genericNetworkTypeName = "WIFI";
                    genericNetworkType = GENERIC_NETWORK_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Maps the radio subtype to a generation, for example NETWORK_TYPE_LTE gives 4
                    // and "4G", and NETWORK_TYPE_HSPA gives 3 and "3G".
                    switch (activeNetworkSubType) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            genericNetworkType = GENERIC_NETWORK_TYPE_2G;
                            genericNetworkTypeName = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            genericNetworkType = GENERIC_NETWORK_TYPE_3G;
                            genericNetworkTypeName = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            genericNetworkType = GENERIC_NETWORK_TYPE_4G;
                            genericNetworkTypeName = "4G";
                            break;
                        default:
                            genericNetworkType = GENERIC_NETWORK_TYPE_UNKNOWN;
                            genericNetworkTypeName = "Unknown";
                            break;
                    }
                    break;
            }
        }

        Logger.LogError("active network type: " + activeNetworkType + " : " + activeNetworkTypeName);
        Logger.LogError("active network subtype: " + activeNetworkSubType + " : " + activeNetworkSubTypeName);
        Logger.LogError("generic network type: " + genericNetworkType + " : " + genericNetworkTypeName);

        // Previous snapshot written by setCachedNetworkData on an earlier call; a value is null
        // when it has not been stored yet.
        Long cachedCacheTime = TapsellSharedPreferences.getInstance().getNetworkDataCacheTime(context);
        Long cachedMobileRxBytes = TapsellSharedPreferences.getInstance().getMobileRxBytes(context);
        Long cachedMobileRxPackets = TapsellSharedPreferences.getInstance().getMobileRxPackets(context);
        Long cachedMobileTxBytes = TapsellSharedPreferences.getInstance().getMobileTxBytes(context);
        Long cachedMobileTxPackets = TapsellSharedPreferences.getInstance().getMobileTxPackets(context);
        Long cachedTotalRxBytes = TapsellSharedPreferences.getInstance().getTotalRxBytes(context);
        Long cachedTotalRxPackets = TapsellSharedPreferences.getInstance().getTotalRxPackets(context);
        Long cachedTotalTxBytes = TapsellSharedPreferences.getInstance().getTotalTxBytes(context);
        Long cachedTotalTxPackets = TapsellSharedPreferences.getInstance().getTotalTxPackets(context);

        // All nine cached values are required; on the first call none exist, so no interval is
        // built and only the baseline is stored below.
        if (cachedCacheTime != null && cachedMobileRxBytes != null && cachedMobileRxPackets != null &&
                cachedMobileTxBytes != null && cachedMobileTxPackets != null && cachedTotalRxBytes != null &&
                cachedTotalRxPackets != null && cachedTotalTxBytes != null && cachedTotalTxPackets != null) {
            // For example, cached total received 1000 and current 1500 give 500.
            long diffTotalRxBytes = totalRxBytes - cachedTotalRxBytes;
            long diffTotalTxBytes = totalTxBytes - cachedTotalTxBytes;
            // Only the total byte deltas decide; if the counters went back, for example after a
            // restart, both deltas are negative and no model is built, while the mobile and packet
            // deltas are not checked and can be zero or negative.
            if (diffTotalRxBytes > 0 || diffTotalTxBytes > 0) {
                TapsellNetworkDataModel tapsellNetworkDataModel = new TapsellNetworkDataModel();
                tapsellNetworkDataModel.setTotalRxBytes(diffTotalRxBytes);
                tapsellNetworkDataModel.setTotalTxBytes(diffTotalTxBytes);
                tapsellNetworkDataModel.setTotalRxPackets(totalRxPackets - cachedTotalRxPackets);
                tapsellNetworkDataModel.setTotalTxPackets(totalTxPackets - cachedTotalTxPackets);
                tapsellNetworkDataModel.setMobileRxBytes(mobileRxBytes - cachedMobileRxBytes);
                tapsellNetworkDataModel.setMobileTxBytes(mobileTxBytes - cachedMobileTxBytes);
                tapsellNetworkDataModel.setMobileRxPackets(mobileRxPackets - cachedMobileRxPackets);
                tapsellNetworkDataModel.setMobileTxPackets(mobileTxPackets - cachedMobileTxPackets);
                // The interval spans from the previous call's time to this call's time, both in
                // milliseconds from System.currentTimeMillis.
                tapsellNetworkDataModel.setStartTime(cachedCacheTime);
                tapsellNetworkDataModel.setEndTime(cacheTime);
                tapsellNetworkDataModel.setGenericNetworkType(genericNetworkType);
                tapsellNetworkDataModel.setGenericNetworkTypeName(genericNetworkTypeName);
                tapsellNetworkDataModel.setActiveNetworkType(activeNetworkType);
                tapsellNetworkDataModel.setActiveNetworkTypeName(activeNetworkTypeName);
                tapsellNetworkDataModel.setActiveNetworkSubType(activeNetworkSubType);
                tapsellNetworkDataModel.setActiveNetworkSubTypeName(activeNetworkSubTypeName);
            }
        }

        // Runs whether or not a model was built, so every call moves the baseline forward; reading
        // the cache after this write would make every delta zero.
        TapsellSharedPreferences.getInstance().setCachedNetworkData(context,
                cacheTime,
                mobileRxBytes,
                mobileRxPackets,
                mobileTxBytes,
                mobileTxPackets,
                totalRxBytes,
                totalRxPackets,
                totalTxBytes,
                totalTxPackets);

    }

}
