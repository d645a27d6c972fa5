/*
 * Fixes the suggestion list type to NativeVideoAdSuggestion, the class getNativeVideoSuggestions
 * parses replies into.
 */
package ir.tapsell.sdk.network.remotemodels;

import ir.tapsell.sdk.network.remotemodels.submodels.NativeVideoAdSuggestion;

import java.io.Serializable;

public class SuggestionListNativeVideoResponseModel extends SuggestionListResponseModel<NativeVideoAdSuggestion> implements Serializable {

}
