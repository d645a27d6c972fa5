/*
 * Calls WebServices methods directly against the test server and checks what reaches the callback.
 * The tests cover parsed suggestions, a token fetch after refusals, mocked URLs overriding the
 * server, failure and no-network paths, native suggestion parsing, and server-side state changes.
 * Answer records whichever callback fired and sets arrived. call starts a request and waits in
 * await until that flag is set. videoSuggestions sets a developer key first; other tests here and
 * in RequestQueueTest reuse it to get real suggestions.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import ir.tapsell.sdk.network.remote.RemoteMocker;
import ir.tapsell.sdk.network.remote.RemoteResultItem;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.network.remotemodels.CachingValidityResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListDirectResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListNativeBannerResponseModel;
import ir.tapsell.sdk.network.remotemodels.SuggestionListNativeVideoResponseModel;
import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;
import ir.tapsell.sdk.network.remotemodels.submodels.S2SVerificationModel;
import ir.tapsell.sdk.network.requestmodels.S2SRequestJsonParams;
import ir.tapsell.sdk.network.requestmodels.VideoSuggestionsListRequest;

public class NetworkTest extends SdkTestCase {

    /** The one answer a WebServices call gives its callback. */
    static final class Answer<T> implements WebServices.Callback<T> {
        volatile T output;
        volatile Integer failure;
        volatile boolean noNetwork, arrived;
        public void onSuccess(T output) { this.output = output; arrived = true; }
        public void onFailure(int statusCode, Throwable error) { failure = statusCode; arrived = true; }
        public void onNoNetwork() { noNetwork = true; arrived = true; }
    }

    /**
     * Runs the call with a fresh Answer and returns only once one of its callbacks has fired.
     */
    static <T> Answer<T> call(Consumer<Answer<T>> webService) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        webService.accept(answer);
        await(() -> answer.arrived);
        return answer;
    }

    static VideoSuggestionsListRequest request(String zoneId) {
        VideoSuggestionsListRequest request = new VideoSuggestionsListRequest();
        request.setZoneId(zoneId);
        request.setClientRequestedCacheType(2);
        return request;
    }

    /** Suggestions the server serves an initialized app for "video-zone". */
    static List<DirectAdSuggestion> videoSuggestions(Context app) throws InterruptedException {
        // The suggestion request needs a developer key, so it is set before calling.
        TapsellSharedPreferences.getInstance().setDeveloperKey(app, "developer-key-1");
        Answer<SuggestionListDirectResponseModel> answer =
                call(cb -> WebServices.getAllSuggestions(app, request("video-zone"), cb));
        return answer.output.getSuggestions();
    }

    @Test
    public void refusedRequestFetchesTokenAndIsReplayed() throws Exception {
        TapsellSharedPreferences prefs = TapsellSharedPreferences.getInstance();
        assertNull(prefs.getAuthorizationKey(app));
        // Refusals are counted before the call, so the later comparison shows the request was
        // refused at least once before it succeeded with the fetched key.
        int refused = server.unauthorizedAnswers();

        List<DirectAdSuggestion> suggestions = videoSuggestions(app);

        // The server serves two suggestions for video-zone, and the first one tracks
        // com.example.advertised.
        assertEquals(2, suggestions.size());
        assertEquals("com.example.advertised", suggestions.get(0).getTracker().getPackageName());
        assertTrue(server.unauthorizedAnswers() > refused);
        assertNotNull(prefs.getAuthorizationKey(app));
    }

    @Test
    public void mockedUrlAnswersInsteadOfServer() throws Exception {
        // The server would answer sendRequest false (doing 1 <= done 3) and validity 60000.
        RemoteMocker.getInstance().mockURL(server.rootUrl() + "/strategies/caching",
                RemoteResultItem.httpResult(200, "{\"sendRequest\":true,\"validityInMillis\":5}"));

        Answer<CachingValidityResponseModel> answer =
                call(cb -> WebServices.getCachingStrategy(app, "video-zone", 3, 1, cb));

        // sendRequest true and validity 5 can only come from the mocked body, which shows that the
        // mock was used in place of the live answer.
        assertTrue(answer.output.isSendRequest());
        assertEquals(5, answer.output.getValidityInMillis());
    }

    @Test
    public void failuresReachTheMatchingCallback() throws Exception {
        String url = server.rootUrl() + "/strategies/caching";
        // A 500 mock makes the failure callback fire with that status code.
        RemoteMocker.getInstance().mockURL(url, RemoteResultItem.httpResult(500, null));
        assertEquals(Integer.valueOf(500), strategy().failure);
        // Mocking the same URL again replaces the earlier result, here with the no-network
        // callback.
        RemoteMocker.getInstance().mockURL(url, RemoteResultItem.NoNetwork());
        assertTrue(strategy().noNetwork);

        // Clearing the active network makes the suggestions call report no network without any
        // mock.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Answer<SuggestionListDirectResponseModel> offline =
                call(cb -> WebServices.getAllSuggestions(app, request("video-zone"), cb));
        assertTrue(offline.noNetwork);
    }

    private Answer<CachingValidityResponseModel> strategy() throws InterruptedException {
        // Both numbers are 0 because each call made through this helper is mocked and the mock
        // decides the answer.
        return call(cb -> WebServices.getCachingStrategy(app, "video-zone", 0, 0, cb));
    }

    @Test
    public void nativeSuggestionsAreParsedAsAppInstallations() throws Exception {
        TapsellSharedPreferences.getInstance().setDeveloperKey(app, "developer-key-1");

        Answer<SuggestionListNativeVideoResponseModel> video =
                call(cb -> WebServices.getNativeVideoSuggestions(app, request("native-zone"), cb));
        Answer<SuggestionListNativeBannerResponseModel> banner =
                call(cb -> WebServices.getNativeBannerSuggestions(app, request("native-zone"), cb));

        // Rates are compared with zero tolerance; 4.5 and 4.0 are exact in float, so they must
        // parse to exactly these values.
        assertEquals(4.5f, video.output.getSuggestions().get(0).getCreative().getRate(), 0f);
        assertTrue(video.output.getSuggestions().get(0).isAppInstallation());
        assertEquals(4.0f, banner.output.getSuggestions().get(0).getCreative().getRate(), 0f);
        assertTrue(banner.output.getSuggestions().get(0).isAppInstallation());
    }

    @Test
    public void serverRecordsRewardStateAndCrashReports() throws Exception {
        DirectAdSuggestion ad = videoSuggestions(app).get(0);
        S2SRequestJsonParams params = new S2SRequestJsonParams();
        // The S2S check identifies the ad by its suggestion id as text.
        params.setSuggestionId(ad.getSuggestionId().toString());

        Answer<S2SVerificationModel> before = call(cb -> WebServices.checkS2S(app, cb, params));
        // State 4 is sent between the two checks, after which the server reports the suggestion as
        // verified. The explicit type argument is needed because nothing else fixes the Answer's
        // type.
        NetworkTest.<String>call(cb -> WebServices.updateSuggestionState(app, ad.getSuggestionId(), 4, cb));
        Answer<S2SVerificationModel> after = call(cb -> WebServices.checkS2S(app, cb, params));

        assertFalse(before.output.isVerified());
        assertTrue(after.output.isVerified());

        // A random marker lets the test find its own report among any others the server holds.
        String marker = "crash-" + UUID.randomUUID();
        // sendCrashReport takes no callback, so the test polls the server's stored reports
        // instead.
        WebServices.sendCrashReport(app, Map.of("message", marker));
        await(() -> server.crashReports().stream().anyMatch(body -> body.contains(marker)));
    }
}
