package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;

import java.util.Collections;

import ir.tapsell.sdk.core.TapsellTrackerThread;
import ir.tapsell.sdk.network.remotemodels.submodels.DirectAdSuggestion;

public class TrackerTest extends SdkTestCase {

    @Test
    public void installOfTrackedAppIsReportedOnce() throws Exception {
        DirectAdSuggestion ad = NetworkTest.videoSuggestions(app).get(0);
        String id = ad.getSuggestionId().toString();
        PackageInfo advertised = new PackageInfo();
        advertised.packageName = "com.example.advertised";
        advertised.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(advertised);

        ad.reportAdIsDoing(app);
        await(() -> server.trackerReports().contains(id) && storedChecks() == 0);
        Long firstRound = TapsellSharedPreferences.getInstance().getLastTrackerReportTime(app);

        // The done report stores the check again, but a round ran moments ago: it waits.
        ad.reportAdIsDone(app, null);
        await(() -> server.states(id).contains(4) && storedChecks() == 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TapsellTrackerThread) {
                thread.join(); // a round it would start queues its work before ending
            }
        }
        drainDbThread();
        assertEquals(firstRound, TapsellSharedPreferences.getInstance().getLastTrackerReportTime(app));
        assertEquals(1, Collections.frequency(server.trackerReports(), id));
    }

    private int storedChecks() {
        return TapsellDatabase.getInstance().getCheckAppInstallationItems(app).length;
    }
}
