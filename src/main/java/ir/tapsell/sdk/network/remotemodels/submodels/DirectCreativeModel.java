package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Video creative of a direct ad. Without a video URL there is nothing to show.
 */
public class DirectCreativeModel extends BaseCreativeModel implements Serializable {
    @SerializedName("videoUrl")
    private String videoUrl;

    @SerializedName("rewarded")
    private boolean rewarded;

    @Override
    public boolean isSupported() {
        return videoUrl != null;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isRewarded() {
        return rewarded;
    }
}
