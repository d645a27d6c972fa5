package ir.tapsell.sdk.network.remotemodels.submodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Install tracking of an advertised app: type 1 asks the tracker thread to report the install of
 * packageName at minVersion or above.
 */
public class TrackerModel implements Serializable {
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
