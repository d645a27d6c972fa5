/*
 * Implements TapsellDirectCommunicationService with methods that do nothing and with
 * needsDirectAdCaching returning false. A bridge subclass overrides only the events it relays, and
 * every other call from TapsellEventBus is dropped.
 */
package ir.tapsell.sdk;

/**
 * Base of the platform bridges: every member does nothing, and ads are not cached. A bridge
 * overrides the events it relays.
 */
public class TapsellEmptyDirectAdRequestManager implements TapsellDirectCommunicationService {
    /**
     * Subscriptions are ignored here, so a listener passed to showAd hears nothing unless a
     * subclass overrides this.
     */
    @Override
    public void subscribeDirectAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener) {
    }

    @Override
    public void unSubscribeDirectAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener) {
    }

    @Override
    public void subscribeDirectAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener) {
    }

    @Override
    public void unSubscribeDirectAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener) {
    }

    @Override
    public void setDirectAdRewardCallback(TapsellRewardListener tapsellRewardListener) {
    }

    @Override
    public void removeZoneListenerAfterDirectAdShowingWasCalled(String zoneId) {
    }

    /**
     * False, so ads announced through this base are not kept for a later showAd.
     */
    @Override
    public boolean needsDirectAdCaching() {
        return false;
    }

    /**
     * Each event callback below ignores its zone and ad, so an event a subclass does not override
     * is dropped.
     */
    @Override
    public void onDirectAdShowFinished(String zoneId, TapsellAd directAd, boolean completed) {
    }

    @Override
    public void onDirectAdAvailable(String zoneId, TapsellAd directAd) {
    }

    @Override
    public void onDirectError(String zoneId, String message) {
    }

    @Override
    public void onDirectNoAdAvailable(String zoneId) {
    }

    @Override
    public void onDirectNoNetwork(String zoneId) {
    }

    @Override
    public void onDirectAdExpiring(String zoneId, TapsellAd directAd) {
    }

    @Override
    public void onDirectAdClosed(String zoneId, TapsellAd directAd) {
    }

    @Override
    public void onDirectAdOpened(String zoneId, TapsellAd directAd) {
    }
}
