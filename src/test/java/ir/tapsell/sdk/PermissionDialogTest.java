/*
 * Tests the runtime permission dialog the SDK shows before requesting an ad. Setup builds an
 * activity, adds READ_PHONE_STATE to its manifest's requested permissions (the list
 * hasPermissionInManifest scans), and initializes the SDK. The dialog is a fragment tagged
 * TapsellPermissionFragment, and each test answers it by calling onRequestPermissionsResult
 * directly. Config 1 asks and then requests the ad whether the answer is a denial or a grant.
 * Config 0 never asks. An answer given after the activity is recreated still reaches the listener.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ir.tapsell.sdk.core.PermissionHelper;
import ir.tapsell.sdk.core.PermissionListener;

public class PermissionDialogTest extends SdkTestCase {
    /**
     * The one permission used throughout, passed both when asking and when answering.
     */
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void declarePhoneStateInTheHostApp() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Editing the package info in place changes what the PackageManager reports as this app's
        // requested permissions.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = PHONE_STATE;
        TapsellCordova.initialize(activity, "developer-key-1");
    }

    private Fragment permissionDialog() {
        return activity.getFragmentManager().findFragmentByTag("TapsellPermissionFragment");
    }

    @Test
    public void requestFromAnActivityAsksAndGoesOnWhateverTheAnswer() throws Exception {
        TapsellCordova.setPermissionHandlerConfig(activity, 1);
        TapsellCordova.requestAd(activity, "video-zone", false);
        await(() -> permissionDialog() != null);
        // No ad event may come before the dialog is answered.
        assertNull(eventStartingWith("onAdAvailable"));
        // Request code 123 with a denial; the ad request still goes ahead.
        permissionDialog().onRequestPermissionsResult(123, PHONE_STATE, new int[]{PackageManager.PERMISSION_DENIED});
        awaitEvent("onAdAvailable video-zone");
        // Cleared so the next awaitEvent cannot match the first zone's event.
        events.clear();

        TapsellCordova.requestAd(activity, "short-lived-zone", false);
        await(() -> permissionDialog() != null);
        // Granting in the shadow first keeps the app's permission state in line with the GRANTED
        // result passed next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        permissionDialog().onRequestPermissionsResult(123, PHONE_STATE, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitEvent("onAdAvailable short-lived-zone");
        // The dialog fragment is gone once it has been answered.
        assertNull(permissionDialog());
    }

    @Test
    public void configZeroRequestsWithoutAsking() throws Exception {
        TapsellCordova.setPermissionHandlerConfig(activity, 0);
        TapsellCordova.requestAd(activity, "video-zone", false);
        awaitEvent("onAdAvailable video-zone");
        // With config 0 the ad arrives and no dialog fragment is present.
        assertNull(permissionDialog());
    }

    @Test
    public void answerAfterTheScreenIsRecreatedReachesTheListener() throws Exception {
        final boolean[] granted = new boolean[1];
        // Asks directly through PermissionHelper with request code 300, passing null for the five
        // arguments between the code and the listener.
        PermissionHelper.RequestPermissions(activity, PHONE_STATE, 300, null, null, null, null, null, new PermissionListener() {
            public void onPermissionsGranted() { granted[0] = true; }
            public void onPermissionsDenied() { }
            public void onInvalidPermissions() { }
        });
        await(() -> permissionDialog() != null);
        // The recreated dialog holds its own copy of the code; the listener must not depend on
        // the first one staying reachable. Robolectric keeps every dialog shown; a device does not.
        activity = controller.recreate().get();
        ShadowDialog.reset();
        // System.gc is only a request, so this makes losing the first dialog likely rather than
        // certain.
        System.gc();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The answer goes to the fragment found on the recreated activity, not to the one created
        // before.
        permissionDialog().onRequestPermissionsResult(123, PHONE_STATE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted[0]);
    }
}
