/*
 * Carries the awardedCoin value from a reward reply parsed for cached reward requests; the boxed
 * Integer stays null when the key is absent.
 */
package ir.tapsell.sdk.network.remotemodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RewardResponseModel implements Serializable {
    @SerializedName("awardedCoin")
    private Integer awardedCoin;

    public Integer getAwardedCoin() {
        return awardedCoin;
    }

    public void setAwardedCoin(Integer awardedCoin) {
        this.awardedCoin = awardedCoin;
    }
}
