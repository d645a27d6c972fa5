/*
 * Declares a Thread subclass that adds nothing to Thread.
 */
package ir.tapsell.sdk.core;

public class TapsellAdSuggestionStateUpdaterThread extends Thread {
}
