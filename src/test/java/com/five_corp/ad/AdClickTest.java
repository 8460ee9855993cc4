/*
 * Robolectric tests of what a tap on a shown ad does, with AdSites serving ads from a local server
 * and loading them into a view. Each test checks that the click beacon (bt=10 with the item) is
 * reached and that the listener records a click. The ad's rt field picks the route. With no rt the
 * beacon opens in the browser; rt 2 sends it from the SDK and starts nothing; rt 1 loads it in an
 * in-app WebView dialog; rt 3 with au opens the app link after the beacon.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrinia.android.FeedSites;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Job 4: a tap on the ad sends its click beacon, opens the click-through as the ad says and tells the listener. */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

    private static final String SLOT = "slot-click";

    /**
     * Records the listener's events, which the tests check with has and wait on through
     * FeedSites.idleUntil.
     */
    private final AdSites.Events events = new AdSites.Events();
    private StandInServer server;
    private Activity activity;

    /**
     * Stops the server started by showAndTap. Tests that start their own server stop it in
     * finally, so the field may be null here.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Serves the image ad for SLOT, shows it with a fresh SDK and taps it. */
    private void showAndTap(String ad) throws Exception {
        // Kept in the field so stopServer can stop it and tests can await its requests.
        server = AdSites.serveAds(SLOT, FiveAdFormat.CUSTOM_LAYOUT, ad);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdShowTest.tap(AdSites.loadShown(activity, events, a -> new FiveAdCustomLayout(a, SLOT, 640)));
    }

    @Test
    public void clickOpensTheClickBeaconInTheBrowserAndTellsTheListener() throws Exception {
        showAndTap(AdSites.imageAd(61, SLOT, FiveAdFormat.CUSTOM_LAYOUT));
        // The click event is awaited before reading the started activity, so the browser launch
        // has happened by then.
        FeedSites.idleUntil(() -> events.has("click"));
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The URL is also the assertion message, so a failure shows it. It must be the beacon with
        // bt=10 and item 61-1.
        assertTrue(url, url.startsWith("https://ad-server.example/v1/beacon?") && url.contains("bt=10&") && url.contains("item=61-1"));
    }

    @Test
    public void clickOfABeaconRedirectAdSendsTheClickBeaconItself() throws Exception {
        // Inserting rt 2 before the creative type makes the ad a beacon redirect.
        showAndTap(AdSites.imageAd(62, SLOT, FiveAdFormat.CUSTOM_LAYOUT).replace("\"ct\":2", "\"rt\":2,\"ct\":2"));
        // The beacon must reach the server as a request sent by the SDK.
        AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=10&", "item=62-1");
        FeedSites.idleUntil(() -> events.has("click"));
        // No activity is started for this route.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clickOfAWebViewRedirectAdOpensTheClickBeaconInAnInAppWebView() throws Exception {
        // rt 1 makes the click open in an in-app WebView.
        showAndTap(AdSites.imageAd(63, SLOT, FiveAdFormat.CUSTOM_LAYOUT).replace("\"ct\":2", "\"rt\":1,\"ct\":2"));
        FeedSites.idleUntil(() -> events.has("click"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ad-server.example/v1/beacon?") && url.contains("bt=10&") && url.contains("item=63-1"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clickOnABounceAdOfAnAppRedirectSendsTheBeaconAndOpensTheApp() throws Exception {
        String slot = "slot-bounce";
        // A movie ad for a bounce slot with rt 3 and the au app link inserted before ct 1.
        String appAd = AdSites.movieAd(64, slot, FiveAdFormat.BOUNCE).replace("\"ct\":1", "\"rt\":3,\"au\":\"example-app://offer/64\",\"ct\":1");
        // Serves the ad response, an empty beacon reply and the ad's image and movie at their
        // paths.
        StandInServer server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig(slot, FiveAdFormat.BOUNCE), appAd),
                AdSites.BEACON, "", AdSites.HOST + "/res/64.png", AdSites.png(), AdSites.HOST + "/res/64.mp4", "a movie");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.Events events = new AdSites.Events();
            FiveAdBounce ad = AdSites.loadShown(activity, events, a -> new FiveAdBounce(a, slot, 640));
            ad.performClick();
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=10&", "item=64-1");
            FeedSites.idleUntil(() -> events.has("click"));
            Intent app = shadowOf(activity.getApplication()).getNextStartedActivity();
            // After the beacon, the started activity carries the au link as its data.
            assertEquals("example-app://offer/64", app.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void tapOnABounceAdIsAClick() throws Exception {
        String slot = "slot-bounce-tap";
        // Besides rt 2, a trk object is added before ss; the test checks that a tap still counts
        // as a click with it present.
        String ad = AdSites.movieAd(69, slot, FiveAdFormat.BOUNCE).replace("\"ct\":1", "\"rt\":2,\"ct\":1")
                .replace("{\"ss\":", "{\"trk\":{\"t\":0,\"a\":2},\"ss\":");
        StandInServer server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig(slot, FiveAdFormat.BOUNCE), ad),
                AdSites.BEACON, "", AdSites.HOST + "/res/69.png", AdSites.png(), AdSites.HOST + "/res/69.mp4", "a movie");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdSites.Events events = new AdSites.Events();
            AdShowTest.tap(AdSites.loadShown(activity, events, a -> new FiveAdBounce(a, slot, 640)));
            // The tap must still send the click beacon for item 69-1.
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=10&", "item=69-1");
            FeedSites.idleUntil(() -> events.has("click"));
        } finally {
            server.stop();
        }
    }
}
