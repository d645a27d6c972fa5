package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class RequestAdTest extends SdkTestCase {

    @Test
    public void cachedAdIsDownloadedThenAnnounced() throws Exception {
        TapsellCordova.initialize(app, "developer-key-1");
        TapsellCordova.requestAd(app, "video-zone", true);

        String event = awaitEvent("onAdAvailable video-zone ");
        String adId = event.substring("onAdAvailable video-zone ".length());
        File video = new File(new File(app.getFilesDir(), "videos"), adId);
        assertTrue(video.exists());
        assertEquals(1, TapsellDatabase.getInstance().getCachedAds(app).length);
        await(() -> server.states(adId).contains(5));
    }
}
