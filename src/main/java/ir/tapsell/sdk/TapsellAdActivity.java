/*
 * Plays one ad's video full screen. It reads the ad and show options from the intent extras set by
 * TapsellAd.show, applies orientation and immersive flags, and plays the downloaded file for a
 * cached ad or the creative's URL for a streamed one. On create it removes the ad from the
 * in-memory and database caches, reports the ad as being shown and announces it opened. The
 * completion listener, back handling and onDestroy share the completed and showFinishedReported
 * flags. As a result, show finished is sent once, with completed true only when the video reached
 * its end. onDestroy then always announces the ad closed.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ir.tapsell.sdk.core.TapsellEventBus;
import ir.tapsell.sdk.utils.DatabaseHelper;

import java.io.File;

/**
 * The full-screen screen that plays a video ad, started by TapsellAd.show.
 */
public class TapsellAdActivity extends Activity {
    /**
     * Package-private keys shared with TapsellAd.show, which puts the ad and options under them.
     */
    static final String EXTRA_AD = "tapsell_ad";
    static final String EXTRA_OPTIONS = "tapsell_show_options";

    /**
     * Message of the leave dialog; the two constants below are its leave and keep-watching button
     * labels.
     */
    private static final String leave_dialog_text = "اگر تبلیغ را نیمه‌کاره ببندید، جایزه‌ای نمی‌گیرید. خارج می‌شوید؟";
    private static final String leave_dialog_positive = "خروج";
    private static final String leave_dialog_negative = "ادامه تماشا";

    private TapsellAd ad;
    private TapsellShowOptions options;
    private VideoView videoView;
    /**
     * Set only by the completion listener. Once true, back finishes without asking and show
     * finished carries completed true.
     */
    private boolean completed = false;
    /**
     * Guards against a second show-finished report from onDestroy after completion has already
     * sent one.
     */
    private boolean showFinishedReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (TapsellAd) getIntent().getSerializableExtra(EXTRA_AD);
        options = (TapsellShowOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        // An intent without options falls back to default options instead of failing on the calls
        // below.
        if (options == null) {
            options = new TapsellShowOptions();
        }
        if (options.getRotationMode() == TapsellShowOptions.ROTATION_LOCKED_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (options.getRotationMode() == TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (options.isImmersiveMode()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                completed = true;
                // Passes a null second argument and reports the ad as done before show finished
                // goes out.
                ad.getAd().reportAdIsDone(TapsellAdActivity.this, null);
                reportShowFinished();
                finish();
            }
        });
        // A cached ad plays its downloaded file; a streamed ad plays the creative's URL directly.
        if (ad.getVideoPath() != null) {
            videoView.setVideoURI(Uri.fromFile(new File(ad.getVideoPath())));
        } else {
            videoView.setVideoURI(Uri.parse(ad.getAd().getCreative().getVideoUrl()));
        }

        // A shown ad leaves the caches, so it is not shown twice.
        TapsellPlatformController.removeCachedAd(ad);
        // The database copy is removed on the db-access thread, where TapsellManager also reads
        // and writes TapsellDatabase.
        DatabaseHelper.runOnDbAccessThread(new Runnable() {
            @Override
            public void run() {
                TapsellDatabase.getInstance().removeCachedAd(getApplicationContext(), ad);
            }
        });

        // Playback starts before the doing report and the opened event, so onOpened arrives with
        // the video already started.
        videoView.start();
        ad.getAd().reportAdIsDoing(this);
        TapsellEventBus.getInstance().notifyAdOpened(ad);
    }

    /**
     * Before the video ends, back does nothing when disabled, asks first when the dialog is on,
     * and otherwise leaves at once without the reward.
     */
    @Override
    public void onBackPressed() {
        // The && binds tighter, so this reads as completed || (!showDialog && !backDisabled). For
        // example, with completed false, showDialog true and backDisabled false, the dialog opens.
        // With backDisabled true, neither branch runs and back is ignored.
        if (completed || !options.isShowDialog() && !options.isBackDisabled()) {
            finish();
        } else if (!options.isBackDisabled()) {
            new AlertDialog.Builder(this)
                    .setMessage(leave_dialog_text)
                    .setPositiveButton(leave_dialog_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(leave_dialog_negative, null)
                    .show();
        }
    }

    private void reportShowFinished() {
        if (!showFinishedReported) {
            showFinishedReported = true;
            TapsellEventBus.getInstance().notifyOnAdShowFinished(this, ad, completed);
        }
    }

    /**
     * Leaving before the end, by back or otherwise, reports the show as not completed.
     */
    @Override
    protected void onDestroy() {
        // If the screen closes early, completed is still false and the report below says not
        // completed. After completion the report was already sent, so the guard skips it.
        videoView.stopPlayback();
        reportShowFinished();
        TapsellEventBus.getInstance().notifyAdClosed(this, ad);
        // Tells the event bus the zone's ad has been shown, after closed has gone out.
        TapsellEventBus.getInstance().removeZoneListenerAfterAdShowingWasCalled(ad.getZoneId());
        super.onDestroy();
    }
}
