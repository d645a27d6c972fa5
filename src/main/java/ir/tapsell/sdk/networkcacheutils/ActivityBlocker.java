package ir.tapsell.sdk.networkcacheutils;

import java.util.HashSet;
import java.util.Set;

/**
 * One lock per key: acquire waits until nobody holds the key. Releasing a key that is not held does
 * nothing, so a second release is harmless.
 */
public class ActivityBlocker {
    private final Set<String> blockedKeys = new HashSet<>();

    public synchronized void acquire(String key) throws InterruptedException {
        while (blockedKeys.contains(key)) {
            wait();
        }
        blockedKeys.add(key);
    }

    public synchronized void release(String key) {
        if (blockedKeys.remove(key)) {
            notifyAll();
        }
    }

    public synchronized boolean isBlocked(String key) {
        return blockedKeys.contains(key);
    }
}
