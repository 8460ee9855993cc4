/*
 * Tests the path from a page's request URLs to the SDK. attach() loads an ad so the SDK is
 * started, hands a WebView to attachWebView and returns the WebViewClient the SDK installed.
 * send() turns a JSON message into a request on that client. The client answers the ad script and
 * local resource URLs with content, returns null for other URLs, and answers messages with JSON
 * bodies that the tests parse. Messages later in a test reuse the iid handed out in an earlier
 * answer. The server serves the ad response, the image, the beacon endpoint and the script.
 */
package com.five_corp.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.ad.ServiceLocator;
import com.obrinia.android.FeedSites;
import standin.StandInServer;

/**
 * Job 7: an HTML ad page in a host WebView attached to the SDK; the messages its ad script sends as
 * request URLs reach WebViewAdBridge through the WebViewRequestInterceptor and are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {

    private static final String SLOT = "slot-web";
    /**
     * The body served at adswv.js, which the client returns for the page's ads.js request.
     */
    private static final String SCRIPT = "/* the ad script */";

    private static String body(WebResourceResponse response) throws Exception {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    /**
     * Drains the response's stream into a byte array; the stream is closed afterwards.
     */
    private static byte[] bytes(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /** The page's request that carries a message to the SDK. */
    private static WebResourceResponse send(WebViewClient client, WebView webView, String message) throws Exception {
        // The message is URL-encoded into the path after "/_/_fivewv_/_": {"_":1} becomes
        // %7B%22_%22%3A1%7D.
        return client.shouldInterceptRequest(webView, "https://" + AdSites.HOST + "/_/_fivewv_/_"
                + URLEncoder.encode(message, "UTF-8"));
    }

    /** Starts the SDK with a loadable ad for SLOT and attaches a WebView; returns the WebView's client. */
    private static WebViewClient attach(Activity activity, WebView webView) throws Exception {
        // The ad is loaded and shown first so the SDK is started with its config and the ad
        // stored.
        AdSites.loadShown(activity, new AdSites.Events(), a -> new FiveAdCustomLayout(a, SLOT, 640));
        // The test takes a null return as a successful attach.
        assertNull(ServiceLocator.getInstance().adInitializer.controllerFactory.attachWebView(webView, true));
        return shadowOf(webView).getWebViewClient();
    }

    private static StandInServer serve() throws Exception {
        return AdSites.serve(AdSites.ADS, AdSites.response(AdSites.mediaConfig(SLOT, FiveAdFormat.CUSTOM_LAYOUT),
                        AdSites.imageAd(67, SLOT, FiveAdFormat.CUSTOM_LAYOUT)), AdSites.BEACON, "",
                AdSites.HOST + "/res/67.png", AdSites.png(), "cdn.adnetwork.example/adswv.js", SCRIPT);
    }

    @Test
    public void pageGetsTheScriptAnAdItsImageAndItsBeaconReachesTheServer() throws Exception {
        StandInServer server = serve();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            WebViewClient client = attach(activity, webView);
            assertTrue(webView.getSettings().getJavaScriptEnabled());

            assertEquals(SCRIPT, body(client.shouldInterceptRequest(webView, "https://cdn.adnetwork.example/ads.js")));
            // A null answer leaves the request to the WebView itself.
            assertNull(client.shouldInterceptRequest(webView, "https://cdn.adnetwork.example/page.css"));

            // Message type 1 is answered with the environment, including the ad request URL.
            JSONObject env = new JSONObject(body(send(client, webView, "{\"_\":1}")));
            assertTrue(env.getString("adRequest").startsWith("https://" + AdSites.ADS + "?"));

            // Message type 3 for the slot returns an ad with an impression id (iid) and its
            // resources.
            JSONObject answer = new JSONObject(body(send(client, webView, "{\"_\":3,\"af\":6,\"sl\":\"" + SLOT + "\"}")));
            String iid = answer.getString("iid");
            assertEquals(67, answer.getJSONObject("ad").getInt("cid"));
            JSONObject resource = answer.getJSONArray("rs").getJSONObject(0);
            // Each resource is keyed by its remote URL and carries, under "s.src", the local path
            // that the client serves.
            assertEquals(AdSites.resourceUrl(67, "png"), resource.getString("key"));
            String local = resource.getJSONObject("s").getString("src");
            // Asked for under HOST, the local path is answered with the cached image's bytes and
            // its MIME type.
            WebResourceResponse image = client.shouldInterceptRequest(webView, "https://" + AdSites.HOST + local);
            assertEquals("image/png", image.getMimeType());
            assertArrayEquals(AdSites.png(), bytes(image));

            // A type 4 beacon message for the iid just handed out.
            String beacon = "{\"_\":4,\"t\":2,\"sl\":\"" + SLOT + "\",\"af\":6,\"iid\":\"" + iid + "\",\"v\":1,\"its\":1000,\"pt\":0}";
            // An accepted beacon gets an empty body; the SDK sends the beacon to the server
            // itself.
            assertEquals("", body(send(client, webView, beacon)));
            AdShowTest.awaitRequest(server, "/v1/beacon?", "bt=2&", "item=67-1", "sound=1");
        } finally {
            server.stop();
        }
    }

    @Test
    public void messagesForAReleasedOrUnknownAdAreRefused() throws Exception {
        StandInServer server = serve();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            WebViewClient client = attach(activity, webView);
            // The iid of an ad handed to the page.
            String iid = new JSONObject(body(send(client, webView, "{\"_\":3,\"af\":6,\"sl\":\"" + SLOT + "\"}"))).getString("iid");
            String beacon = "{\"_\":4,\"t\":2,\"sl\":\"" + SLOT + "\",\"af\":6,\"iid\":\"" + iid + "\",\"v\":1,\"its\":1000,\"pt\":0}";
            // Message type 8 releases that ad and is answered with an empty body.
            assertEquals("", body(send(client, webView, "{\"_\":8,\"iid\":\"" + iid + "\"}")));
            // A refused message is answered with the int value of INTERNAL_ERROR.
            String refused = "{\"errorCode\":" + FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt() + "}";
            // The same beacon that the first test sees accepted is refused once the ad is
            // released.
            assertEquals(refused, body(send(client, webView, beacon)));
            // A type 3 message without "af" is refused, and so is an unknown type.
            assertEquals(refused, body(send(client, webView, "{\"_\":3,\"sl\":\"" + SLOT + "\"}")));
            assertEquals(refused, body(send(client, webView, "{\"_\":99}")));
            // A slot with no ad gives some error code; its value is not checked.
            JSONObject noAd = new JSONObject(body(send(client, webView, "{\"_\":3,\"af\":6,\"sl\":\"no-such-slot\"}")));
            assertTrue(noAd.has("errorCode"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageIsToldWhenItsWebViewBecomesViewable() throws Exception {
        StandInServer server = serve();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            // Only the attach is needed here, not the client.
            attach(activity, webView);
            FrameLayout page = new FrameLayout(activity);
            page.addView(webView);
            activity.setContentView(page);
            // Runs the layout pass so the page gets its size.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's window stays hidden and its WebView has no renderer to size it: done here
            ReflectionHelpers.callInstanceMethod(page.getRootView().getViewRootImpl(), "dispatchAppVisibility",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            // The WebView's right and bottom edges are set to the page's size so it covers the
            // whole page.
            ReflectionHelpers.setField(webView, "mRight", page.getWidth());
            ReflectionHelpers.setField(webView, "mBottom", page.getHeight());
            // The SDK tells the page by loading a javascript: URL that sets
            // five__document_viewable; the wait ends once that is the last URL the WebView loaded.
            FeedSites.idleUntil(() -> "javascript:window.five__document_viewable = true;".equals(shadowOf(webView).getLastLoadedUrl()));
        } finally {
            server.stop();
        }
    }
}
