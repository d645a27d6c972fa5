package ir.tapsell.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One direct ad that started playing (doing) or played to its end (done) on this device.
 */
public class ClientDoneAndDoingRecordCache implements Serializable {
    @SerializedName("done")
    private boolean done;
    @SerializedName("time")
    private long time;

    public ClientDoneAndDoingRecordCache(boolean done, long time) {
        this.done = done;
        this.time = time;
    }

    public boolean isDone() {
        return done;
    }
}
