/*
 * Process-wide registry mapping URLs to canned results, so a caller can check isUrlMocked and use
 * getMockedResult in place of a real request. The single instance is created lazily behind a
 * one-permit semaphore with a second null check.
 */
package ir.tapsell.sdk.network.remote;

import ir.tapsell.sdk.logger.ExceptionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class RemoteMocker {
    private static final Semaphore instantiation_lock = new Semaphore(1);
    private static RemoteMocker instance = null;

    public static RemoteMocker getInstance() {
        if (instance == null) {
            try {
                instantiation_lock.acquire();
            } catch (Throwable ex) {
                ExceptionUtils.sendStackTraceToLog(ex);
            }

            if (instance == null)
                instance = new RemoteMocker();

            instantiation_lock.release();
        }

        return instance;
    }

    private RemoteMocker() {
    }

    /**
     * Keys must match exactly. Mocking a URL again replaces its result, and looking up an unmocked
     * URL returns null.
     */
    private final Map<String, RemoteResultItem> mockedUrls = Collections.synchronizedMap(new HashMap<>());

    public void mockURL(String url, RemoteResultItem result) {
        mockedUrls.put(url, result);
    }

    public boolean isUrlMocked(String url) {
        return mockedUrls.containsKey(url);
    }

    public RemoteResultItem getMockedResult(String url) {
        return mockedUrls.get(url);
    }

}
