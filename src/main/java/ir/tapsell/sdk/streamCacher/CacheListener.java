package ir.tapsell.sdk.streamCacher;

import java.io.File;

/**
 * Listener for proxy cache events.
 */
public interface CacheListener {
    /**
     * Notifies about some cache to some data using by url and current percents.
     *
     * @param file is file the input stream should read from
     * @param url the source from which is loaded cache
     * @param percentsAvailable percents of cache availabity
     */
    void onCacheAvailable(File file, String url, int percentsAvailable);
}
