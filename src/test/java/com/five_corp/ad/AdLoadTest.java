/*
 * Tests how the SDK loads ads. The first load on a fresh SDK sends the bulk request and fails
 * while the response and its resources are stored in two cache folders. Later loads are answered
 * from what was stored or through the ad-check endpoint. A bulk failure becomes the next load's
 * error, and slot entry weights pick which ad is served. Each test serves JSON built by AdSites
 * from the test server's files, starts a fresh SDK, then waits for cache marker files or filled
 * slot configs before checking the recorded listener events. Swapping servers mid-test changes the
 * answers to later requests without restarting the SDK.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obrinia.android.FeedSites;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ad.ServiceLocator;
import standin.StandInServer;

/** Job 2: loading an ad for a slot from the ad server (bulk request and ad check) and choosing it by weight. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadTest {
    /**
     * Shorthand for the format used by every slot in these tests.
     */
    private static final FiveAdFormat CL = FiveAdFormat.CUSTOM_LAYOUT;
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void loadsAnAdForASlotAndCachesItsResources() throws Exception {
        // Five ads for one slot: an image ad, an HTML ad and three movie ads. Each movie needs its
        // png poster and its mp4, so three movies also exercise the download limit noted below.
        server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig("slot-1", CL),
                        AdSites.imageAd(42, "slot-1", CL), AdSites.htmlAd(43, "slot-1", CL, "<p>ad</p>"),
                        AdSites.movieAd(44, "slot-1", CL), AdSites.movieAd(45, "slot-1", CL), AdSites.movieAd(46, "slot-1", CL)),
                AdSites.BEACON, "", AdSites.HOST + "/res/42.png", AdSites.png(), AdSites.HOST + "/res/43.png", AdSites.png(),
                AdSites.HOST + "/res/44.png", AdSites.png(), AdSites.HOST + "/res/44.mp4", new byte[64],
                AdSites.HOST + "/res/45.png", AdSites.png(), AdSites.HOST + "/res/45.mp4", new byte[64],
                AdSites.HOST + "/res/46.png", AdSites.png(), AdSites.HOST + "/res/46.mp4", new byte[64]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSites.startSdk(activity);

        // A fresh SDK knows no slot yet: the first load sends the bulk request and fails.
        assertEquals("[error BAD_SLOT_ID]", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
        // Resources are stored under one folder and ad responses under another; the file names
        // checked below must match the cache's own names exactly.
        File cache = new File(activity.getFilesDir(), "com.example_vendor");
        File ads = new File(activity.getFilesDir(), "org.example.sdkcache");
        // Each .success marker appears only once its resource is fully stored, so waiting on all
        // six covers every download.
        FeedSites.idleUntil(() -> new File(cache, "res-6.https___ad_server_example_res_42_png.png.success").exists()
                && new File(cache, "res-6.https___ad_server_example_res_43_png.png.success").exists()
                && new File(cache, "res-6.https___ad_server_example_res_44_png.png.success").exists()
                && new File(cache, "res-6.https___ad_server_example_res_44_mp4.mp4.success").exists()
                // the movie cache downloads two movies at a time; the third starts when one is done
                && new File(cache, "res-6.https___ad_server_example_res_45_mp4.mp4.success").exists()
                && new File(cache, "res-6.https___ad_server_example_res_46_mp4.mp4.success").exists());
        // The bulk request carries the app id 12345 that startSdk configures.
        assertTrue(server.requests().stream().anyMatch(r -> r.url.startsWith("https://ad-server.example/v1/ads?app=12345&pkg=")));
        // The image ad's stored response has its _SUCCESS marker; for movie 44 only the response
        // file itself is checked.
        assertTrue(new File(ads, "42-1.response.json_SUCCESS").exists() && new File(ads, "44-1.response.json").exists());
        // The cached image must match the served PNG byte for byte.
        assertTrue(java.util.Arrays.equals(AdSites.png(),
                java.nio.file.Files.readAllBytes(new File(cache, "res-6.https___ad_server_example_res_42_png.png").toPath())));

        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "slot-1", 640);
        // With the bulk response stored, a new ad for the same slot now loads.
        assertEquals("[load]", AdSites.load(ad, new AdSites.Events()).toString());
        assertEquals(FiveAdState.LOADED, ad.getState());
        // A positive logical height shows the layout was computed for the 640 px width.
        assertTrue(ad.getLogicalHeight() > 0);
    }

    @Test
    public void adCheckAnswersEndInLoadNoFillOrServerError() throws Exception {
        // Setting ac to true makes the slot use the ad-check endpoint on each load. The bulk
        // response here carries no ads at all.
        String mediaConfig = AdSites.mediaConfig("slot-1", CL).replace("\"ac\":false", "\"ac\":true");
        server = AdSites.serve(AdSites.ADS, AdSites.response(mediaConfig), AdSites.BEACON, "",
                AdSites.AD_CHECK, AdSites.adCheck(AdSites.imageAd(42, "slot-1", CL)),
                AdSites.HOST + "/res/42.png", AdSites.png());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = AdSites.startSdk(activity);
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        // Waits for the first load's bulk request to deliver the slot config, since that load
        // itself fails.
        FeedSites.idleUntil(() -> !locator.adInitializer.stateManager.snapshot.slotConfigs.isEmpty());

        // The ad check returns image ad 42, and its PNG is served, so this load succeeds.
        assertEquals("[load]", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.url.startsWith("https://ad-server.example/v1/ad?")
                && r.url.contains("&slot=slot-1&af=6&")));

        // Only the ad-check path is served now, with an empty body, and that load ends in NO_FILL.
        server.stop();
        server = AdSites.serve(AdSites.AD_CHECK, "");
        assertEquals("[error NO_FILL]", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
        server.stop();
        // The ad-check path is no longer among the served files, and that load ends in
        // INTERNAL_ERROR.
        server = AdSites.serve(AdSites.BEACON, "");
        assertEquals("[error INTERNAL_ERROR]", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
    }

    @Test
    public void bulkNoFillAndServerErrorReachTheNextLoad() throws Exception {
        // The bulk response holds the media config and no ads.
        server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig("slot-1", CL)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator first = AdSites.startSdk(activity);
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        FeedSites.idleUntil(() -> !first.adInitializer.stateManager.snapshot.slotConfigs.isEmpty());

        // Next starts know the slot; the bulk answer of the first load decides the second load's error.
        String[] answers = {"", null};
        String[] expected = {"[error NO_FILL]", "[error INTERNAL_ERROR]"};
        for (int i = 0; i < answers.length; i++) {
            server.stop();
            server = answers[i] == null ? AdSites.serve(AdSites.BEACON, "") : AdSites.serve(AdSites.ADS, answers[i]);
            // startSdk replaces the process-wide instance, so each pass begins with no error
            // recorded.
            ServiceLocator locator = AdSites.startSdk(activity);
            AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
            // The first load of each pass triggers the bulk request; this waits until its outcome
            // has been recorded as an error.
            FeedSites.idleUntil(() -> locator.adInitializer.errorRef.get() != null);
            // The second load is answered with that recorded error.
            assertEquals(expected[i], AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).toString());
        }
    }

    @Test
    public void theSlotsEntryWeightsChooseTheAd() throws Exception {
        // Of the slot's two ads, 42 weighs 0 and 43 weighs 1: every load takes 43.
        JSONObject body = new JSONObject(AdSites.response(AdSites.mediaConfig("slot-1", CL),
                AdSites.imageAd(42, "slot-1", CL), AdSites.imageAd(43, "slot-1", CL)));
        // Overwrites the ss array that response built with weight 1 for each entry.
        body.put("ss", new JSONArray("[{\"sl\":\"slot-1\",\"e\":[{\"cid\":42,\"crid\":1,\"w\":0},{\"cid\":43,\"crid\":1,\"w\":1}]}]"));
        server = AdSites.serve(AdSites.ADS, body.toString(), AdSites.BEACON, "",
                AdSites.HOST + "/res/42.png", AdSites.png(), AdSites.HOST + "/res/43.png", AdSites.png());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSites.startSdk(activity);
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        File ads = new File(activity.getFilesDir(), "org.example.sdkcache");
        // Both ads are stored, so ad 42 can only be left out because of its weight.
        FeedSites.idleUntil(() -> new File(ads, "42-1.response.json_SUCCESS").exists() && new File(ads, "43-1.response.json_SUCCESS").exists());

        // Twenty loads make a lucky pick of 43 by chance unlikely; names.get(0) checks only each
        // load's first event.
        for (int i = 0; i < 20; i++) {
            assertEquals("load", AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events()).names.get(0));
        }
        // Each load sends its load beacon (bt=1) naming the ad's item.
        FeedSites.idleUntil(() -> server.requests().stream().filter(r -> r.url.contains("&bt=1&")).count() == 20);
        assertTrue(server.requests().stream().filter(r -> r.url.contains("&bt=1&")).allMatch(r -> r.url.contains("&item=43-1&")));
    }
}
