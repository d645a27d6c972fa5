/*
 * Receives an HTTP response, a failure whose status may be null, or no network.
 */
package ir.tapsell.sdk.network.remote;

public interface RemoteCallback {
    void onSuccess(int statusCode, String response);
    void onFailure(Integer statusCode, Throwable error);
    void onNoNetwork();
}
