/*
 * Checks that initializing twice registers only one connectivity receiver, and that a connectivity
 * broadcast makes the SDK store a network data cache time that was unset before.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;

public class NetworkDataTest extends SdkTestCase {

    @Test
    public void connectivityChangeAfterInitializeStoresTrafficSnapshot() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        TapsellCordova.initialize(app, "developer-key-1");
        // drainDbThread lets queued database work finish first, so the null check below is not
        // racing it.
        drainDbThread();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Two initialize calls still leave exactly one receiver for the connectivity action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        assertNull(TapsellSharedPreferences.getInstance().getNetworkDataCacheTime(app));

        app.sendBroadcast(change);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(TapsellSharedPreferences.getInstance().getNetworkDataCacheTime(app));
    }
}
