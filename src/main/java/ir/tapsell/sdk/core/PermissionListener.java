/*
 * Callbacks that report a permission request as invalid, granted or denied.
 */
package ir.tapsell.sdk.core;

public interface PermissionListener {

    void onInvalidPermissions();

    void onPermissionsGranted();

    void onPermissionsDenied();

}
