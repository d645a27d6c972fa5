/*
 * Shared request body for suggestion-list calls. Gson writes the user extra info and the zone id
 * under the named JSON keys, and each subclass decides through calculateCacheType which cache type
 * the request carries, if any.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseSuggestionsListRequest implements Serializable {
    @SerializedName("userExtraInfo")
    private UserExtraInfo userExtraInfo;
    @SerializedName("zoneId")
    private String zoneId;

    public UserExtraInfo getUserExtraInfo() {
        return userExtraInfo;
    }

    public void setUserExtraInfo(UserExtraInfo userExtraInfo) {
        this.userExtraInfo = userExtraInfo;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }


    /**
     * Returns null to send no cache type; otherwise returns one of the subclass's own cache
     * constants.
     */
    public abstract Integer calculateCacheType();
}
