package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ir.tapsell.sdk.network.remotemodels.submodels.BaseAdSuggestion;

import java.util.Arrays;

public class ShowAdTest extends SdkTestCase {
    private Activity host;
    private String adId;

    @Before
    public void requestAnAd() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TapsellCordova.initialize(host, "developer-key-1");
        TapsellCordova.requestAd(host, "video-zone", true);
        adId = awaitEvent("onAdAvailable video-zone ").substring("onAdAvailable video-zone ".length());
        events.clear();
    }

    private ActivityController<TapsellAdActivity> show(boolean backDisabled, boolean showDialog) throws InterruptedException {
        TapsellCordova.showAd(host, adId, backDisabled, true, TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE, showDialog);
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        ActivityController<TapsellAdActivity> screen = Robolectric.buildActivity(TapsellAdActivity.class, started[0]).setup();
        awaitEvent("onOpened");
        return screen;
    }

    private void close(ActivityController<TapsellAdActivity> screen) throws InterruptedException {
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        awaitEvent("onClosed");
    }

    @Test
    public void adPlayedToTheEndIsRewardedReportedAndGone() throws Exception {
        ActivityController<TapsellAdActivity> screen = show(false, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        assertTrue((screen.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        endVideo(screen);
        close(screen);

        assertEquals(Arrays.asList("onOpened " + adId + " " + adId, "onAdShowFinished video-zone " + adId + " true true",
                "onClosed " + adId + " " + adId), events);
        await(() -> server.states(adId).equals(Arrays.asList(BaseAdSuggestion.STATE_FILLED,
                BaseAdSuggestion.STATE_DOING, BaseAdSuggestion.STATE_DONE_AND_GET_REWARD)));
        assertEquals(0, TapsellDatabase.getInstance().getCachedAds(host).length);
        TapsellCordova.showAd(host, adId, false, false, 0, false);
        drainDbThread();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private void endVideo(ActivityController<TapsellAdActivity> screen) {
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void disabledBackDoesNothingWhileTheVideoPlays() throws Exception {
        ActivityController<TapsellAdActivity> screen = show(true, true);
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        endVideo(screen);
        close(screen);
        assertEquals("onAdShowFinished video-zone " + adId + " true true", eventStartingWith("onAdShowFinished"));
    }

    @Test
    public void backLeavesAtOnceWithoutTheDialog() throws Exception {
        ActivityController<TapsellAdActivity> screen = show(false, false);
        screen.get().onBackPressed();
        close(screen);
        assertEquals("onAdShowFinished video-zone " + adId + " false true", eventStartingWith("onAdShowFinished"));
    }

    @Test
    public void dialogAsksBeforeLeavingWithoutReward() throws Exception {
        ActivityController<TapsellAdActivity> screen = show(false, true);
        screen.get().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());

        screen.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        close(screen);
        assertEquals("onAdShowFinished video-zone " + adId + " false true", eventStartingWith("onAdShowFinished"));
        await(() -> server.states(adId).contains(BaseAdSuggestion.STATE_DOING));
        assertFalse(server.states(adId).contains(BaseAdSuggestion.STATE_DONE_AND_GET_REWARD));
    }

    @Test
    public void unknownAdIdOpensNothing() throws Exception {
        TapsellCordova.showAd(host, "no-such-ad", false, false, 0, false);
        drainDbThread();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }
}
