package ir.tapsell.sdk;

/**
 * Marker for classes and interfaces that the host app calls by name, so a shrinker keeps them.
 */
public interface NoProguard {
}
