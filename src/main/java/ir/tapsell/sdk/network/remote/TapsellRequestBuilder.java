/*
 * Wraps one CachedRequestItem built from a URL, a request mode and either form inputs or a JSON
 * object, then hands it to TapsellRequestQueue through queue. The static helpers build and enqueue
 * in one call, with no callback. The request field is set only by the two factories, so a builder
 * made with new holds null.
 */
package ir.tapsell.sdk.network.remote;

import android.content.Context;

import ir.tapsell.sdk.network.requestqueue.CachedRequestItem;
import ir.tapsell.sdk.network.requestqueue.TapsellRequestQueue;

import java.util.HashMap;
import java.util.Map;

public class TapsellRequestBuilder {
    private CachedRequestItem request;

    /**
     * Sets no callback type or done ids, which leaves CachedRequestItem's own defaults in place.
     */
    public static TapsellRequestBuilder withInput(String url, Map<String, String> inputs, RemoteFunction.RequestMode requestMode) {
        TapsellRequestBuilder requestBuilder = new TapsellRequestBuilder();

        requestBuilder.request = new CachedRequestItem();
        requestBuilder.request.setUrl(url);
        requestBuilder.request.setInputs(inputs);
        requestBuilder.request.setRequestMode(requestMode);

        return requestBuilder;
    }

    /**
     * doneSuggestionIds may be null, as both helpers below pass.
     */
    public static TapsellRequestBuilder withJson(String url, Object jsonParam, RemoteFunction.RequestMode requestMode, int callbackType, String[] doneSuggestionIds) {
        TapsellRequestBuilder requestBuilder = new TapsellRequestBuilder();

        requestBuilder.request = new CachedRequestItem();
        requestBuilder.request.setUrl(url);
        requestBuilder.request.setJsonParams(jsonParam);
        requestBuilder.request.setRequestMode(requestMode);
        requestBuilder.request.setCallbackType(callbackType);
        requestBuilder.request.setCallbackDoneSuggestionIds(doneSuggestionIds);

        return requestBuilder;
    }

    /**
     * Queues a POST of {"newState": state} to the suggestion's selection URL instead of sending it
     * now. Callback type is CALLBACK_NONE and there are no done ids.
     */
    public static void queueSuggestionState(Context context, String suggestionId, int state) {
        Map<String, Object> cachedRequestParams = new HashMap<>();
        cachedRequestParams.put("newState", state);
        TapsellRequestBuilder reqBuilder = TapsellRequestBuilder.withJson(
                WebServices.getSuggestionSelectionUrl(suggestionId),
                cachedRequestParams,
                RemoteFunction.RequestMode.POST_JSON,
                CachedRequestItem.CALLBACK_NONE,
                null);
        reqBuilder.queue(context);
    }

    /**
     * Queues a plain GET with no JSON body and no callback.
     */
    public static void queueNormalGetRequest(Context ctx, String url) {
        TapsellRequestBuilder reqBuilder = TapsellRequestBuilder.withJson(
                url,
                null,
                RemoteFunction.RequestMode.GET,
                CachedRequestItem.CALLBACK_NONE, null);
        reqBuilder.queue(ctx);
    }

    /**
     * Passes the same CachedRequestItem object on every call; it is not copied here.
     */
    public void queue(Context ctx) {
        TapsellRequestQueue.getInstance(ctx).addRequest(ctx, request);
    }
}
