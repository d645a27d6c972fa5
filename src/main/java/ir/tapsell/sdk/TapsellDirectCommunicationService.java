package ir.tapsell.sdk;

/**
 * Where TapsellEventBus delivers direct-ad events and listener subscriptions. The injector decides
 * which implementation is used.
 */
public interface TapsellDirectCommunicationService {
    void subscribeDirectAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener);

    void unSubscribeDirectAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener);

    void subscribeDirectAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener);

    void unSubscribeDirectAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener);

    void setDirectAdRewardCallback(TapsellRewardListener tapsellRewardListener);

    void removeZoneListenerAfterDirectAdShowingWasCalled(String zoneId);

    /**
     * True when ads announced as available must be kept by TapsellPlatformController for showAd.
     */
    boolean needsDirectAdCaching();

    void onDirectAdShowFinished(String zoneId, TapsellAd directAd, boolean completed);

    void onDirectAdAvailable(String zoneId, TapsellAd directAd);

    void onDirectError(String zoneId, String message);

    void onDirectNoAdAvailable(String zoneId);

    void onDirectNoNetwork(String zoneId);

    void onDirectAdExpiring(String zoneId, TapsellAd directAd);

    void onDirectAdClosed(String zoneId, TapsellAd directAd);

    void onDirectAdOpened(String zoneId, TapsellAd directAd);
}
