package ir.tapsell.sdk.utils;

import android.content.Context;

/**
 * Outcome of sending a suggestion's done state. On failure and no network the state has already
 * been queued for a later send.
 */
public interface AdSuggestionDoneReportCallback {
    void onSuccess(Context context);

    void onFailure(Context context);

    void onNoNetwork(Context context);
}
