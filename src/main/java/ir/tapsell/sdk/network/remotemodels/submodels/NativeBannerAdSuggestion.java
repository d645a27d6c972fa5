/*
 * A native banner suggestion that counts as an app installation when its creative carries a rate.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import java.io.Serializable;

public class NativeBannerAdSuggestion extends BaseAdSuggestion<NativeBannerCreativeModel> implements Serializable {

    public boolean isAppInstallation() {
        return getCreative() != null && getCreative().getRate() != null;
    }
}
