package ir.tapsell.sdk.network.remotemodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A server answer listing suggestions; the concrete subclasses fix the suggestion type.
 */
public class SuggestionListResponseModel<T> implements Serializable {
    @SerializedName("suggestions")
    private List<T> suggestions;

    public List<T> getSuggestions() {
        return suggestions;
    }
}
