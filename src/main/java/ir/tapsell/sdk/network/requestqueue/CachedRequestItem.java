/*
 * Describes one outgoing HTTP call that can be stored on disk and replayed later: the target url,
 * form inputs, an optional JSON body, the request mode and how the reply is to be reported.
 * TapsellRequestQueue keeps these items in a list, saves them through ItemCacher and hands each
 * one to WebServices.callCachedRequest when it sends.
 */
package ir.tapsell.sdk.network.requestqueue;

import ir.tapsell.sdk.network.remote.RemoteFunction;

import java.util.Map;

public class CachedRequestItem {
    private String url;
    private Map<String, String> inputs;
    private Object jsonParams;
    private RemoteFunction.RequestMode requestMode;
    /**
     * Holds one of the CALLBACK_ constants below and starts as CALLBACK_NONE.
     */
    private int callbackType = CALLBACK_NONE;
    /**
     * Suggestion ids that go with the callback; null unless set.
     */
    private String[] callbackDoneSuggestionIds;
    private boolean includeCustomHeaders = true;

    public CachedRequestItem() {
        super();
        // Custom headers are on by default, because both the field initializer and the constructor
        // set true. Only setIncludeCustomHeaders(false) turns them off.
        this.includeCustomHeaders = true;
    }

    public static final int CALLBACK_NONE = 0;
    public static final int CALLBACK_REWARD_RESPONSE = 1;
    public static final int CALLBACK_REWARD_RESPONSE_NO_FINAL_STATE = 2;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, String> inputs) {
        this.inputs = inputs;
    }

    public Object getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(Object jsonParams) {
        this.jsonParams = jsonParams;
    }

    public RemoteFunction.RequestMode getRequestMode() {
        return requestMode;
    }

    public void setRequestMode(RemoteFunction.RequestMode requestMode) {
        this.requestMode = requestMode;
    }

    public int getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(int callbackType) {
        this.callbackType = callbackType;
    }

    public String[] getCallbackDoneSuggestionIds() {
        return callbackDoneSuggestionIds;
    }

    public void setCallbackDoneSuggestionIds(String[] callbackDoneSuggestionIds) {
        this.callbackDoneSuggestionIds = callbackDoneSuggestionIds;
    }

    public boolean shouldIncludeCustomHeaders() {
        return includeCustomHeaders;
    }

    public void setIncludeCustomHeaders(boolean includeCustomHeaders) {
        this.includeCustomHeaders = includeCustomHeaders;
    }
}
