package ir.tapsell.sdk;

import ir.tapsell.sdk.network.requestmodels.VideoSuggestionsListRequest;

/**
 * How a requested ad is delivered: cached (its video downloaded before it is announced) or
 * streamed.
 */
public class TapsellAdRequestOptions implements NoProguard {
    private int cacheType = VideoSuggestionsListRequest.CACHE_TYPE_CACHED;

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }
}
