/*
 * A suggestion typed to DirectCreativeModel; BaseAdSuggestion records its doing and done states
 * locally.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import java.io.Serializable;

public class DirectAdSuggestion extends BaseAdSuggestion<DirectCreativeModel> implements Serializable {
}
