/*
 * Shows one banner image at the size of a TapsellBannerType. The code constructor sets the view up
 * through TapsellBannerViewHelper and then asks WebServices for the zone's suggestions. The
 * callback takes the first suggestion, gets its image file through InternetCacher, decodes it and
 * posts the bitmap to the main thread, where the image view receives it and a size in pixels. Each
 * failure the callback sees is only logged, and the view stays empty.
 */
package ir.tapsell.sdk.bannerads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ir.tapsell.sdk.NoProguard;
import ir.tapsell.sdk.logger.Logger;
import ir.tapsell.sdk.network.remote.WebServices;
import ir.tapsell.sdk.network.remotemodels.SuggestionListBannerResponseModel;
import ir.tapsell.sdk.network.remotemodels.submodels.BannerAdSuggestion;
import ir.tapsell.sdk.network.requestmodels.RequestBannerAdSuggestionJsonParams;
import ir.tapsell.sdk.networkcacheutils.FileCache;
import ir.tapsell.sdk.networkcacheutils.InternetCacher;

import java.io.File;

/**
 * Shows one banner of a zone at its type's size. Created in code it fetches the banner at once;
 * from XML it only sets itself up.
 */
public class TapsellBannerView extends FrameLayout implements NoProguard {
    /**
     * Bound to the main looper because the image view may only be changed on the UI thread, while
     * the WebServices callback gives no such promise; showBanner is always posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only in initialize, and showBanner dereferences it, so initialize must have run before a
     * banner arrives.
     */
    private ImageView imageView;

    public TapsellBannerView(Context context, TapsellBannerType bannerType, String zoneId) {
        super(context);
        TapsellBannerViewHelper.initializeTapsellBannerView(this, context, null, 0);
        loadBanner(context, bannerType, zoneId);
    }

    public TapsellBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TapsellBannerViewHelper.initializeTapsellBannerView(this, context, attrs, 0);
    }

    public TapsellBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TapsellBannerViewHelper.initializeTapsellBannerView(this, context, attrs, defStyleAttr);
    }

    void initialize(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added with zero width and height, so the banner takes no space until showBanner gives it
        // its type's size.
        addView(imageView, new LayoutParams(0, 0));
    }

    private void loadBanner(final Context context, final TapsellBannerType bannerType, final String zoneId) {
        // fromValue yields null for an unknown number, so a null type is stopped here before
        // getValue would throw, and no request is sent.
        if (bannerType == null) {
            Logger.LogError("Unknown banner type for zone " + zoneId);
            return;
        }
        WebServices.getBannerSuggestions(context, new RequestBannerAdSuggestionJsonParams(zoneId, bannerType.getValue()),
                new WebServices.Callback<SuggestionListBannerResponseModel>() {
                    @Override
                    public void onSuccess(SuggestionListBannerResponseModel output) {
                        // The checks run in this order, so get(0) and getCreative are reached only
                        // on a non-empty list. Only the first suggestion is ever shown, and it
                        // must carry a creative.
                        if (output == null || output.getSuggestions() == null || output.getSuggestions().isEmpty()
                                || output.getSuggestions().get(0).getCreative() == null) {
                            Logger.LogError("No banner available for zone " + zoneId);
                            return;
                        }
                        BannerAdSuggestion suggestion = output.getSuggestions().get(0);
                        // The cached file is named after the suggestion, so a suggestion with id
                        // 42 is stored as banner_42.
                        File file = InternetCacher.getInstance().getFile(context, suggestion.getCreative().getBannerUrl(),
                                FileCache.CacheOptions.getDefault(context), "banner_" + suggestion.getSuggestionId());
                        // A missing file and a file that cannot be decoded both end as a null
                        // bitmap, so one check covers both.
                        final Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap == null) {
                            Logger.LogError("Banner image of zone " + zoneId + " could not be loaded");
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showBanner(bitmap, bannerType);
                            }
                        });
                        // Runs right after the post, so the fill is reported without waiting for
                        // the image to reach the screen.
                        suggestion.reportAdIsFilled(context);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        Logger.LogError("Banner request of zone " + zoneId + " failed (" + statusCode + ")");
                    }

                    @Override
                    public void onNoNetwork() {
                        Logger.LogError("No network for the banner of zone " + zoneId);
                    }
                });
    }

    private void showBanner(Bitmap bitmap, TapsellBannerType bannerType) {
        imageView.setImageBitmap(bitmap);
        LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        // The type's dp size is turned into pixels, so BANNER_320x50 on a screen of density 2.0
        // becomes 640 by 100 pixels.
        params.width = dpToPx(bannerType.getWidth());
        params.height = dpToPx(bannerType.getHeight());
        imageView.setLayoutParams(params);
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies the dp value by the display density, and the result is rounded
        // to the nearest pixel, so 50 dp at density 1.5 gives 75.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
