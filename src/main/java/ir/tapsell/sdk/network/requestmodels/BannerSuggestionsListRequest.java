/*
 * Banner suggestion-list request that never asks the server for a cache type.
 */
package ir.tapsell.sdk.network.requestmodels;

public class BannerSuggestionsListRequest extends BaseSuggestionsListRequest {
    @Override
    public Integer calculateCacheType() {
        return null;
    }
}
