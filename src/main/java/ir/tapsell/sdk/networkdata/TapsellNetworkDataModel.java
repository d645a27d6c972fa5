/*
 * Serializable record of one measured interval: traffic differences for mobile and all interfaces,
 * the start and end times, and how the active network was classified. TapsellNetworkData fills it
 * through the setters; every accessor only reads or writes its field. Gson writes each field under
 * its short key.
 */
package ir.tapsell.sdk.networkdata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TapsellNetworkDataModel implements Serializable {
    /**
     * The JSON key is the annotation value, not the field name, so renaming a field leaves the
     * output unchanged but editing a key changes it.
     */
    @SerializedName("mrb")
    private long mobileRxBytes;

    @SerializedName("mrp")
    private long mobileRxPackets;

    @SerializedName("mtb")
    private long mobileTxBytes;

    @SerializedName("mtp")
    private long mobileTxPackets;

    /**
     * Like the other counters, this holds the current minus the cached value, so it can be zero or
     * negative; TapsellNetworkData builds a record only when total received or total sent bytes is
     * positive.
     */
    @SerializedName("trb")
    private long totalRxBytes;

    @SerializedName("trp")
    private long totalRxPackets;

    @SerializedName("ttb")
    private long totalTxBytes;

    @SerializedName("ttp")
    private long totalTxPackets;

    /**
     * Time of the previous snapshot; endTime is the time of the current one, both in milliseconds
     * since the epoch.
     */
    @SerializedName("st")
    private long startTime;

    @SerializedName("et")
    private long endTime;

    /**
     * Null when there was no active network; -2 with an empty name for an active type other than
     * WIFI or MOBILE.
     */
    @SerializedName("gnt")
    private Integer genericNetworkType; //0 wifi, 2, 3, 4, -2 unknown

    @SerializedName("gntn")
    private String genericNetworkTypeName; //WIFI 2G 3G 4G Unknown

    /**
     * Raw NetworkInfo type, type name, subtype and subtype name; all four are null when there was
     * no active network.
     */
    @SerializedName("ant")
    private Integer activeNetworkType;

    @SerializedName("antn")
    private String activeNetworkTypeName;

    @SerializedName("ans")
    private Integer activeNetworkSubType;

    @SerializedName("ansn")
    private String activeNetworkSubTypeName;

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public void setMobileRxBytes(long mobileRxBytes) {
        this.mobileRxBytes = mobileRxBytes;
    }

    public long getMobileRxPackets() {
        return mobileRxPackets;
    }

    public void setMobileRxPackets(long mobileRxPackets) {
        this.mobileRxPackets = mobileRxPackets;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public void setMobileTxBytes(long mobileTxBytes) {
        this.mobileTxBytes = mobileTxBytes;
    }

    public long getMobileTxPackets() {
        return mobileTxPackets;
    }

    public void setMobileTxPackets(long mobileTxPackets) {
        this.mobileTxPackets = mobileTxPackets;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public void setTotalRxBytes(long totalRxBytes) {
        this.totalRxBytes = totalRxBytes;
    }

    public long getTotalRxPackets() {
        return totalRxPackets;
    }

    public void setTotalRxPackets(long totalRxPackets) {
        this.totalRxPackets = totalRxPackets;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public void setTotalTxBytes(long totalTxBytes) {
        this.totalTxBytes = totalTxBytes;
    }

    public long getTotalTxPackets() {
        return totalTxPackets;
    }

    public void setTotalTxPackets(long totalTxPackets) {
        this.totalTxPackets = totalTxPackets;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Integer getGenericNetworkType() {
        return genericNetworkType;
    }

    public void setGenericNetworkType(Integer genericNetworkType) {
        this.genericNetworkType = genericNetworkType;
    }

    public String getGenericNetworkTypeName() {
        return genericNetworkTypeName;
    }

    public void setGenericNetworkTypeName(String genericNetworkTypeName) {
        this.genericNetworkTypeName = genericNetworkTypeName;
    }

    public Integer getActiveNetworkType() {
        return activeNetworkType;
    }

    public void setActiveNetworkType(Integer activeNetworkType) {
        this.activeNetworkType = activeNetworkType;
    }

    public String getActiveNetworkTypeName() {
        return activeNetworkTypeName;
    }

    public void setActiveNetworkTypeName(String activeNetworkTypeName) {
        this.activeNetworkTypeName = activeNetworkTypeName;
    }

    public Integer getActiveNetworkSubType() {
        return activeNetworkSubType;
    }

    public void setActiveNetworkSubType(Integer activeNetworkSubType) {
        this.activeNetworkSubType = activeNetworkSubType;
    }

    public String getActiveNetworkSubTypeName() {
        return activeNetworkSubTypeName;
    }

    public void setActiveNetworkSubTypeName(String activeNetworkSubTypeName) {
        this.activeNetworkSubTypeName = activeNetworkSubTypeName;
    }
}
