package ir.tapsell.sdk;

/**
 * Set on TapsellEventBus with setAdRewardCallback.
 */
public interface TapsellRewardListener extends NoProguard {
}
