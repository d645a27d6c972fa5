/*
 * Appends one timestamped record for each doing or done event to the array kept by
 * TapsellDatabase, and counts the stored records by kind. Each write runs through
 * DatabaseHelper.runOnDbAccessThread and reads, copies, appends and stores the whole array.
 * Counting reads the stored array directly on the caller's thread.
 */
package ir.tapsell.sdk.utils;

import android.content.Context;

import ir.tapsell.sdk.TapsellDatabase;
import ir.tapsell.sdk.models.ClientDoneAndDoingRecordCache;

/**
 * Keeps the direct ads' doing and done records; their counts decide whether a caching strategy
 * still holds.
 */
public class ClientDoneAndDoingRecorder {

    public static void recordDoingState(Context context) {
        record(context, false);
    }

    public static void recordDoneState(Context context) {
        record(context, true);
    }

    private static void record(final Context context, final boolean done) {
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                ClientDoneAndDoingRecordCache[] records = TapsellDatabase.getInstance().getDoneDoingRecords(context);
                int count = records == null ? 0 : records.length;
                // The copy is one longer than the stored array. Three stored records give a new
                // array of four, with the new record at index 3, and a null array gives an array
                // of one.
                ClientDoneAndDoingRecordCache[] updated = new ClientDoneAndDoingRecordCache[count + 1];
                for (int i = 0; i < count; i++) {
                    updated[i] = records[i];
                }
                updated[count] = new ClientDoneAndDoingRecordCache(done, System.currentTimeMillis());
                TapsellDatabase.getInstance().setDoneDoingRecords(context, updated);
            }
        });
    }

    public static int getDoingCount(Context context) {
        return count(context, false);
    }

    public static int getDoneCount(Context context) {
        return count(context, true);
    }

    private static int count(Context context, boolean done) {
        ClientDoneAndDoingRecordCache[] records = TapsellDatabase.getInstance().getDoneDoingRecords(context);
        int count = 0;
        // Nothing stored counts as zero of either kind.
        if (records != null) {
            for (ClientDoneAndDoingRecordCache record : records) {
                // Each record counts toward exactly one kind: done when true, and doing when
                // false.
                if (record.isDone() == done) {
                    count++;
                }
            }
        }
        return count;
    }
}
