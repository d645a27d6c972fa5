package ir.tapsell.sdk.streamCacher.file;

import java.io.File;
import java.io.IOException;

/**
 * Manages cache size on disk.
 */
public interface DiskUsage {

    /**
     * Touch file to indicate it's last usage.
     *
     * @param file    to touch
     * @throws IOException if some error happened
     */
    void touch(File file) throws IOException;
}
