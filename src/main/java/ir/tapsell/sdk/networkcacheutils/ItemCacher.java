/*
 * Stores a list as one UTF-8 JSON array written with the SDK's custom Gson, and reads it back as
 * an array of the class the caller names. Each save replaces everything the file held.
 */
package ir.tapsell.sdk.networkcacheutils;

import android.content.Context;

import ir.tapsell.sdk.utils.GsonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps a list of items in a file as one JSON array.
 */
public class ItemCacher {

    /**
     * Null when the file does not exist.
     */
    public static <T> T[] getItemsFromFile(Context context, File file, Class<T[]> arrayClass) throws IOException {
        // A missing file gives null, while a file holding [] gives an empty array, so callers can
        // tell the two apart.
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GsonHelper.getCustomGson().fromJson(reader, arrayClass);
        }
    }

    public static <T> void saveItemsToFile(Context context, File file, List<T> items) throws IOException {
        // FileOutputStream truncates the file first, so the whole list is rewritten each time. The
        // writer is closed even when writing fails, and the IOException still reaches the caller.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GsonHelper.getCustomGson().toJson(items, writer);
        }
    }
}
