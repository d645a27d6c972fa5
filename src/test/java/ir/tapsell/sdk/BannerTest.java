/*
 * Robolectric tests for banner ads requested through TapsellCordova. Each requestBannerAd call
 * adds an overlay to the activity's content view, and the overlay holds a TapsellBannerView whose
 * first child is the ad image. The tests wait until the image has a drawable. They then check the
 * image size, the gravity that the codes give, the banner's entry in the view hierarchy dump, and
 * that the server recorded the filled state.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.tapsell.sdk.bannerads.TapsellBannerView;
import ir.tapsell.sdk.network.remotemodels.submodels.BaseAdSuggestion;
import ir.tapsell.sdk.utils.ViewUtils;

public class BannerTest extends SdkTestCase {

    /**
     * The banner of the n-th overlay that requestBannerAd added to the activity's content.
     */
    private static TapsellBannerView banner(Activity activity, int overlay) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Overlays sit under android.R.id.content in the order they were added, so index 0 belongs
        // to the first request.
        return (TapsellBannerView) ((ViewGroup) content.getChildAt(overlay)).getChildAt(0);
    }

    private static ImageView image(TapsellBannerView banner) {
        return (ImageView) banner.getChildAt(0);
    }

    @Test
    public void bannerShowsTheServersImageAtItsSizeWhereTheCodesSay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapsellCordova.initialize(activity, "developer-key-1");
        // Per the assertions below, the codes 2, 1, 4 place the banner at top right, and the image
        // is laid out at 320 by 100.
        TapsellCordova.requestBannerAd(activity, "banner-zone", 2, 1, 4);
        await(() -> banner(activity, 0) != null && image(banner(activity, 0)).getDrawable() != null);

        ImageView image = image(banner(activity, 0));
        assertEquals(320, image.getLayoutParams().width);
        assertEquals(100, image.getLayoutParams().height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner(activity, 0).getLayoutParams()).gravity);
        // The hierarchy dump lists the banner by class name with no view id.
        assertTrue(ViewUtils.getViewHierarchy(ViewUtils.getRootView(activity)).contains("[TapsellBannerView] no_id\n"));
        // Takes the first suggestion the server served for this zone, then waits for the server to
        // record it as filled.
        String suggestionId = server.served("banner-zone").get(0);
        await(() -> server.states(suggestionId).contains(BaseAdSuggestion.STATE_FILLED));
    }

    @Test
    public void unknownZoneLeavesTheBannerEmptyAndOtherCodesPlaceBanners() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapsellCordova.initialize(activity, "developer-key-1");
        TapsellCordova.requestBannerAd(activity, "unknown-zone", 1, 2, 3);
        TapsellCordova.requestBannerAd(activity, "banner-zone", 1, 5, 5);
        // Only the second overlay is waited on; the first, for the unknown zone, is then checked
        // to have stayed empty.
        await(() -> banner(activity, 1) != null && image(banner(activity, 1)).getDrawable() != null);

        // The unknown zone still gets an overlay and a banner, but its image never gets a
        // drawable.
        assertNull(image(banner(activity, 0)).getDrawable());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) banner(activity, 0).getLayoutParams()).gravity);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner(activity, 1).getLayoutParams()).gravity);
    }
}
