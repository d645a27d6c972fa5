package ir.tapsell.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PermissionDialogTest extends SdkTestCase {
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
    private Activity activity;

    @Before
    public void declarePhoneStateInTheHostApp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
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
        assertNull(eventStartingWith("onAdAvailable"));
        permissionDialog().onRequestPermissionsResult(123, PHONE_STATE, new int[]{PackageManager.PERMISSION_DENIED});
        awaitEvent("onAdAvailable video-zone");
        events.clear();

        TapsellCordova.requestAd(activity, "short-lived-zone", false);
        await(() -> permissionDialog() != null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        permissionDialog().onRequestPermissionsResult(123, PHONE_STATE, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitEvent("onAdAvailable short-lived-zone");
        assertNull(permissionDialog());
    }

    @Test
    public void configZeroRequestsWithoutAsking() throws Exception {
        TapsellCordova.setPermissionHandlerConfig(activity, 0);
        TapsellCordova.requestAd(activity, "video-zone", false);
        awaitEvent("onAdAvailable video-zone");
        assertNull(permissionDialog());
    }
}
