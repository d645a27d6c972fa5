package ir.tapsell.sdk.streamCacher.file;

import java.io.File;
import java.io.IOException;

/**
 * Implementation {@link DiskUsage} that has unlimited disk usage.
 *
 **/
public class UnlimitedDiskUsage implements DiskUsage {

    /**
     * Nothing is recorded or evicted here, so the cache size is never limited.
     */
    @Override
    public void touch(File file) throws IOException {
        // do nothing here
    }

}
