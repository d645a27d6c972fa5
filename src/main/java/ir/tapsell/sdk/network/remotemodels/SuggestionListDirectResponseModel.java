/*
 * Fixes the suggestion list type to DirectAdSuggestion, the class getAllSuggestions parses replies
 * into.
 */
package ir.tapsell.sdk.network.remotemodels;

import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;

import java.io.Serializable;

public class SuggestionListDirectResponseModel extends SuggestionListResponseModel<DirectAdSuggestion> implements Serializable{
}
