/*
 * Receives ad events from TapsellCordova keyed by zone id. Ads are identified only by their string
 * id, and completion and reward status arrive as booleans.
 */
package ir.tapsell.sdk;

public interface TapsellCordovaListener extends NoProguard {
    void onAdAvailable(String zoneId, String id);

    void onError(String zoneId, String error);

    void onNoAdAvailable(String zoneId);

    void onNoNetwork(String zoneId);

    void onExpiring(String zoneId, String id);

    void onAdShowFinished(String zoneId, String id, boolean completed, boolean rewarded);

    void onClosed(String zoneId, String id);

    void onOpened(String zoneId, String id);
}
