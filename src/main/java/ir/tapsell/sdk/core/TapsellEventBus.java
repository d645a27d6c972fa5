/*
 * Lazily created singleton that passes ad subscriptions and ad lifecycle events to the direct
 * communication service obtained from TapsellInjector. Subscribe and unsubscribe calls run at once
 * on the caller's thread. Every notify method and the zone-listener removal are posted to a
 * main-looper handler, so the service sees them on the main thread in the order they were posted.
 * When the service needs caching, available ads are put into TapsellPlatformController's cache and
 * expiring or finished ads are taken out of it before the service is told. If the injector returns
 * no service, every method does nothing.
 */
package ir.tapsell.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdRequestListener;
import ir.tapsell.sdk.TapsellAdShowListener;
import ir.tapsell.sdk.TapsellDirectCommunicationService;
import ir.tapsell.sdk.TapsellInjector;
import ir.tapsell.sdk.TapsellPlatformController;
import ir.tapsell.sdk.TapsellRewardListener;
import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.logger.Logger;

import java.util.concurrent.Semaphore;

public final class TapsellEventBus {
    /**
     * A single permit makes this semaphore act as a mutex around first creation.
     */
    private static final Semaphore instantiation_lock = new Semaphore(1);
    private static TapsellEventBus instance;
    private final TapsellDirectCommunicationService directCommunicationService;
    private final Handler handler;

    public static TapsellEventBus getInstance() {
        if (instance == null) {
            try {
                instantiation_lock.acquire();
            } catch (Throwable e) {
                ExceptionUtils.sendStackTraceToLog(e);
            }
            // Checked again after taking the lock, so two threads that both saw null at first
            // still create only one instance.
            if (instance == null) {
                instance = new TapsellEventBus();
            }
            instantiation_lock.release();
        }
        return instance;
    }

    private TapsellEventBus() {
        TapsellInjector tapsellInjector = new TapsellInjector();
        this.directCommunicationService = tapsellInjector.getDirectCommunicationService();
        // Bound to the main looper, so posted work runs on the UI thread whatever thread calls the
        // notify methods.
        handler = new Handler(Looper.getMainLooper());
    }

    public void subscribeAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener) {
        if (directCommunicationService != null) {
            directCommunicationService.subscribeDirectAdShowCallbacks(adId, tapsellAdShowListener);
        }
    }

    public void unSubscribeAdShowCallbacks(String adId, TapsellAdShowListener tapsellAdShowListener) {
        if (directCommunicationService != null) {
            directCommunicationService.unSubscribeDirectAdShowCallbacks(adId, tapsellAdShowListener);
        }
    }

    public void subscribeAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener) {
        if (directCommunicationService != null) {
            directCommunicationService.subscribeDirectAdRequestCallbacks(zoneId, tapsellAdRequestListener);
        }
    }

    public void unSubscribeAdRequestCallbacks(String zoneId, TapsellAdRequestListener tapsellAdRequestListener) {
        if (directCommunicationService != null) {
            directCommunicationService.unSubscribeDirectAdRequestCallbacks(zoneId, tapsellAdRequestListener);
        }
    }

    public void setAdRewardCallback(TapsellRewardListener tapsellRewardListener) {
        if (directCommunicationService != null) {
            directCommunicationService.setDirectAdRewardCallback(tapsellRewardListener);
        }
    }

    /**
     * Posted rather than run directly, so any events already queued for this zone are delivered
     * before its listener is removed.
     */
    public void removeZoneListenerAfterAdShowingWasCalled(final String zoneId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.removeZoneListenerAfterDirectAdShowingWasCalled(zoneId);
                }
            }
        });
    }

    /**
     * The zone comes from the ad itself rather than from a parameter.
     */
    public void notifyOnAdShowFinished(final Context context, final TapsellAd tapsellAd, final boolean completed) {
        Logger.LogError("notifyOnAdShowFinished");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    if (directCommunicationService.needsDirectAdCaching()) {
                        // The ad leaves the cache before onDirectAdShowFinished runs, so a shown
                        // ad is no longer cached when the service handles the event.
                        TapsellPlatformController.removeCachedAd(tapsellAd);
                    }
                    directCommunicationService.onDirectAdShowFinished(tapsellAd.getZoneId(), tapsellAd, completed);
                }
            }
        });
    }

    public void notifyOnAdAvailable(final String zoneId, final TapsellAd tapsellAd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    if (directCommunicationService.needsDirectAdCaching()) {
                        // The ad is cached before onDirectAdAvailable runs, so the cache already
                        // holds it when the service handles availability.
                        TapsellPlatformController.cacheAd(tapsellAd);
                    }
                    directCommunicationService.onDirectAdAvailable(zoneId, tapsellAd);
                }
            }
        });
    }

    public void notifyOnError(final String zoneId, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.onDirectError(zoneId, message);
                }
            }
        });
    }

    public void notifyOnNoAdAvailable(final String zoneId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.onDirectNoAdAvailable(zoneId);
                }
            }
        });
    }

    public void notifyOnNoNetwork(final String zoneId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.onDirectNoNetwork(zoneId);
                }
            }
        });
    }

    /**
     * As with a finished show, an expiring ad is taken out of the cache first and reported under
     * its own zone id.
     */
    public void notifyOnExpiring(final String zoneId, final TapsellAd tapsellAd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    if (directCommunicationService.needsDirectAdCaching()) {
                        TapsellPlatformController.removeCachedAd(tapsellAd);
                    }
                    directCommunicationService.onDirectAdExpiring(tapsellAd.getZoneId(), tapsellAd);
                }
            }
        });
    }

    /**
     * Opened and closed events are keyed by the ad id, while request and availability events use
     * the zone id.
     */
    public void notifyAdOpened(final TapsellAd tapsellAd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.onDirectAdOpened(tapsellAd.getId(), tapsellAd);
                }
            }
        });
    }

    public void notifyAdClosed(final Context context, final TapsellAd tapsellAd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (directCommunicationService != null) {
                    directCommunicationService.onDirectAdClosed(tapsellAd.getId(), tapsellAd);
                }
            }
        });
    }
}
