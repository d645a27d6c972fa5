/*
 * Gson-serialized parameters for a banner ad suggestion request, carrying the zone, the banner
 * type and optional user extra info under the JSON keys given in the annotations.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestBannerAdSuggestionJsonParams implements Serializable {

    /**
     * Extra user information sent along with the request
     */
    @SerializedName("userExtraInfo")
    private UserExtraInfo userExtraInfo;
    /**
     * ZoneId of the Request
     */
    @SerializedName("zoneId")
    private String zoneId;
    /**
     * The banner type of the request
     */
    @SerializedName("bannerType")
    private Integer bannerType;

    /**
     * The int banner type is boxed into the Integer field, so it is never null right after
     * construction. userExtraInfo stays null until setUserExtraInfo is called, and setBannerType
     * can still store null later.
     */
    public RequestBannerAdSuggestionJsonParams(String zoneId, int bannerType) {
        super();
        this.zoneId = zoneId;
        this.bannerType = bannerType;
    }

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

    public Integer getBannerType() {
        return bannerType;
    }

    public void setBannerType(Integer bannerType) {
        this.bannerType = bannerType;
    }
}
