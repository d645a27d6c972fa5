package ir.tapsell.sdk;

import ir.tapsell.sdk.network.requestmodels.VideoSuggestionsListRequest;

/**
 * How a requested ad is delivered: cached (its video downloaded before it is announced) or
 * streamed.
 */
public class TapsellAdRequestOptions implements NoProguard {
    public static final int CACHE_TYPE_CACHED = VideoSuggestionsListRequest.CACHE_TYPE_CACHED;
    public static final int CACHE_TYPE_STREAMED = VideoSuggestionsListRequest.CACHE_TYPE_STREAMED;

    private int cacheType = CACHE_TYPE_CACHED;

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }
}
