/*
 * Declares a contract for obtaining a TapsellDirectCommunicationService instance.
 */
package ir.tapsell.sdk;

public interface ITapsellInjector {
    TapsellDirectCommunicationService getDirectCommunicationService();
}
