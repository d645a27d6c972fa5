/*
 * Logcat output gated by a debug flag. The flag is read once from shared preferences on first use,
 * or set earlier by setShallLog, and is then cached for the process. Every level checks it before
 * writing. The single-argument overloads log under a default tag chosen from the build variant.
 * Error messages are split into pieces before they are written.
 */
package ir.tapsell.sdk.logger;

import android.util.Log;

import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.build.BuildVariants;

public class Logger {

    /**
     * Null means the flag is not yet loaded. Once set it never returns to null, so later
     * preference changes are ignored unless setShallLog is called.
     */
    private static Boolean shall_log = null;

    private static final String defaultTag = (BuildVariants.isB4ABuild() ? "B4A" :
            BuildVariants.isReactNativeBuild() ? "ReactNative" :
                    BuildVariants.isXamarinBuild() ? "Xamarin" :
                            BuildVariants.isUnrealEngineBuild() ? "UnrealEngine" :
                                    "Tapsell");

    public static void setShallLog(boolean do_log) {
        shall_log = do_log;
    }

    private static boolean shallLog() {
        if (shall_log == null)
            shall_log = TapsellSharedPreferences.getInstance().getDebugMode(null);

        return shall_log;
    }

    public static void LogError(String message) {
        LogError(defaultTag, message);
    }

    public static void LogError(String tag, String message) {
        if (!shallLog())
            return;

        // Split long messages into chunks so logcat does not truncate them
        int maxLogSize = 1000;
        // Runs length/1000 + 1 times, so a 2500-char message logs [0,1000), [1000,2000) and
        // [2000,2500). At exactly 2000 chars the last pass logs an empty piece. When logging is
        // on, a null message throws NullPointerException here.
        for (int i = 0; i <= message.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > message.length() ? message.length() : end;
            Log.e(tag, message.substring(start, end));
        }
    }

    public static void LogInfo(String message) {
        LogInfo(defaultTag, message);
    }

    public static void LogInfo(String tag, String message) {
        if (shallLog())
            Log.i(tag, message);
    }

    public static void LogWarn(String message) {
        LogWarn(defaultTag, message);
    }

    public static void LogWarn(String tag, String message) {
        if (shallLog())
            Log.w(tag, message);
    }

    public static void LogDebug(String message) {
        LogDebug(defaultTag, message);
    }

    public static void LogDebug(String tag, String message) {
        if (shallLog())
            Log.d(tag, message);
    }

    public static void LogVerbose(String message) {
        LogVerbose(defaultTag, message);
    }

    public static void LogVerbose(String tag, String message) {
        if (shallLog())
            Log.v(tag, message);
    }
}
