/*
 * Serves a reward movie ad whose media config turns viewability on, then starts the SDK twice
 * through AdSites.loadShown. The first start receives that config; the second reads it from
 * storage and only then is MoatBridge enabled. The shown movie is played to its end, and the calls
 * recorded by ReactiveVideoTracker are compared with the expected sequence.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;
import com.obrinia.android.FeedSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.moat.wrapper.MoatAvailability;
import app.moat.wrapper.MoatBridge;
import standin.StandInServer;

/** Job 9: once the ad server's config turns viewability on, MoatBridge tracks the shown movie ad through the viewability stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdViewabilityTest {

    private static final String SLOT = "slot-moat";

    @Test
    public void savedConfigTurnsViewabilityOnAndTheShownMovieIsTracked() throws Exception {
        // The ad gains a moat block naming partner-1 with a level1 value of {{CAMPAIGN_ID}}, which
        // the tracked call shows filled with the campaign id 68.
        String ad = AdFullScreenTest.rewardAd(68, SLOT).replace("\"ct\":1",
                "\"moat\":{\"tr\":{\"t\":1,\"u\":\"partner-1\",\"m\":[{\"k\":\"level1\",\"v\":\"{{CAMPAIGN_ID}}\"}]}},\"ct\":1");
        // The media config gains "vw":{"moat":true} right after its "rmcl" key.
        String config = AdSites.mediaConfig(SLOT, FiveAdFormat.VIDEO_REWARD).replace("\"rmcl\":false", "\"rmcl\":false,\"vw\":{\"moat\":true}");
        StandInServer server = AdSites.serve(AdSites.ADS, AdSites.response(config, ad), AdSites.BEACON, "",
                AdSites.HOST + "/res/68.png", AdSites.png(), AdSites.HOST + "/res/68.mp4", "a movie");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.loadShown(activity, new AdSites.Events(), a -> new FiveAdVideoReward(a, SLOT));
            // The config that arrived during this start does not enable tracking yet.
            assertEquals(MoatAvailability.EXISTS_BUT_DISABLED, MoatBridge.status);

            // the next start reads the saved config
            AdSites.Events events = new AdSites.Events();
            FiveAdVideoReward reward = AdSites.loadShown(activity, events, a -> new FiveAdVideoReward(a, SLOT));
            assertEquals(MoatAvailability.EXISTS_AND_ENABLED, MoatBridge.status);
            // Cleared so that only the calls of this show are compared.
            ReactiveVideoTracker.CALLS.clear();
            assertTrue(reward.show());
            AdFullScreenTest.playShownMovie();
            // Waits for both the close event and the tracker's stop, since either may come first.
            FeedSites.idleUntil(() -> events.has("close") && ReactiveVideoTracker.CALLS.contains("stop"));
            // the full screen closes itself when the movie ends, before the completion is told
            assertEquals("[partner partner-1, track {level1=68} 15000 VideoAdView, event AD_EVT_START, event AD_EVT_STOPPED,"
                    + " event AD_EVT_COMPLETE, stop]", ReactiveVideoTracker.CALLS.toString());
        } finally {
            server.stop();
        }
    }
}
