/*
 * Exception for stream cache failures; each constructor appends the fixed version suffix to its
 * message.
 */
package ir.tapsell.sdk.streamCacher;

/**
 * Exception thrown when proxy cache can't be processed.
 */
public class ProxyCacheException extends Exception {
    private static final String LIBRARY_VERSION = ". Version: 1.0.0";

    public ProxyCacheException(String message) {
        super(message +LIBRARY_VERSION);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message + LIBRARY_VERSION, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super("No explanation error" + LIBRARY_VERSION, cause);
    }
}
