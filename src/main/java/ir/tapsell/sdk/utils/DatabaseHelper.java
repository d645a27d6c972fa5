/*
 * Keeps SDK data in a SQLite database with two tables: string key-value pairs, and ads stored as
 * Gson JSON with one row per suggestion id. All callers share one lazily created instance built
 * from the application context. Its reads and writes are synchronized on that instance. The Long
 * and boolean accessors store their values as text through the same key-value methods. A
 * single-thread executor lets callers queue database work off their own thread, and it runs in the
 * order submitted.
 */
package ir.tapsell.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.logger.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's SQLite store behind TapsellDatabase: a key-value table, and the cached ads as JSON
 * keyed by suggestion id. Work on it is queued on one background thread, in order.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper uses this name and version; raising the version makes the framework call
     * onUpgrade, which leaves tables and rows as they are.
     */
    private static final String DATABASE_NAME = "tapsell.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_KEY_VALUES = "key_values";
    private static final String TABLE_CACHED_ADS = "cached_ads";

    /**
     * Set on the first getInstance call, under the class lock that getInstance holds.
     */
    private static DatabaseHelper instance;
    /**
     * Has one worker thread, so tasks handed to runOnDbAccessThread never overlap.
     */
    private static final ExecutorService dbAccessThread = Executors.newSingleThreadExecutor();

    /**
     * The application context keeps the singleton from holding the first caller's Activity; later
     * calls ignore their context argument.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Tasks run one after another on the same thread, so queued reads see earlier writes. A task
     * that throws is logged and the next one still runs.
     */
    public static void runOnDbAccessThread(final Runnable task) {
        dbAccessThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Errors as well as exceptions are caught, so the single worker thread stays
                    // alive for queued tasks.
                    ExceptionUtils.sendStackTraceToLog(t);
                }
            }
        });
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each key has at most one row and CONFLICT_REPLACE inserts
        // overwrite it.
        db.execSQL("CREATE TABLE " + TABLE_KEY_VALUES + " (key TEXT PRIMARY KEY, value TEXT)");
        // suggestion_id is the primary key and ad is NOT NULL, so each suggestion is cached at
        // most once and always has JSON.
        db.execSQL("CREATE TABLE " + TABLE_CACHED_ADS + " (suggestion_id TEXT PRIMARY KEY, ad TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null value removes the key.
     */
    public synchronized void insertOrReplaceKeyValue(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        if (value == null) {
            db.delete(TABLE_KEY_VALUES, "key = ?", new String[]{key});
        } else {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // CONFLICT_REPLACE drops the old row for the key, so putting "a"="1" and then "a"="2"
            // leaves one row holding "2".
            db.insertWithOnConflict(TABLE_KEY_VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public synchronized String getValue(String key, String defaultValue) {
        // Reads only the value column; the cursor has zero or one row because key is unique.
        Cursor cursor = getReadableDatabase().query(TABLE_KEY_VALUES, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // An absent key yields defaultValue, and a present row yields its stored text.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } finally {
            // Closing in finally releases the cursor even if reading throws.
            cursor.close();
        }
    }

    public void insertOrReplaceKeyLongValue(String key, Long value) {
        // Stores 42 as the text "42"; a null Long deletes the key through insertOrReplaceKeyValue.
        insertOrReplaceKeyValue(key, value == null ? null : String.valueOf(value));
    }

    public Long getLongValue(String key, Long defaultValue) {
        String value = getValue(key, null);
        // Long.valueOf throws NumberFormatException when the stored text is not a whole number,
        // for example "true" written by the boolean setter under the same key.
        return value == null ? defaultValue : Long.valueOf(value);
    }

    public void insertOrReplaceKeyBooleanValue(String key, boolean value) {
        insertOrReplaceKeyValue(key, String.valueOf(value));
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getValue(key, null);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public synchronized TapsellAd[] getCachedAds() {
        List<TapsellAd> ads = new ArrayList<>();
        // With no selection or ordering, every cached row is read in the order SQLite returns it.
        Cursor cursor = getReadableDatabase().query(TABLE_CACHED_ADS, new String[]{"ad"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Each row is parsed with the same shared Gson that cacheNewAd used to write it.
                ads.add(GsonHelper.getCustomGson().fromJson(cursor.getString(0), TapsellAd.class));
            }
        } finally {
            cursor.close();
        }
        // Returns an empty array, not null, when nothing is cached.
        return ads.toArray(new TapsellAd[0]);
    }

    /**
     * An ad with the same suggestion id replaces the stored one.
     */
    public synchronized void cacheNewAd(TapsellAd ad) {
        ContentValues values = new ContentValues();
        // The key is the inner ad's suggestion id as text, which is the same form removeCachedAd
        // matches on.
        values.put("suggestion_id", String.valueOf(ad.getAd().getSuggestionId()));
        values.put("ad", GsonHelper.getCustomGson().toJson(ad));
        getWritableDatabase().insertWithOnConflict(TABLE_CACHED_ADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeCachedAd(TapsellAd ad) {
        // Deletes the row whose id equals this ad's suggestion id; an ad that was never stored
        // deletes nothing.
        getWritableDatabase().delete(TABLE_CACHED_ADS, "suggestion_id = ?", new String[]{String.valueOf(ad.getAd().getSuggestionId())});
    }
}
