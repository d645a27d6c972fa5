/*
 * Video suggestion-list request whose cache type is whatever the client set, sent as
 * clientRequestedCacheType.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

public class VideoSuggestionsListRequest extends BaseSuggestionsListRequest {
    /**
     * Values meant for clientRequestedCacheType. The setter does not check them, so any Integer,
     * or null, passes straight through to calculateCacheType.
     */
    public static final int CACHE_TYPE_CACHED = 1;
    public static final int CACHE_TYPE_STREAMED = 2;

    @SerializedName("clientRequestedCacheType")
    private Integer clientRequestedCacheType;

    public Integer getClientRequestedCacheType() {
        return clientRequestedCacheType;
    }

    public void setClientRequestedCacheType(Integer clientRequestedCacheType) {
        this.clientRequestedCacheType = clientRequestedCacheType;
    }

    @Override
    public Integer calculateCacheType() {
        return clientRequestedCacheType;
    }
}
