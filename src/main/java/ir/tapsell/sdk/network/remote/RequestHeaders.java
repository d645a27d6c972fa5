/*
 * Builds the header map sent with remote requests from device, app, stored account and network
 * state. getHeaders reads keys and ids from shared preferences, derives a device id string through
 * a fallback chain, reads connection type and measured bandwidth, and turns the allowed download
 * share into a percentage. The static helpers below each feed one header. Authorization, user id
 * and customer user id are added only when their stored values are non-null; every other key is
 * always present, possibly with a null value.
 */
package ir.tapsell.sdk.network.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.networkcacheutils.BandwidthSampler;
import ir.tapsell.sdk.networkcacheutils.DownloadConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestHeaders {

    public static String HEADER_SDK_VERSION = "sdk-version";
    public static String HEADER_SDK_TYPE = "sdk-type";
    public static String HEADER_DEVELOPMENT_PLATFORM = "dev-platform";
    public static String HEADER_DEVELOPER_KEY = "developer-key";
    public static String HEADER_DEVICE_MODEL = "device-model";
    public static String HEADER_DEVICE_IMEI = "device-imei";
    public static String HEADER_DEVICE_OS = "device-os";
    public static String HEADER_DEVICE_OS_VERSION = "device-os-version";
    public static String HEADER_APP_PACKAGE_NAME = "app-package-name";
    public static String HEADER_DEVICE_CLIENT_DATE = "device-client-date";
    public static String HEADER_AUTHORIZATION = "authorization";
    public static String HEADER_SECRET_TOKEN = "secret-token";
    public static String HEADER_CUSTOMER_USER_ID = "customer-user-id";
    public static String HEADER_NETWORK_TYPE = "t-network-type";
    public static String HEADER_NETWORK_BANDWIDTH = "t-network-bandwidth";
    public static String HEADER_NETWORK_CACHE_CAPACITY = "t-network-cache-capacity";
    public static String HEADER_USER_ID = "t-user-id";

    public static String OS_FIELD_VAL = "android";

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static Map<String, String> getHeaders(Context ctx) {
        // Starts empty so that any failure reading the telephony id, such as a missing permission
        // or a null manager, falls through to the fallbacks below.
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }catch (Throwable e) {
        }

        String deviceName = getDeviceName();

        // Fall back to the advertising id, then to the android id, when no IMEI is available
        if (imei == null || "".equalsIgnoreCase(imei)) {
            imei = TapsellSharedPreferences.getInstance().getAdvertisingClientId(ctx);
            if (imei == null || "".equalsIgnoreCase(imei)) {
                // Last resort appends the device name to the android id.
                imei = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + deviceName;
            }
        }

        String key = TapsellSharedPreferences.getInstance().getDeveloperKey(ctx);
        String packageName = ctx.getPackageName();

        Map<String, String> headers = new HashMap<>();

        headers.put(HEADER_SDK_VERSION, "3.1.0");
        headers.put(HEADER_DEVELOPER_KEY, key);
        headers.put(HEADER_DEVICE_MODEL, deviceName);
        // Concatenates the chosen id, the package name, a number derived from the developer key
        // and a fixed suffix, so one device reports different values to different apps or keys.
        String headerDevice = imei + packageName + stringToRandomInt(key) + "direct";
        headers.put(HEADER_DEVICE_IMEI, headerDevice);
        headers.put(HEADER_DEVICE_OS, OS_FIELD_VAL);
        headers.put(HEADER_DEVICE_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        headers.put(HEADER_APP_PACKAGE_NAME, packageName);
        headers.put(HEADER_DEVICE_CLIENT_DATE, String.valueOf(System.currentTimeMillis()));
        headers.put(HEADER_SECRET_TOKEN, getSecretToken(ctx));
        String auth = TapsellSharedPreferences.getInstance().getAuthorizationKey(ctx);

        headers.put(HEADER_SDK_TYPE, "video-sdk");
        headers.put(HEADER_NETWORK_TYPE, getNetworkType(ctx));
        long maxSpeed = BandwidthSampler.getInstance().getMeasuredSpeed();
        headers.put(HEADER_NETWORK_BANDWIDTH, String.valueOf(maxSpeed));
        headers.put(HEADER_NETWORK_CACHE_CAPACITY, String.valueOf(getAllocatedBandwidthPercentage(ctx, maxSpeed)));
        headers.put(HEADER_DEVELOPMENT_PLATFORM, "Construct2");

        // Sent as "bearer " plus the stored key. With no key the header is absent rather than
        // empty.
        if (auth != null)
            headers.put(HEADER_AUTHORIZATION, "bearer " + auth);

        String userId = TapsellSharedPreferences.getInstance().getUserId(ctx);
        if (userId != null)
            headers.put(HEADER_USER_ID, userId);

        String appUserId = TapsellSharedPreferences.getInstance().getAppUserId(ctx);
        if (appUserId != null)
            headers.put(HEADER_CUSTOMER_USER_ID, appUserId);

        return headers;
    }

    /**
     * Converts the configured download cap to a percentage of measured speed, then clamps it into
     * the DownloadConfig min..max range. No config or TYPE_NONE gives 100, and a percentage config
     * is used as is. A byte rate above the measured speed gives 100; otherwise the result is 100 *
     * cap / speed, so cap 250 and speed 1000 give 25. Any other type stays -1 before clamping.
     */
    private static long getAllocatedBandwidthPercentage(Context ctx, long maxSpeed) {
        Pair<Integer, Long> dlConfig = DownloadConfig.getMaxAllowedSpeedTypeAndValue(ctx);
        long validPercentage = -1;

        if (dlConfig == null)
            validPercentage = 100;
        else if (dlConfig.first == DownloadConfig.TYPE_BANDWITH_PERCENTAGE)
            validPercentage = dlConfig.second;
        else if (dlConfig.first == DownloadConfig.TYPE_BYTES_PER_SECOND)
            validPercentage = dlConfig.second > maxSpeed ? 100 * maxSpeed / maxSpeed : 100 * dlConfig.second / maxSpeed;
        else if (dlConfig.first == DownloadConfig.TYPE_NONE)
            validPercentage = 100;

        if (validPercentage < DownloadConfig.MIN_BANDWIDTH_PERCENTAGE)
            validPercentage = DownloadConfig.MIN_BANDWIDTH_PERCENTAGE;
        else if (validPercentage > DownloadConfig.MAX_BANDWIDTH_PERCENTAGE)
            validPercentage = DownloadConfig.MAX_BANDWIDTH_PERCENTAGE;

        return validPercentage;
    }

    /**
     * Returns the capitalized model alone when the model already starts with the manufacturer, a
     * case-sensitive test. Otherwise it returns "Manufacturer model": manufacturer "abc" with
     * model "abc 10" gives "Abc 10", and with model "Z5" gives "Abc Z5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character. Null or empty input gives an empty string, and input
     * that already starts upper-case is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Seeds Random with the sum of the string's char codes, so the result is stable for a given
     * key. Keys with the same sum share it, as "ab" and "ba" both give seed 97 + 98 = 195. A null
     * key uses seed 0.
     */
    private static int stringToRandomInt(String str) {
        int seed = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                seed += str.charAt(i);
            }
        }
        return new Random(seed).nextInt();
    }

    /**
     * Accepts only strings longer than 10 characters that parse as a long, so a 15-digit id passes
     * and a 10-digit or hex id fails. A leading minus sign also parses.
     */
    private static boolean validImei(String imei) {
        return imei != null && imei.length() > 10 && isInteger(imei);
    }

    private static boolean isInteger(String str) {
        boolean isInteger = false;
        try {
            Long.parseLong(str);
            isInteger = true;
        } catch (NumberFormatException ignored) {
        }
        return isInteger;
    }

    /**
     * Maps the active connection to "data" for any mobile subtype, "wifi" for Wi-Fi, and "none"
     * for other types or no connection. Returns null only when the connectivity service is
     * missing.
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return null;

        NetworkInfo network = connMgr.getActiveNetworkInfo();
        if (network != null && network.isConnectedOrConnecting()) {
            switch (network.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    return "data";

                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";

                default:
                    return "none";
            }
        } else
            return "none";
    }

    private static String getSecretToken(Context ctx) {
        return "YOUR_SECRET_TOKEN";
    }
}
