package ir.tapsell.sdk.streamCacher.file;

/**
 * Generates name for cache files by source url.
 **/

public interface FileNameGenerator {
    /**
     * A given url should always yield the same name, or its cached file cannot be found again.
     */
    String generate(String url);
}
