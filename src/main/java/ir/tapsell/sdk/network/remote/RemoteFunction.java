/*
 * Sends the SDK's HTTP requests through one shared instance and passes the outcome to a
 * RemoteCallback. enqueueSimpleRequest wraps a request in a Callable that either takes a mocked
 * result from RemoteMocker or calls send. When a replay made with a fresh token is refused again,
 * the Callable clears the stored token, then picks the callback method. The Callable runs on the
 * caller's thread when blockThread is set, or else on a cached pool. getTokenOnThisThread uses the
 * blocking path and stores the body it gets back as the authorization key.
 */
package ir.tapsell.sdk.network.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.logger.Logger;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's HTTP requests, on the caller's thread or on a background pool.
 */
public class RemoteFunction {

    /**
     * Both modes add inputs to the query string; only POST_JSON also sends jsonParams as the body.
     */
    public enum RequestMode {
        GET, POST_JSON
    }

    private static final RemoteFunction instance = new RemoteFunction();
    /**
     * A cached pool has no upper bound, so each request that runs at the same time as others can
     * get its own thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static RemoteFunction getInstance() {
        return instance;
    }

    private RemoteFunction() {
    }

    public RemoteResultItem enqueueSimpleRequest(Context context, String url, Map<String, String> inputs, Object jsonParams,
                                                 RequestMode requestMode, RemoteCallback callback, boolean blockThread,
                                                 boolean includeCustomHeaders) {
        // For first attempts: replayedWithNewToken is false, so a 401 here never clears the stored
        // token.
        return enqueueSimpleRequest(context, url, inputs, jsonParams, requestMode, callback, blockThread, includeCustomHeaders, false);
    }

    /**
     * With blockThread the request runs on this thread and its result is returned; otherwise it
     * runs on the pool and null is returned. replayedWithNewToken marks the replay that follows a
     * token refresh: if the server refuses that fresh token too, it is dropped, so the next request
     * asks for a new one.
     */
    public RemoteResultItem enqueueSimpleRequest(final Context context, final String url, final Map<String, String> inputs,
                                                 final Object jsonParams, final RequestMode requestMode,
                                                 final RemoteCallback callback, boolean blockThread,
                                                 final boolean includeCustomHeaders, final boolean replayedWithNewToken) {
        Callable<RemoteResultItem> request = new Callable<RemoteResultItem>() {
            @Override
            public RemoteResultItem call() {
                // A mocked URL never reaches send, so it skips both the network check and the
                // connection.
                RemoteResultItem result = RemoteMocker.getInstance().isUrlMocked(url)
                        ? RemoteMocker.getInstance().getMockedResult(url)
                        : send(context, url, inputs, jsonParams, requestMode, includeCustomHeaders);
                // The status code is a boxed value that can be null, for example for an exception
                // result, so it is checked before being compared with 401.
                boolean unauthorized = result.getStatusCode() != null && result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
                if (replayedWithNewToken && unauthorized) {
                    TapsellSharedPreferences.getInstance().setAuthorizationKey(context, null);
                }
                if (callback != null) {
                    if (result.isFailedToConnect()) {
                        callback.onNoNetwork();
                    } else if (result.isSuccessful() || unauthorized) {
                        callback.onSuccess(result.getStatusCode(), result.getResponse());
                    } else {
                        callback.onFailure(result.getStatusCode(), result.getError());
                    }
                }
                return result;
            }
        };
        // On the blocking path an exception from the mocker or the callback becomes an
        // ExceptionResult instead of reaching the caller.
        if (blockThread) {
            try {
                return request.call();
            } catch (Exception e) {
                return RemoteResultItem.ExceptionResult(e);
            }
        }
        // The returned Future is not kept, so a pooled caller learns the outcome only through the
        // callback.
        threadPool.submit(request);
        return null;
    }

    private RemoteResultItem send(Context context, String url, Map<String, String> inputs, Object jsonParams,
                                  RequestMode requestMode, boolean includeCustomHeaders) {
        // Without a connected network no connection is opened at all.
        if (!isNetworkAvailable(context)) {
            return RemoteResultItem.NoNetwork();
        }
        try {
            StringBuilder fullUrl = new StringBuilder(url);
            if (inputs != null && !inputs.isEmpty()) {
                // The first pair uses '?' unless the URL already has a query. For example, a URL
                // ending in ?a=1 with the input b = "x y" becomes ?a=1&b=x+y. A null key or value
                // makes encode throw, and the catch below turns that into an exception result.
                char separator = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> input : inputs.entrySet()) {
                    fullUrl.append(separator).append(URLEncoder.encode(input.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(input.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
            // Both waits are limited to 30 seconds, and going past either one throws into the
            // catch below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (includeCustomHeaders) {
                for (Map.Entry<String, String> header : RequestHeaders.getHeaders(context).entrySet()) {
                    // Headers whose value is null are left out instead of being sent.
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // The body is written and its stream closed before getResponseCode, which is what
            // sends the request. A GET keeps the default method and ignores jsonParams.
            if (requestMode == RequestMode.POST_JSON) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(GsonHelper.getCustomGson().toJson(jsonParams).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Codes below 400 are read from the input stream and the rest from the error stream,
            // which can be null; the response then stays null.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = null;
            if (stream != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                stream.close();
                response = bytes.toString("UTF-8");
            }
            connection.disconnect();
            RemoteResultItem result = RemoteResultItem.httpResult(status, response);
            // A failed result gets an error naming the status and the URL, so onFailure has
            // something to report.
            if (!result.isSuccessful()) {
                result.setError(new RuntimeException("HTTP " + status + " from " + url));
            }
            return result;
        } catch (Throwable e) {
            Logger.LogError("Request to " + url + " failed: " + e);
            return RemoteResultItem.ExceptionResult(e);
        }
    }

    /**
     * Asks the server for a new token and stores it; the requests that follow send it.
     */
    public void getTokenOnThisThread(Context context) {
        // Blocking and with no callback, so the result comes back here; the custom headers are
        // sent with it.
        RemoteResultItem result = enqueueSimpleRequest(context, WebServices.tokenUrl, null, null, RequestMode.GET, null, true, true);
        if (result != null && result.isSuccessful() && result.getResponse() != null) {
            // trim drops the whitespace around the body, such as a trailing newline, before it is
            // stored.
            TapsellSharedPreferences.getInstance().setAuthorizationKey(context, result.getResponse().trim());
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can give null, which is treated as having no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
