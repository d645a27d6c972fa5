/*
 * Checks the host app's declared permissions by reading its own package info and scanning the
 * requested list.
 */
package ir.tapsell.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ir.tapsell.sdk.logger.ExceptionUtils;

public class PermissionUtils {

    /**
     * True when the host app's manifest requests the permission, whether granted or not.
     */
    public static boolean hasPermissionInManifest(Context context, String permission) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The array is null when the manifest requests no permissions.
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the error is logged and the method returns false.
            ExceptionUtils.sendStackTraceToLog(e);
        }
        return false;
    }
}
