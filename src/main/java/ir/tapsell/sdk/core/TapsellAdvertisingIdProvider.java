package ir.tapsell.sdk.core;

import android.content.Context;

import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.logger.Logger;

import java.lang.reflect.Method;

/**
 * Reads the device's advertising id from Google Play services, when the host app ships them, and
 * saves it for the request headers.
 */
public class TapsellAdvertisingIdProvider {
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * The client blocks, so it is called on a new thread. Without Play services nothing is saved.
     */
    public static void getAndSaveAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> client = Class.forName(ADVERTISING_ID_CLIENT);
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    Method getId = info.getClass().getMethod("getId");
                    Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");
                    TapsellSharedPreferences.getInstance().setAdvertisingClientId(context, (String) getId.invoke(info));
                    TapsellSharedPreferences.getInstance().setLimitAdTrackingEnabled(context, (Boolean) isLimitAdTrackingEnabled.invoke(info));
                } catch (ClassNotFoundException e) {
                    Logger.LogInfo("Google Play services' advertising id client is not available");
                } catch (Throwable t) {
                    ExceptionUtils.sendStackTraceToLog(t);
                }
            }
        }).start();
    }
}
