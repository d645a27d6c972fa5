package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's answer to checkS2S: whether it has verified the suggestion as done.
 */
public class S2SVerificationModel implements Serializable {
    @SerializedName("verified")
    private boolean verified;

    public boolean isVerified() {
        return verified;
    }
}
