package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Creative of a native banner; a rate marks an app installation ad.
 */
public class NativeBannerCreativeModel extends BaseCreativeModel implements Serializable {
    @SerializedName("rate")
    private Float rate;

    @Override
    public boolean isSupported() {
        return true;
    }

    public Float getRate() {
        return rate;
    }
}
