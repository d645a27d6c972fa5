/*
 * Holds the caching strategy reply that WebServices.getCachingStrategy parses with Gson, mapping
 * the sendRequest and validityInMillis keys; a key missing from the JSON leaves its field at false
 * or 0.
 */
package ir.tapsell.sdk.network.remotemodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CachingValidityResponseModel implements Serializable {

    @SerializedName("sendRequest")
    private boolean sendRequest;

    @SerializedName("validityInMillis")
    private long validityInMillis;

    public boolean isSendRequest() {
        return sendRequest;
    }

    public void setSendRequest(boolean sendRequest) {
        this.sendRequest = sendRequest;
    }

    public long getValidityInMillis() {
        return validityInMillis;
    }

    public void setValidityInMillis(long validityInMillis) {
        this.validityInMillis = validityInMillis;
    }
}
