/*
 * Static helper that sets up a banner view by passing it the context through its initialize
 * method.
 */
package ir.tapsell.sdk.bannerads;

import android.content.Context;
import android.util.AttributeSet;

class TapsellBannerViewHelper {
    static void initializeTapsellBannerView(TapsellBannerView tapsellBannerView, Context context, AttributeSet attrs, int defaultAttr)
    {
        tapsellBannerView.initialize(context);
    }
}
