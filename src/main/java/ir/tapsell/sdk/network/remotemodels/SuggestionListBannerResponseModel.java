/*
 * Fixes the suggestion list type to BannerAdSuggestion, giving Gson a concrete class for banner
 * replies.
 */
package ir.tapsell.sdk.network.remotemodels;

import ir.tapsell.sdk.network.remotemodels.submodels.BannerAdSuggestion;

import java.io.Serializable;

public class SuggestionListBannerResponseModel extends SuggestionListResponseModel<BannerAdSuggestion> implements Serializable {


}
