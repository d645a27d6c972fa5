package ir.tapsell.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.core.TapsellEventBus;
import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;

import java.io.Serializable;

/**
 * One video ad of one zone, as handed to the listener and cached until it is shown or expires. Its
 * id is the suggestion's id.
 */
public class TapsellAd implements NoProguard, Serializable {
    @SerializedName("zoneId")
    private String zoneId;
    @SerializedName("cacheType")
    private int cacheType;
    @SerializedName("ad")
    private DirectAdSuggestion ad;
    /**
     * The downloaded video of a cached ad; null for a streamed one.
     */
    @SerializedName("videoPath")
    private String videoPath;

    public TapsellAd(String zoneId, int cacheType, DirectAdSuggestion ad) {
        this.zoneId = zoneId;
        this.cacheType = cacheType;
        this.ad = ad;
    }

    public String getId() {
        return ad == null || ad.getSuggestionId() == null ? null : ad.getSuggestionId().toString();
    }

    public String getZoneId() {
        return zoneId;
    }

    public int getCacheType() {
        return cacheType;
    }

    public DirectAdSuggestion getAd() {
        return ad;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public boolean isRewardedAd() {
        return ad != null && ad.getCreative() != null && ad.getCreative().isRewarded();
    }

    /**
     * Opens the full-screen ad screen; its events reach the listener through TapsellEventBus.
     */
    public void show(Context context, TapsellShowOptions options, TapsellAdShowListener listener) {
        TapsellEventBus.getInstance().subscribeAdShowCallbacks(getId(), listener);
        Intent intent = new Intent(context, TapsellAdActivity.class);
        intent.putExtra(TapsellAdActivity.EXTRA_AD, this);
        intent.putExtra(TapsellAdActivity.EXTRA_OPTIONS, options);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
