package ir.tapsell.sdk.networkcacheutils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bounds a cache directory to its newest files.
 */
public class CacheManager {

    /**
     * Keeps the maxCount most recently modified files of the directory and deletes the others.
     */
    public static void cleanDir(File directory, int maxCount) {
        File[] files = directory.listFiles();
        if (files == null || files.length <= maxCount) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = maxCount; i < files.length; i++) {
            files[i].delete();
        }
    }
}
