/*
 * Exercises two error paths of the ad SDK under Robolectric. In the first, a failed load and a
 * caught exception are each posted to the ad server's report URLs. In the second, a load that
 * failed for lack of network is sent again when a network callback fires. Each test starts a fresh
 * SDK through AdSites and waits on the SDK's state or on the server's request log with
 * FeedSites.idleUntil. The server field lets the @After method stop whichever server the test
 * started last.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.obrinia.android.FeedSites;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import app.ad.ErrorReporter;
import app.ad.ServiceLocator;
import app.ad.error.AdErrorCode;
import standin.StandInServer;

/** Job 8: error reports, and the ad request sent again when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class AdErrorTest {
    /**
     * Shorthand for the one format that every ad and media config in these tests is built for.
     */
    private static final FiveAdFormat CL = FiveAdFormat.CUSTOM_LAYOUT;
    /**
     * Holds the most recently started server. A test that swaps servers stops the old one first,
     * so only one server listens on ports 80 and 443 at a time.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        // Null when the test failed before any server was started.
        if (server != null) server.stop();
    }

    @Test
    public void errorsArePostedToTheReportUrls() throws Exception {
        // The bulk response configures only slot-1, so the later load for slot-2 finds no matching
        // slot.
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = AdSites.startSdk(activity);
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        // The first load triggers the bulk request. Waiting until the slot configs are non-empty
        // makes sure the slot-2 load below is judged against the received config.
        FeedSites.idleUntil(() -> !locator.adInitializer.stateManager.snapshot.slotConfigs.isEmpty());

        // slot-2 is missing from the config, so the load ends in BAD_SLOT_ID, which should produce
        // the error POST awaited next.
        assertEquals("[error BAD_SLOT_ID]", AdSites.load(new FiveAdCustomLayout(activity, "slot-2", 640), new AdSites.Events()).toString());
        // The report must be a POST to the error endpoint naming slot-2, with code 301 both in the
        // query and in the JSON body. The & on each side keeps values such as slot-20 from
        // matching.
        FeedSites.idleUntil(() -> server.requests().stream().anyMatch(r -> r.method.equals("POST")
                && r.url.startsWith("https://ad-server.example/v1/error?") && r.url.contains("&slot=slot-2&")
                && r.url.contains("&code=301&") && r.body.equals("{\"code\":301}")));

        // With the server's config ("sn":true) an exception caught in the SDK is reported too.
        ErrorReporter.reportException(new IllegalStateException("broken"));
        // The exception's toString is form-encoded into the body, so
        // "java.lang.IllegalStateException: broken" appears with ": " turned into %3A+.
        FeedSites.idleUntil(() -> server.requests().stream().anyMatch(r -> r.method.equals("POST")
                && r.url.equals("https://ad-server.example/ander") && r.body.contains("err=java.lang.IllegalStateException%3A+broken")));
    }

    @Test
    public void adRequestGoesOutAgainWhenTheNetworkReturns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = AdSites.startSdk(activity);
        AdSites.load(new FiveAdCustomLayout(activity, "slot-1", 640), new AdSites.Events());
        // No server is running yet, so the bulk request cannot connect and the initializer records
        // NETWORK_CONNECTION_ERROR.
        FeedSites.idleUntil(() -> locator.adInitializer.errorRef.get() == AdErrorCode.NETWORK_CONNECTION_ERROR);

        // The network returns with the ad server but without the ad's image: the ad request goes out again.
        server = AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig("slot-1", CL), AdSites.imageAd(42, "slot-1", CL)));
        // The server must be up before the callback fires, because the callback is what sends the
        // request again.
        networkReturns(activity);
        FeedSites.idleUntil(() -> !locator.adInitializer.stateManager.snapshot.slotConfigs.isEmpty());
        // A successful retry clears the stored error.
        assertNull(locator.adInitializer.errorRef.get());
        // The image path is not among the served files, so the request only shows up in the log;
        // that is enough to show the download was attempted.
        FeedSites.idleUntil(() -> server.requests().stream().anyMatch(r -> r.url.equals("https://ad-server.example/res/42.png")));

        // Once more with the image: the pending download goes out again.
        server.stop();
        // serveAds also serves res/42.png, so this time the download can complete.
        server = AdSites.serveAds("slot-1", CL, AdSites.imageAd(42, "slot-1", CL));
        networkReturns(activity);
        // The .success marker appears in the SDK's resource cache once the image is stored.
        FeedSites.idleUntil(() -> new File(activity.getFilesDir(),
                "com.example_vendor/res-6.https___ad_server_example_res_42_png.png.success").exists());
    }

    /**
     * Simulates the network coming back by calling onAvailable on every callback registered with
     * the shadow ConnectivityManager. If no callback is registered, the loop does nothing and
     * nothing is sent again.
     */
    private static void networkReturns(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }
}
