package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Creative of a native video; a rate marks an app installation ad.
 */
public class NativeVideoCreativeModel extends BaseCreativeModel implements Serializable {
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
