/*
 * Checks whether apps promoted by stored suggestions are now installed and reports each one found
 * to the server. runNewThreadIfNeeded starts a thread only when at least a day has passed since
 * the last recorded report and at least five minutes since the last thread was started. The thread
 * hands its work to DatabaseHelper's database thread: it reads the stored installation items,
 * checks installed packages for each type-1 tracker, and sends a report for each match. A
 * successful report deletes that item's row, and the report time is stored once the loop ends.
 */
package ir.tapsell.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;

import ir.tapsell.sdk.TapsellDatabase;
import ir.tapsell.sdk.TapsellSharedPreferences;
import ir.tapsell.sdk.logger.ExceptionUtils;
import ir.tapsell.sdk.models.CheckAppInstallationItem;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.utils.DatabaseHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TapsellTrackerThread extends Thread {
    /**
     * 86,400,000 ms is 24 hours.
     */
    private static final long MIN_INTERVAL_BETWEEN_SERVER_REPORTS = 86400000L;
    /**
     * 300,000 ms is 5 minutes.
     */
    private static final long MIN_INTERVAL_BETWEEN_INSTANTIATIONS = 300000L;

    /**
     * Starts at 0, so the first call in a process always passes the instantiation gate.
     */
    private static Long lastInstantiation = 0L;
    private Context context;

    public TapsellTrackerThread(Context context) {
        this.context = context;
    }

    public static synchronized void runNewThreadIfNeeded(Context context) {
        Long lastTrackerReportTime = TapsellSharedPreferences.getInstance().getLastTrackerReportTime(context);
        // A null time means nothing has been recorded yet and passes; if the last report was at T,
        // a call at T plus 23 hours is skipped and one at T plus 24 hours goes on.
        if (lastTrackerReportTime == null || lastTrackerReportTime + MIN_INTERVAL_BETWEEN_SERVER_REPORTS <= new Date().getTime()) {
            if (lastInstantiation + MIN_INTERVAL_BETWEEN_INSTANTIATIONS <= new Date().getTime()) {
                TapsellTrackerThread trackerThread = new TapsellTrackerThread(context);
                // Stamped before start, so another call within five minutes will not start a
                // second thread.
                lastInstantiation = new Date().getTime();
                trackerThread.start();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stamped again when the database work begins, so the 5-minute gate counts
                    // from here.
                    lastInstantiation = new Date().getTime();
                    CheckAppInstallationItem[] items = TapsellDatabase.getInstance().getCheckAppInstallationItems(context);
                    if (items == null || items.length == 0) {
                        // Returning here skips storing the report time, so the daily gate stays
                        // open and a new thread may start five minutes later.
                        return;
                    }
                    for (CheckAppInstallationItem item : items) {
                        // Items missing a tracker, tracker type, suggestion id or call-to-action
                        // id are skipped.
                        if (item != null && item.getTracker() != null && item.getTracker().getType() != null && item.getSuggestionId() != null && item.getCallToActionId() != null) {
                            if (item.getTracker().getType() == 1) {
                                // A null minimum version becomes 0, so any installed version of
                                // the package matches.
                                int version = item.getTracker().getMinVersion() == null ? 0 : item.getTracker().getMinVersion();
                                checkForPackageExistenceAndUpdateServer(version, item.getTracker().getPackageName(), item.getSuggestionId(), item.getCallToActionId());
                            }
                        }
                    }
                    // Stored once the reports have been sent off, whatever their outcome; items
                    // whose report fails stay in the database and are checked again after the next
                    // 24-hour gate.
                    TapsellSharedPreferences.getInstance().setLastTrackerReportTime(context, new Date().getTime());
                } catch (Throwable e) {
                    // If anything throws, the report time is not stored, so the daily gate stays
                    // open.
                    ExceptionUtils.sendStackTraceToLog(e);
                }
            }
        });
    }

    private void checkForPackageExistenceAndUpdateServer(int minVersion, String packageName, UUID suggestionId, UUID callToActionId) {
        // Flags 0 asks for no extra package details; only packageName and versionCode are read.
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : packs) {
            // The first package with a matching name and a high enough versionCode triggers one
            // report, and the search stops.
            if (pi.packageName.equals(packageName) && pi.versionCode >= minVersion) {
                sendJobDone(suggestionId, callToActionId);
                return;
            }
        }
    }

    private void sendJobDone(final UUID suggestionId, final UUID callToActionId) {
        Map<String, Object> data = new HashMap<>();
        data.put("suggestionId", suggestionId);
        data.put("callToActionId", callToActionId);

        WebServices.sendTrackerReport(context, data, new WebServices.Callback<String>() {
            @Override
            public void onSuccess(String response) {
                DatabaseHelper.runOnDbAccessThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is removed by suggestion id alone, on the database thread.
                        TapsellDatabase.getInstance().removeCheckAppInstallation(context, suggestionId);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // nothing
            }

            @Override
            public void onNoNetwork() {
                // nothing
            }
        });

    }

}
