/*
 * Builds the ad server endpoint URLs once at class load and sends most calls through
 * callWebService, which hands the request to RemoteFunction and turns its raw RemoteCallback into
 * a typed Callback. The public wrappers pick the endpoint, request mode, response class and header
 * flag. They all run without blocking and drop the returned RemoteResultItem. callCachedRequest
 * replays a stored CachedRequestItem with blocking on, so its result comes back to the caller. A
 * 401 on a non-blocking call fetches a token and repeats the request once before Gson parses the
 * body.
 */
package ir.tapsell.sdk.network.remote;

import android.content.Context;

import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.network.remotemodels.CachingValidityResponseModel;
import ir.tapsell.sdk.network.remotemodels.RewardResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListBannerResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListDirectResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListNativeBannerResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListNativeVideoResponseModel;
import ir.tapsell.sdk.network.remotemodels.submodels.S2SVerificationModel;
import ir.tapsell.sdk.network.requestmodels.S2SRequestJsonParams;
import ir.tapsell.sdk.network.requestqueue.CachedRequestItem;
import ir.tapsell.sdk.utils.GsonHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WebServices {

    /**
     * These endpoints are private, so only this class's wrappers use them; the static block
     * derives all of them from siteRootUrl.
     */
    private static final String trackerReportUrl;
    private static final String getSuggestionsUrl;
    private static final String getBannerSuggestionsUrl;
    private static final String getNativeVideoSuggestionsUrl;
    private static final String getNativeBannerSuggestionsUrl;
    private static final String crashReportUrl;
    private static final String cachingStrategiesUrl;
    /**
     * Builds from a fixed host instead of siteRootUrl, so the sdk.server.rootUrl property does not
     * redirect it; zoneId is appended as given, with no encoding.
     */
    public static String getVastUrl(String zoneId) {
        return "https://api.adserver.example/v2/pre-roll/" + zoneId + "/vast";
    }

    /**
     * Package-private, so other classes in this package can reach the root, token and validation
     * endpoints; tokenUrl has no use within this class.
     */
    static final String siteRootUrl;
    static final String tokenUrl;
    static final String suggestionsValidationUrl;

    /**
     * For suggestionId "abc" this gives siteRootUrl + "/suggestions/abc/status/";
     * updateSuggestionState passes a UUID string here.
     */
    static String getSuggestionSelectionUrl(String suggestionId){
        return siteRootUrl + "/suggestions/" + suggestionId + "/status/";
    }

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private WebServices(){}

    static{
        String protocol = "https";
        String website = "api.adserver.example";
        String apiVersion = "v2";
        // The system property points the SDK at another server, such as a stand-in on this machine.
        siteRootUrl = System.getProperty("sdk.server.rootUrl", protocol + "://" + website + "/" + apiVersion);
        // Each endpoint appends a path to siteRootUrl, and these finals are set once when the
        // class loads, so changing the property later has no effect; a root ending in "/" gives a
        // double slash, as in root/ + /token/.
        tokenUrl = siteRootUrl + "/token/";
        trackerReportUrl = siteRootUrl + "/suggestions/tracker/done/";
        getSuggestionsUrl = siteRootUrl + "/suggestions/";
        getBannerSuggestionsUrl = siteRootUrl + "/banners";
        getNativeVideoSuggestionsUrl = siteRootUrl + "/native/video";
        getNativeBannerSuggestionsUrl = siteRootUrl + "/native/banner";
        crashReportUrl = siteRootUrl + "/common/send-crash";
        cachingStrategiesUrl = siteRootUrl + "/strategies/caching";
        suggestionsValidationUrl = siteRootUrl + "/suggestions/validate-suggestion";
    }

    /**
     * Replays a stored request with blockThread true and returns the RemoteResultItem to the
     * caller; because of that flag the reward branches skip the 401 retry in callWebService. A
     * null request is checked before a null context, and either one returns an exception result
     * without any network call.
     */
    public static RemoteResultItem callCachedRequest(Context context, CachedRequestItem cachedRequest){
        if (cachedRequest == null)
            return RemoteResultItem.ExceptionResult(
                    new NullPointerException("Null Request")
                    );
        if (context == null)
            return RemoteResultItem.ExceptionResult(
                    new NullPointerException("Null Context")
            );
        // Both reward callback types parse the reply as RewardResponseModel and only log
        // failures.
        if (cachedRequest.getCallbackType() == CachedRequestItem.CALLBACK_REWARD_RESPONSE){
            Callback<RewardResponseModel> callback = new Callback<RewardResponseModel>() {
                @Override
                public void onSuccess(RewardResponseModel output) {
                }
                @Override
                public void onFailure(int statusCode, Throwable exception) {
                    ExceptionUtils.sendStackTraceToLog(exception);
                }
                @Override
                public void onNoNetwork() {
                }};
            return callWebService(context, cachedRequest.getUrl(),
                    cachedRequest.getInputs(), cachedRequest.getJsonParams(), cachedRequest.getRequestMode(),
                    RewardResponseModel.class, callback, true, cachedRequest.shouldIncludeCustomHeaders());
        }else if (cachedRequest.getCallbackType() == CachedRequestItem.CALLBACK_REWARD_RESPONSE_NO_FINAL_STATE){
            Callback<RewardResponseModel> callback = new Callback<RewardResponseModel>() {
                @Override
                public void onSuccess(RewardResponseModel output) {
                }
                @Override
                public void onFailure(int statusCode, Throwable exception) {
                    ExceptionUtils.sendStackTraceToLog(exception);
                }
                @Override
                public void onNoNetwork() {
                }
            };
            return callWebService(context, cachedRequest.getUrl(),
                    cachedRequest.getInputs(), cachedRequest.getJsonParams(), cachedRequest.getRequestMode(),
                    RewardResponseModel.class, callback, true, cachedRequest.shouldIncludeCustomHeaders());
        }else{
            // Any other callback type is sent directly with a null callback, so the reply is not
            // parsed and the returned RemoteResultItem is the only report of the outcome.
            return RemoteFunction.getInstance().enqueueSimpleRequest(context, cachedRequest.getUrl(),
                    cachedRequest.getInputs(), cachedRequest.getJsonParams(), cachedRequest.getRequestMode(), null, true,
                    cachedRequest.shouldIncludeCustomHeaders());
        }
    }

    /**
     * Turns RemoteFunction's raw RemoteCallback into a typed Callback: the body string is parsed
     * into objClass, and failures and lack of network are passed through. It returns whatever
     * enqueueSimpleRequest gives, which the public wrappers ignore.
     */
    private static <T> RemoteResultItem callWebService
            (final Context context, final String url,
             final Map<String, String> inputs, final Object jsonParams,
             final RemoteFunction.RequestMode requestMode,
             final Class<T> objClass,
             final Callback<T> callback, final boolean blockThread,
             final boolean includeCustomHeaders) {
        RemoteCallback remoteCallback = new RemoteCallback() {
            @Override
            public void onSuccess(int statusCode, String output) {
                // On an unauthorized response, refresh the token and retry the request synchronously
                if (statusCode == 401 && !blockThread){
                    RemoteFunction.getInstance().getTokenOnThisThread(context);
                    RemoteResultItem res = RemoteFunction.getInstance().enqueueSimpleRequest(context, url,
                            inputs, jsonParams, requestMode, null, true, true, true);
                    if (res != null) {
                        output = res.getResponse();
                        if (res.getStatusCode() != null)
                            statusCode = res.getStatusCode();
                        else
                            statusCode = -1;
                    }
                }
                // Any status other than the 401 handled above goes to parsing unchanged; with a
                // null callback the reply is dropped, as for crash reports and callUrl.
                if (callback != null){
                    // String replies skip Gson, and the unchecked cast holds because objClass is
                    // String here; the try also catches exceptions thrown inside the caller's
                    // onSuccess and reports them to onFailure with the current status.
                    if (objClass == String.class){
                        try {
                            callback.onSuccess((T)output);
                        }catch (Throwable e){
                            callback.onFailure(statusCode, e);
                        }
                    }else{
                        try{
                            // A JSON syntax or type error, or an exception from onSuccess itself,
                            // goes to onFailure with the HTTP status, so a 200 with a bad body
                            // reaches the caller as a failure with code 200.
                            T json  = GsonHelper.getCustomGson().fromJson(output, objClass);
                            callback.onSuccess(json);
                        }catch (Throwable e){
                            callback.onFailure(statusCode, e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Integer statusCode, Throwable error) {
                // A missing status code is reported as 0, because Callback takes a primitive int.
                if (callback != null) callback.onFailure(statusCode != null ? statusCode : 0, error);
            }

            @Override
            public void onNoNetwork() {
                if (callback != null) callback.onNoNetwork();
            }
        };
        return RemoteFunction.getInstance().enqueueSimpleRequest(context, url,
                inputs, jsonParams, requestMode, remoteCallback, blockThread, includeCustomHeaders);
    }

    /**
     * Receives the parsed reply, the status and cause of a failure, or notice of no network;
     * onFailure can follow onSuccess when onSuccess throws.
     */
    public interface Callback<T>{
        void onSuccess(T output);
        void onFailure(int statusCode, Throwable error);
        void onNoNetwork();
    }

    /**
     * The wrappers from here on all run non-blocking and return nothing, so results arrive only
     * through the callback; the last argument sets whether custom headers are sent.
     */
    public static void getAllSuggestions(Context context, Object jsonParams, Callback<SuggestionListDirectResponseModel> callback){
        callWebService(context, getSuggestionsUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                SuggestionListDirectResponseModel.class, callback, false, true);
    }

    public static void getNativeVideoSuggestions(Context context, Object jsonParams, Callback<SuggestionListNativeVideoResponseModel> callback){
        callWebService(context, getNativeVideoSuggestionsUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                SuggestionListNativeVideoResponseModel.class, callback, false, true);
    }

    public static void getNativeBannerSuggestions(Context context, Object jsonParams, Callback<SuggestionListNativeBannerResponseModel> callback){
        callWebService(context, getNativeBannerSuggestionsUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                SuggestionListNativeBannerResponseModel.class, callback, false, true);
    }

    public static void getBannerSuggestions(Context context, Object jsonParams, Callback<SuggestionListBannerResponseModel> callback){
        callWebService(context, getBannerSuggestionsUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                SuggestionListBannerResponseModel.class, callback, false, true);
    }

    public static void sendTrackerReport(Context context, Object jsonParams, Callback<String> callback){
        callWebService(context, trackerReportUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                String.class, callback, false, true);
    }

    /**
     * Passes no callback and no custom headers, so nothing waits for or reads the crash report
     * reply.
     */
    public static void sendCrashReport(final Context context, final Object jsonParams){
        callWebService(context, crashReportUrl, null, jsonParams, RemoteFunction.RequestMode.POST_JSON,
                String.class, null, false, false);
    }

    /**
     * Sends a GET to any given URL and ignores the reply; no custom headers are added.
     */
    public static void callUrl(Context context, String url){
        callWebService(context, url, null, null, RemoteFunction.RequestMode.GET,
                String.class, null, false, false);
    }

    /**
     * Posts a JSON body such as {"newState":2} for newState 2; a null suggestionId throws a
     * NullPointerException from toString before any request is made.
     */
    public static void updateSuggestionState(Context context, UUID suggestionId, int newState, Callback<String> callback) {
        Map<String, Object> stateJsonParams = new HashMap<>();
        stateJsonParams.put("newState", newState);
        callWebService(context, getSuggestionSelectionUrl(suggestionId.toString()), null, stateJsonParams, RemoteFunction.RequestMode.POST_JSON,
                String.class, callback, false, true);
    }

    /**
     * Counts go as strings in the inputs map with GET mode, so doneCount 3 and doingCount 1 give
     * {"doneCount":"3","doingCount":"1"}; zoneId is left out entirely when null.
     */
    public static void getCachingStrategy(Context context, String zoneId, int doneCount, int doingCount, Callback<CachingValidityResponseModel> callback){
        Map<String, String> input = new HashMap<>();
        input.put("doneCount", String.valueOf(doneCount));
        input.put("doingCount", String.valueOf(doingCount));
        if (zoneId != null)
            input.put("zoneId", zoneId);
        callWebService(context, cachingStrategiesUrl, input, null, RemoteFunction.RequestMode.GET,
                CachingValidityResponseModel.class, callback, false, true);
    }


    /**
     * Sends the S2S params to the validation endpoint without custom headers and parses the reply
     * as S2SVerificationModel.
     */
    public static void checkS2S(Context context, Callback<S2SVerificationModel> callback, S2SRequestJsonParams s2SRequestJsonParams){
        callWebService(context, suggestionsValidationUrl, null, s2SRequestJsonParams, RemoteFunction.RequestMode.POST_JSON,
                S2SVerificationModel.class, callback, false, false);
    }
}
