/*
 * Tests full-screen ads in Robolectric. A custom-layout image ad moves its content view into a
 * dialog when tapped and gets it back on a back press. A rewarded movie ad ignores back presses
 * until its movie has played through. Ad JSON from AdSites is rewritten by string replacement to
 * make the tap target enter full screen and to add a main/sub player config. play and
 * playShownMovie make the shadowed window, surface and media player behave so that the movie
 * actually runs, and AdShowTest uses play too. Progress is tracked through the beacons the server
 * logs and the listener events Events records.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import com.obrinia.android.FeedSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.ad.AdBackPressDialog;
import app.ad.CustomLayoutView;
import app.ad.VideoAdView;
import app.ad.VideoPlayer;
import standin.StandInServer;

/** Job 5: full screen is entered and closed; a rewarded video is shown, viewed through and closed. */
@RunWith(RobolectricTestRunner.class)
public class AdFullScreenTest {

    private static final String SLOT = "slot-full";

    /** An image ad whose tap enters full screen (hit FULL_SCREEN) and whose back press closes it (sub player CLOSE). */
    private static String fullScreenAd(int cid) {
        // Changes the first hit area's type from 2 to 3 and inserts a cr object in front of the
        // custom layout key. Both replaces must match the exact text AdSites.ad produces; if that
        // generator's formatting changes, the ad is silently left unchanged.
        return AdSites.imageAd(cid, SLOT, FiveAdFormat.CUSTOM_LAYOUT).replace("\"hit\":[{\"t\":2", "\"hit\":[{\"t\":3")
                .replace("\"cl\":", "\"cr\":{\"main\":{\"t\":0,\"ly\":{\"te\":false}},\"sub\":{\"t\":1}},\"cl\":");
    }

    /**
     * Walks the parent chain upward from view. It returns false for a detached view, and also when
     * ancestor is view itself, because the walk starts at the parent.
     */
    private static boolean within(View view, View ancestor) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** A rewarded movie ad (res/CID.mp4) whose sub player closes the full screen when the movie ends. */
    static String rewardAd(int cid, String slot) {
        // Inserts the same cr object as fullScreenAd but keeps the generated hit area type.
        return AdSites.movieAd(cid, slot, FiveAdFormat.VIDEO_REWARD)
                .replace("\"cl\":", "\"cr\":{\"main\":{\"t\":0,\"ly\":{\"te\":false}},\"sub\":{\"t\":1}},\"cl\":");
    }

    static StandInServer serveReward(String slot, String ad, int cid) throws Exception {
        // The mp4 path serves a short text body. The media player never decodes it, because play
        // registers a length for the source with ShadowMediaPlayer.
        return AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig(slot, FiveAdFormat.VIDEO_REWARD), ad),
                AdSites.BEACON, "", AdSites.HOST + "/res/" + cid + ".png", AdSites.png(),
                AdSites.HOST + "/res/" + cid + ".mp4", "a movie");
    }

    /**
     * Lets the movie view play as the platform would: Robolectric's windows stay hidden and its
     * texture views get no surface until told, and its media player plays a file it is given the
     * length of.
     */
    static void play(VideoAdView view, View inWindow, int lengthMs) {
        VideoPlayer player = (VideoPlayer) view.player;
        // ShadowMediaPlayer needs info registered for a source before it can play it; here the
        // duration is lengthMs and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.source.getDataSource()), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        // Makes the hidden window visible by calling ViewRootImpl's dispatchAppVisibility
        // reflectively on the root of inWindow.
        ReflectionHelpers.callInstanceMethod(inWindow.getRootView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Hands the loader a surface directly, in place of the callback a laid-out texture view
        // would receive.
        player.loader.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /** Plays the movie of the full-screen dialog just shown, 1 s long. */
    static void playShownMovie() {
        // Idles the main looper so the dialog opened by show exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the last dialog shown, so no other dialog may open between show
        // and this call.
        AdBackPressDialog dialog = (AdBackPressDialog) ShadowDialog.getLatestDialog();
        // The video view is the dialog owner's adHost, and the dialog's decor view supplies the
        // window to make visible.
        play((VideoAdView) dialog.owner.adHost, dialog.getWindow().getDecorView(), 1000);
    }

    @Test
    public void rewardedVideoIsShownViewedThroughAndClosed() throws Exception {
        String slot = "slot-reward";
        StandInServer server = serveReward(slot, rewardAd(65, slot), 65);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.Events events = new AdSites.Events();
            // loadShown starts a fresh SDK and retries until the ad loads, so the reward is in the
            // LOADED state here.
            FiveAdVideoReward reward = AdSites.loadShown(activity, events, a -> new FiveAdVideoReward(a, slot));
            assertEquals(CreativeType.MOVIE, reward.getCreativeType());
            assertTrue(reward.show());
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=14&", "item=65-1");
            // The movie has not played yet, so this back press must be ignored.
            ShadowDialog.getLatestDialog().onBackPressed();
            assertTrue("a reward is not closed before it is viewed through", ShadowDialog.getLatestDialog().isShowing());
            // Playing the 1 s movie to its end lets the sub player close the full screen, which
            // fires viewThrough and close.
            playShownMovie();
            FeedSites.idleUntil(() -> events.has("viewThrough") && events.has("close"));
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=4&", "item=65-1");
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=9&", "item=65-1");
            assertTrue(events.names.toString(), events.has("start"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Once closed, the reward stays CLOSED, so a second show is refused.
            assertEquals(FiveAdState.CLOSED, reward.getState());
            assertFalse(reward.show());
        } finally {
            server.stop();
        }
    }

    @Test
    public void tapEntersFullScreenAndBackClosesIt() throws Exception {
        StandInServer server = AdSites.serveAds(SLOT, FiveAdFormat.CUSTOM_LAYOUT, fullScreenAd(66));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.Events events = new AdSites.Events();
            FiveAdCustomLayout ad = AdSites.loadShown(activity, events, a -> new FiveAdCustomLayout(a, SLOT, 640));
            // The tap lands at the ad's centre, inside the hit area that covers the whole layout.
            AdShowTest.tap(ad);
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=14&", "item=66-1");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The content view is captured before the checks so that the same object can be
            // located both in and out of full screen.
            View player = CustomLayoutView.getContentView((CustomLayoutView) ad.getChildAt(0));
            // While the dialog shows, the content view has been moved out of the ad's hierarchy.
            assertFalse(within(player, ad));
            dialog.onBackPressed();
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=15&", "item=66-1");
            assertFalse(dialog.isShowing());
            // The back press puts the same view back under the ad.
            assertTrue(within(player, ad));
        } finally {
            server.stop();
        }
    }
}
