package ir.tapsell.sdk;

/**
 * Handed to TapsellPlatformController.requestAd; told directly when the request can't start.
 */
public interface TapsellAdRequestListener extends NoProguard {
    void onError(String error);
}
