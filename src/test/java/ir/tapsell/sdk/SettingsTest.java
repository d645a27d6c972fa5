package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.util.Pair;

import org.junit.Test;

import ir.tapsell.sdk.network.remote.RequestHeaders;
import ir.tapsell.sdk.networkcacheutils.DownloadConfig;

public class SettingsTest extends SdkTestCase {

    private final TapsellSharedPreferences prefs = TapsellSharedPreferences.getInstance();

    @Test
    public void debugModeAndAppUserIdOutliveTheProcessAndTheIdIsSent() throws Exception {
        assertEquals("3.1.0", TapsellCordova.getVersion());
        TapsellCordova.setDebugMode(app, true);
        TapsellCordova.setAppUserId(app, "u-42");

        resetSdk(); // the statics of a new process; the preferences stay

        assertTrue(TapsellCordova.isDebugMode(app));
        assertEquals("u-42", TapsellCordova.getAppUserId(app));
        assertEquals("u-42", RequestHeaders.getHeaders(app).get("customer-user-id"));
    }

    @Test
    public void bandwidthLimitsAreStoredAndSetTheCacheCapacityHeader() throws Exception {
        TapsellCordova.setMaxAllowedBandwidthUsage(app, 200);
        drainDbThread();
        resetSdk();
        assertEquals(Pair.create(1, 200L), DownloadConfig.getMaxAllowedSpeedTypeAndValue(app));

        TapsellCordova.setMaxAllowedBandwidthUsagePercentage(app, 5);
        drainDbThread();
        resetSdk();
        assertEquals(Pair.create(2, 10L), DownloadConfig.getMaxAllowedSpeedTypeAndValue(app));
        assertEquals("10", RequestHeaders.getHeaders(app).get("t-network-cache-capacity"));

        TapsellCordova.clearBandwidthUsageConstrains(app);
        drainDbThread();
        assertNull(DownloadConfig.getMaxAllowedSpeedTypeAndValue(app));
        assertEquals("100", RequestHeaders.getHeaders(app).get("t-network-cache-capacity"));
    }

    @Test
    public void initializeAppliesConfigurationAndKeepsWhatItLeavesOut() throws Exception {
        TapsellConfiguration config = new TapsellConfiguration();
        config.setDebugMode(true);
        config.setAppUserId("u-7");
        config.setMaxAllowedBandwidthUsage(300);
        config.setMaxAllowedBandwidthUsagePercentage(50);
        TapsellPlatformController.initialize(app, config, "key-1");
        drainDbThread();

        assertTrue(TapsellCordova.isDebugMode(app));
        assertEquals("u-7", TapsellCordova.getAppUserId(app));
        assertEquals(Pair.create(1, 300L), DownloadConfig.getMaxAllowedSpeedTypeAndValue(app));
        assertEquals("key-1", prefs.getDeveloperKey(app));
        await(() -> prefs.getAdvertisingClientId(app) != null);

        // No user id and no limits: the stored ones stay.
        TapsellPlatformController.initialize(app, new TapsellConfiguration(), "key-2");
        drainDbThread();
        assertEquals("u-7", TapsellCordova.getAppUserId(app));
        assertEquals(Pair.create(1, 300L), DownloadConfig.getMaxAllowedSpeedTypeAndValue(app));
        assertEquals("key-2", prefs.getDeveloperKey(app));
    }

    @Test
    public void permissionModeIsStoredOnlyWhenManifestAsksForPhoneState() {
        TapsellCordova.setPermissionHandlerConfig(app, 2);
        assertEquals(0, prefs.getAutoHandlePermissions(app));

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        TapsellCordova.setPermissionHandlerConfig(app, 2);
        assertEquals(2, prefs.getAutoHandlePermissions(app));
        TapsellCordova.setAutoHandlePermissions(app, false);
        assertEquals(0, prefs.getAutoHandlePermissions(app));
    }
}
