/*
 * Describes where cached files go and how many may be kept, as a directory paired with a count.
 * Two presets are given: a "videos" folder under the app's files directory and the app's cache
 * directory, each with a count of 10.
 */
package ir.tapsell.sdk.networkcacheutils;

import android.content.Context;

import ir.tapsell.sdk.logger.Logger;

import java.io.File;

public class FileCache {
    public FileCache() {
    }

    public static CacheOptions getVideoCacheOptions(Context context) {
        CacheOptions options = null;
        if (context == null) {
            // Logs and returns null, so callers must handle a missing options object.
            Logger.LogError("null context for cache options");
        } else {
            // The count travels with the directory into InternetCacher, which passes it to
            // CacheManager.cleanDir after downloads.
            options = new CacheOptions(new File(context.getFilesDir(), "videos"), 10);
        }

        return options;
    }

    public static class CacheOptions {
        public File directory;
        public int maxCount;

        public CacheOptions() {
        }

        public CacheOptions(File dir, int maxCount) {
            this.directory = dir;
            this.maxCount = maxCount;
        }

        /**
         * The context is dereferenced without a check, so it must be non-null.
         */
        public static CacheOptions getDefault(Context context) {
            CacheOptions options = new CacheOptions();
            options.setDirectory(context.getCacheDir());
            options.setMaxCount(10);
            return options;
        }

        public File getDirectory() {
            return directory;
        }

        public void setDirectory(File directory) {
            this.directory = directory;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }
    }

}
