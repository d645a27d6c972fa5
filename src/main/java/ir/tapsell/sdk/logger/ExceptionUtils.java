/*
 * Turns a throwable's full stack trace into text and logs it as a warning through Logger; the
 * two-argument form uses the message as the log tag.
 */
package ir.tapsell.sdk.logger;

import android.util.Log;

public class ExceptionUtils {

    public static void sendStackTraceToLog(String message, Throwable ex) {
        String stackTrace = Log.getStackTraceString(ex);
        Logger.LogWarn(message, stackTrace);
    }

    public static void sendStackTraceToLog(Throwable ex) {
        String stackTrace = Log.getStackTraceString(ex);
        Logger.LogWarn(stackTrace);
    }


}
