/*
 * An ad suggestion whose creative is a BannerCreativeModel, with nothing else added.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import java.io.Serializable;

public class BannerAdSuggestion extends BaseAdSuggestion<BannerCreativeModel> implements Serializable {
}
