/*
 * Serializable snapshot of the call-to-action id, suggestion id and tracker taken from an ad
 * suggestion, with Gson field names matching the Java names.
 */
package ir.tapsell.sdk.models;

import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.network.remotemodels.submodels.BaseAdSuggestion;
import ir.tapsell.sdk.network.remotemodels.submodels.TrackerModel;

import java.io.Serializable;
import java.util.UUID;

public class CheckAppInstallationItem implements Serializable {

    @SerializedName("callToActionId")
    private UUID callToActionId;
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("tracker")
    private TrackerModel tracker;

    /**
     * Copies the three references from the suggestion, so the tracker object is shared with it. A
     * null suggestion yields null rather than an empty item, so callers must check the result.
     */
    public static CheckAppInstallationItem from(BaseAdSuggestion<?> ad) {
        if (ad == null)
            return null;

        CheckAppInstallationItem item = new CheckAppInstallationItem();
        item.suggestionId = ad.getSuggestionId();
        item.callToActionId = ad.getCallToActionId();
        item.tracker = ad.getTracker();
        return item;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public TrackerModel getTracker() {
        return tracker;
    }

    public void setTracker(TrackerModel tracker) {
        this.tracker = tracker;
    }
}
