/*
 * Holds a server's caching verdict together with the doing and done counts seen when it arrived.
 * fromServerResult stamps the creation time. isCachingStrategyValid later compares fresh counts
 * and the clock against that snapshot to decide whether it can still be used.
 */
package ir.tapsell.sdk.models;

import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.network.remotemodels.CachingValidityResponseModel;

import java.io.Serializable;

public class ClientCachingStrategy implements Serializable {
    @SerializedName("doingCount")
    private int doingCount;
    @SerializedName("doneCount")
    private int doneCount;
    @SerializedName("sendRequest")
    private boolean sendRequest;
    /**
     * Epoch millis at creation. Only fromServerResult sets it, so an instance built through
     * setters keeps 0 here and its window starts at the epoch.
     */
    @SerializedName("validityCheckingTime")
    private long validityCheckingTime;
    @SerializedName("validityInMillis")
    private long validityInMillis;

    public int getDoingCount() {
        return doingCount;
    }

    public void setDoingCount(int doingCount) {
        this.doingCount = doingCount;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public void setDoneCount(int doneCount) {
        this.doneCount = doneCount;
    }

    public long getValidityInMillis() {
        return validityInMillis;
    }

    public void setValidityInMillis(long validityInMillis) {
        this.validityInMillis = validityInMillis;
    }

    public boolean isSendRequest() {
        return sendRequest;
    }

    public void setSendRequest(boolean sendRequest) {
        this.sendRequest = sendRequest;
    }

    /**
     * A null result throws before any strategy is returned. The counts passed in become the
     * ceilings that later counts are checked against.
     */
    public static ClientCachingStrategy fromServerResult(CachingValidityResponseModel result, int resultDoingCount, int resultDoneCount) {
        ClientCachingStrategy strategy = new ClientCachingStrategy();
        strategy.doingCount = resultDoingCount;
        strategy.doneCount = resultDoneCount;
        strategy.validityCheckingTime = System.currentTimeMillis();
        strategy.validityInMillis = result.getValidityInMillis();
        strategy.sendRequest = result.isSendRequest();
        return strategy;
    }

    /**
     * True only when neither count has grown past the stored one and the window has not ended.
     * For example, stamped at 1000 with 500 ms validity, it holds until 1500.
     */
    public boolean isCachingStrategyValid(int currentDoingCount, int currentDoneCount) {
        // With stored counts 3 and 5, current counts 4 and 5 fail on the first test even while the
        // window is still open.
        return  currentDoingCount <= doingCount &&
                currentDoneCount <= doneCount &&
                System.currentTimeMillis() < this.validityCheckingTime + this.validityInMillis;
    }
}
