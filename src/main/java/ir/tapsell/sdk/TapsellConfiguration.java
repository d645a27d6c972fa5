/*
 * Plain holder of the settings that TapsellPlatformController.initialize applies. Nothing is
 * checked here, so any value, including a negative one, is stored as given.
 */
package ir.tapsell.sdk;

/**
 * Settings applied by TapsellPlatformController.initialize. Bandwidth limits of 0 or less leave the
 * stored constraint as it is.
 */
public class TapsellConfiguration implements NoProguard {
    /**
     * Debug mode is off unless it is set.
     */
    private boolean debugMode = false;
    /**
     * Mode 0 is the default when no handler mode is set.
     */
    private int permissionHandlerMode = 0;
    /**
     * Null means no app user id was given.
     */
    private String appUserId = null;
    private int maxAllowedBandwidthUsage = 0;
    /**
     * A percentage limit, as the example passes 40.
     */
    private int maxAllowedBandwidthUsagePercentage = 0;

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public int getPermissionHandlerMode() {
        return permissionHandlerMode;
    }

    public void setPermissionHandlerMode(int permissionHandlerMode) {
        this.permissionHandlerMode = permissionHandlerMode;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public int getMaxAllowedBandwidthUsage() {
        return maxAllowedBandwidthUsage;
    }

    public void setMaxAllowedBandwidthUsage(int maxAllowedBandwidthUsage) {
        this.maxAllowedBandwidthUsage = maxAllowedBandwidthUsage;
    }

    public int getMaxAllowedBandwidthUsagePercentage() {
        return maxAllowedBandwidthUsagePercentage;
    }

    public void setMaxAllowedBandwidthUsagePercentage(int maxAllowedBandwidthUsagePercentage) {
        this.maxAllowedBandwidthUsagePercentage = maxAllowedBandwidthUsagePercentage;
    }
}
