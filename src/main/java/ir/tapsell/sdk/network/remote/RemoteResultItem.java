/*
 * Outcome of one remote call, built by the factories in one of three shapes: an HTTP status with
 * body, a caught exception, or a no-network marker. failedToConnect tells the no-network case
 * apart from an exception, since both carry a null status.
 */
package ir.tapsell.sdk.network.remote;

public class RemoteResultItem {
    private boolean failedToConnect;
    private Integer statusCode;
    private String response;
    private Throwable error;

    public boolean isFailedToConnect() {
        return failedToConnect;
    }

    public void setFailedToConnect(boolean failedToConnect) {
        this.failedToConnect = failedToConnect;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * Any status below 400 counts, so 302 succeeds and 404 does not. Results from NoNetwork and
     * ExceptionResult are never successful because their status is null.
     */
    public boolean isSuccessful() {
        return this.statusCode != null && this.statusCode < 400;
    }

    public static RemoteResultItem NoNetwork() {
        RemoteResultItem item = new RemoteResultItem();
        item.error = new RuntimeException("No Network");
        item.failedToConnect = true;
        item.response = null;
        item.statusCode = null;

        return item;
    }

    public static RemoteResultItem httpResult(int statusCode, String response) {
        RemoteResultItem item = new RemoteResultItem();
        item.error = null;
        item.failedToConnect = false;
        item.response = response;
        item.statusCode = statusCode;

        return item;
    }

    /**
     * failedToConnect stays false here, unlike NoNetwork, which is how the two null-status shapes
     * are told apart.
     */
    public static RemoteResultItem ExceptionResult(Throwable e) {
        RemoteResultItem item = new RemoteResultItem();
        item.error = e;
        item.failedToConnect = false;
        item.response = null;
        item.statusCode = null;

        return item;
    }
}
