/*
 * One rule as Gson reads it from the server's JSON: a type code, a package name and a minimum
 * version. Each number is boxed, so a missing key stays null instead of becoming 0.
 */
package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Which users a suggestion suits, read by BaseAdSuggestion.isValidForThisUser.
 */
public class SuggestionValidationRuleModel implements Serializable {
    @SerializedName("type")
    private Integer type;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("minVersion")
    private Integer minVersion;

    public Integer getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getMinVersion() {
        return minVersion;
    }
}
