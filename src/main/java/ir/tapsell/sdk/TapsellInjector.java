package ir.tapsell.sdk;

/**
 * The Cordova build relays every event through a TapsellCordova instance to its static listener.
 */
public class TapsellInjector implements ITapsellInjector {
    @Override
    public TapsellDirectCommunicationService getDirectCommunicationService() {
        return new TapsellCordova();
    }
}
