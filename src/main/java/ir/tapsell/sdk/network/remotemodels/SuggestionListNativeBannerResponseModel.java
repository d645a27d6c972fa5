/*
 * Fixes the suggestion list type to NativeBannerAdSuggestion, the class getNativeBannerSuggestions
 * parses replies into.
 */
package ir.tapsell.sdk.network.remotemodels;

import ir.tapsell.sdk.network.remotemodels.submodels.NativeBannerAdSuggestion;

import java.io.Serializable;

public class SuggestionListNativeBannerResponseModel extends SuggestionListResponseModel<NativeBannerAdSuggestion> implements Serializable{

}
