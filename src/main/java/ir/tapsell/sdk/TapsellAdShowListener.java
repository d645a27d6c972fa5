package ir.tapsell.sdk;

/**
 * Handed to showAd and subscribed on TapsellEventBus under the ad's id.
 */
public interface TapsellAdShowListener extends NoProguard {
}
