/*
 * Request body for the S2S call that holds only the suggestion id, which Gson writes under the key
 * suggestionId.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class S2SRequestJsonParams implements Serializable {
    @SerializedName("suggestionId")
    private String suggestionId;

    public String getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(String suggestionId) {
        this.suggestionId = suggestionId;
    }

}
