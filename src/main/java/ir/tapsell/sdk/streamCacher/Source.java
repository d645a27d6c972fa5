package ir.tapsell.sdk.streamCacher;

/**
 * Source of data that can be opened at an offset, read and closed.
 */
public interface Source {
    /**
     * Must be called before read. The offset sets where reading begins.
     */
    void open(long offset) throws ProxyCacheException;
    void close() throws ProxyCacheException;
    long length() throws ProxyCacheException;
    int read(byte[] buffer) throws ProxyCacheException;
}
