/*
 * A native video suggestion, which is still Serializable because it inherits from
 * BaseAdSuggestion.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

public class NativeVideoAdSuggestion extends BaseAdSuggestion<NativeVideoCreativeModel> {

    public NativeVideoAdSuggestion() {
    }

    /**
     * Returns true only when the creative exists and its rate is not null.
     */
    public boolean isAppInstallation() {
        return getCreative() != null && getCreative().getRate() != null;
    }
}
