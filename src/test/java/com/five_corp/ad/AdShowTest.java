/*
 * Shows ads in a host FrameLayout and checks their laid-out size and the impression beacon the
 * server receives. It covers a custom-layout image ad and three movie-based feed formats. It also
 * provides awaitRequest, which polls the server's request log until one URL contains every given
 * fragment, and tap, which sends a down/up pair at a view's centre; AdFullScreenTest uses both.
 * Movie ads are made to play with AdFullScreenTest.play before their beacon is awaited.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obrinia.android.FeedSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ad.VideoPlayerView;
import standin.StandInServer;

/**
 * Job 3: an ad is shown in the host's container and its impression beacon reaches the stand-in;
 * also the request waiting and tapping the other ad tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class AdShowTest {

    /** Waits until the stand-in has logged a request whose URL contains each part. */
    static String awaitRequest(StandInServer server, String... parts) throws InterruptedException {
        // A one-element array lets the lambda hand the matching URL back. It stays null if the
        // wait ends without a match.
        String[] found = new String[1];
        FeedSites.idleUntil(() -> {
            // Loops while holding the list's own monitor, so additions made under that same lock
            // cannot interleave with the iteration.
            synchronized (server.requests()) {
                for (StandInServer.Request r : server.requests()) {
                    boolean all = true;
                    for (String p : parts) {
                        // A URL must contain every part; with no parts at all, the first logged
                        // request matches.
                        all &= r.url.contains(p);
                    }
                    if (all) {
                        found[0] = r.url;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** A tap (down and up) at the view's centre. */
    static void tap(View view) {
        // Both events share the down time t, and the up event is stamped 50 ms later.
        long t = SystemClock.uptimeMillis();
        // The centre comes from the current size, so the view must already be laid out; a view
        // with no size is tapped at 0,0.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void customLayoutImageAdIsLaidOutAndItsImpressionReachesTheServer() throws Exception {
        String slot = "slot-custom";
        StandInServer server = AdSites.serveAds(slot, FiveAdFormat.CUSTOM_LAYOUT, AdSites.imageAd(60, slot, FiveAdFormat.CUSTOM_LAYOUT));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.Events events = new AdSites.Events();
            FiveAdCustomLayout ad = AdSites.loadShown(activity, events, a -> new FiveAdCustomLayout(a, slot, 640));
            // Waits for the impression beacon (bt=2) naming ad 60.
            awaitRequest(server, "/v1/beacon?", "bt=2&", "item=60-1");
            FeedSites.idleUntil(() -> events.has("impressionImage"));
            assertEquals(CreativeType.IMAGE, ad.getCreativeType());
            assertEquals(640, ad.getWidth());
            // The 320x180 layout scaled to a 640 px width gives 640 * 180 / 320 = 360 px of
            // height.
            assertEquals(360, ad.getHeight());
            // The host container holds only the ad view.
            assertTrue(((FrameLayout) ad.getParent()).getChildCount() == 1);
        } finally {
            server.stop();
        }
    }

    /**
     * The in-feed, 320x180 and bounce classes host their ad in a movie player view (VideoPlayerView),
     * so they are shown with a movie ad each, from one slot and one SDK, played as in
     * AdFullScreenTest.play.
     */
    @Test
    public void feedFormatsLayOutTheirMovieAdInTheContainerAndSendItsImpression() throws Exception {
        FiveAdFormat[] formats = {FiveAdFormat.IN_FEED, FiveAdFormat.W320_H180, FiveAdFormat.BOUNCE};
        // W320_H180 is laid out at its fixed 320x180 size; the other two scale their 320x180 ads
        // to a 640 px width.
        int[] widths = {640, 320, 640};
        int[] heights = {360, 180, 360};
        String slot = "slot-feed";
        String[] ads = new String[formats.length];
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < formats.length; i++) {
            // The ads get cids 70, 71 and 72 in format order; the beacon wait below uses the same
            // numbering.
            ads[i] = AdSites.movieAd(70 + i, slot, formats[i]);
            Collections.addAll(files, AdSites.HOST + "/res/" + (70 + i) + ".png", AdSites.png(),
                    AdSites.HOST + "/res/" + (70 + i) + ".mp4", "a movie");
        }
        // One media config lists all three formats for the single slot.
        Collections.addAll(files, AdSites.ADS, AdSites.response(AdSites.mediaConfig(slot, formats), ads), AdSites.BEACON, "");
        StandInServer server = AdSites.serve(files.toArray());
        try {
            // The SDK is started once for the application, and show does not restart it, so all
            // three loads share one SDK and one bulk response.
            AdSites.startSdk(RuntimeEnvironment.getApplication());
            for (int i = 0; i < formats.length; i++) {
                FiveAdFormat format = formats[i];
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                AdSites.Events events = new AdSites.Events();
                FrameLayout ad = (FrameLayout) AdSites.show(activity, events, a -> format == FiveAdFormat.IN_FEED
                        ? new FiveAdInFeed(a, slot, 640) : format == FiveAdFormat.BOUNCE ? new FiveAdBounce(a, slot, 640)
                        : new FiveAdW320H180(a, slot));
                // The movie player view is the ad's first child.
                VideoPlayerView view = (VideoPlayerView) ad.getChildAt(0);
                // The 15000 ms length matches movieAd's 15 s duration.
                AdFullScreenTest.play(view, ad, 15000);
                awaitRequest(server, "/v1/beacon?", "bt=2&", "item=" + (70 + i) + "-1");
                // The start event shows playback actually began, not just the impression.
                FeedSites.idleUntil(() -> events.has("start"));
                assertEquals(format.toString(), widths[i], view.getWidth());
                assertEquals(format.toString(), heights[i], view.getHeight());
            }
        } finally {
            server.stop();
        }
    }
}
