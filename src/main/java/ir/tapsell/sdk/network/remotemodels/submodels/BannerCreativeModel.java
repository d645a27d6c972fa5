/*
 * A banner creative that carries one banner address, which Gson maps from the bannerUrl key.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerCreativeModel extends BaseCreativeModel implements Serializable {

    @SerializedName("bannerUrl")
    private String bannerUrl;

    public BannerCreativeModel() {
    }

    /**
     * Always returns true, without checking bannerUrl, even when it is null.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }
}
