package com.five_corp.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.obrinia.android.FeedSites;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ad.ServiceLocator;
import standin.StandInServer;

/**
 * Test support: the ad server's responses (the format at the top of app.ad.error.ResponseParser),
 * served by the stand-in server at the SDK's default endpoint, a fresh SDK per test, and loading
 * ads with a listener that records its callbacks.
 */
public final class AdSites {
    public static final String HOST = "ad-server.example";
    /** Paths the SDK requests (AdUrlBuilder): bulk ads, ad check, error report, beacons. */
    public static final String ADS = HOST + "/v1/ads";
    public static final String AD_CHECK = HOST + "/v1/ad";
    public static final String ERROR = HOST + "/v1/error";
    public static final String BEACON = HOST + "/v1/beacon";

    private AdSites() {
    }

    /** A 1x1 PNG. */
    public static byte[] png() {
        return Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                Base64.DEFAULT);
    }

    /** Serves pairs of "host/path" and content (String or byte[]); an empty string answers 200 (beacons). */
    public static StandInServer serve(Object... pathsAndContents) throws Exception {
        File folder = Files.createTempDirectory("sites").toFile();
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(folder, (String) pathsAndContents[i]);
            file.getParentFile().mkdirs();
            Object content = pathsAndContents[i + 1];
            Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                    : ((String) content).getBytes(StandardCharsets.UTF_8));
        }
        return new StandInServer(folder).start(80, 443);
    }

    /** Serves the bulk response of the given ads for slotId/format, their images (a PNG) and beacons. */
    public static StandInServer serveAds(String slotId, FiveAdFormat format, String... ads) throws Exception {
        Object[] files = new Object[4 + 2 * ads.length];
        files[0] = ADS;
        files[1] = response(mediaConfig(slotId, format), ads);
        files[2] = BEACON;
        files[3] = "";
        for (int i = 0; i < ads.length; i++) {
            files[4 + 2 * i] = HOST + "/res/" + new JSONObject(ads[i]).getInt("cid") + ".png";
            files[5 + 2 * i] = png();
        }
        return serve(files);
    }

    /** The URL of an ad's main resource: https://ad-server.example/res/CID.EXT */
    public static String resourceUrl(int cid, String ext) {
        return "https://" + HOST + "/res/" + cid + "." + ext;
    }

    /** An image ad (320x180 or 300x250 by format) whose custom layout shows res/CID.png. */
    public static String imageAd(int cid, String slotId, FiveAdFormat format) {
        return ad(cid, 2, slotId, format, resourceUrl(cid, "png"), 0,
                "{\"t\":1,\"img\":{\"u\":\"" + resourceUrl(cid, "png") + "\"}}");
    }

    /** A 15 s movie ad of res/CID.mp4 (its poster res/CID.png among its resources). */
    public static String movieAd(int cid, String slotId, FiveAdFormat format) {
        return ad(cid, 1, slotId, format, resourceUrl(cid, "mp4"), 15000, "{\"t\":2}");
    }

    /** An image ad whose custom layout is an HTML item with the given markup. */
    public static String htmlAd(int cid, String slotId, FiveAdFormat format, String html) {
        return ad(cid, 2, slotId, format, resourceUrl(cid, "png"), 0,
                "{\"t\":3,\"html\":" + html(html) + "}");
    }

    /** MCFG: slotId serves the formats locally (no ad check), error reports on. */
    public static String mediaConfig(String slotId, FiveAdFormat... formats) {
        JSONArray af = new JSONArray();
        for (FiveAdFormat f : formats) {
            af.put(f.value);
        }
        return "{\"ds\":[{\"sl\":\"" + slotId + "\",\"af\":" + af + ",\"ac\":false,\"sr\":0.0}],\"sn\":true,\"rmcl\":false}";
    }

    /** A bulk response: the ads, per slot its entries (weight 1 each) and the media config (null: left out). */
    public static String response(String mediaConfig, String... ads) {
        try {
            JSONObject body = new JSONObject();
            JSONArray adArray = new JSONArray();
            JSONObject entries = new JSONObject();
            for (String ad : ads) {
                JSONObject a = new JSONObject(ad);
                adArray.put(a);
                JSONObject entry = new JSONObject().put("cid", a.getInt("cid")).put("crid", a.getInt("crid")).put("w", 1.0);
                String slot = a.getJSONArray("sl").getJSONObject(0).getString("id");
                if (!entries.has(slot)) {
                    entries.put(slot, new JSONArray());
                }
                entries.getJSONArray(slot).put(entry);
            }
            JSONArray ss = new JSONArray();
            for (java.util.Iterator<String> slots = entries.keys(); slots.hasNext(); ) {
                String slot = slots.next();
                ss.put(new JSONObject().put("sl", slot).put("e", entries.getJSONArray(slot)));
            }
            body.put("ads", adArray).put("ss", ss);
            if (mediaConfig != null) {
                body.put("mcfg", new JSONObject(mediaConfig));
            }
            return body.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An ad-check answer with a fresh ad. */
    public static String adCheck(String ad) {
        return "{\"act\":0,\"ad\":" + ad + "}";
    }

    /** Clears the SDK's process-wide instance so that the next initialize builds a new one. */
    public static void resetSdk() throws Exception {
        Field instance = ServiceLocator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** resetSdk, then ServiceLocator.initialize with app id "12345", main looper idled. */
    public static ServiceLocator startSdk(Context context) throws Exception {
        resetSdk();
        ServiceLocator locator = ServiceLocator.initialize(context, new FiveAdConfig("12345"));
        shadowOf(Looper.getMainLooper()).idle();
        return locator;
    }

    /** Records the listener's callbacks by name ("error CODE" for an error), in order. */
    public static class Events implements FiveAdListener {
        public final List<String> names = new ArrayList<>();

        public boolean has(String name) {
            return names.contains(name);
        }

        @Override
        public String toString() {
            return names.toString();
        }

        public void onFiveAdLoad(FiveAdInterface ad) { names.add("load"); }
        public void onFiveAdError(FiveAdInterface ad, ErrorCode code) { names.add("error " + code); }
        public void onFiveAdClick(FiveAdInterface ad) { names.add("click"); }
        public void onFiveAdClose(FiveAdInterface ad) { names.add("close"); }
        public void onFiveAdStart(FiveAdInterface ad) { names.add("start"); }
        public void onFiveAdPause(FiveAdInterface ad) { names.add("pause"); }
        public void onFiveAdResume(FiveAdInterface ad) { names.add("resume"); }
        public void onFiveAdViewThrough(FiveAdInterface ad) { names.add("viewThrough"); }
        public void onFiveAdReplay(FiveAdInterface ad) { names.add("replay"); }
        public void onFiveAdImpressionImage(FiveAdInterface ad) { names.add("impressionImage"); }
        public void onFiveAdStall(FiveAdInterface ad) { names.add("stall"); }
        public void onFiveAdRecover(FiveAdInterface ad) { names.add("recover"); }
    }

    /** Loads the ad with events (cleared first) as its listener and waits for its first answer; returns events. */
    public static Events load(FiveAdInterface ad, Events events) throws InterruptedException {
        events.names.clear();
        ad.setListener(events);
        ad.loadAdAsync();
        FeedSites.idleUntil(() -> !events.names.isEmpty());
        return events;
    }

    /** Starts a fresh SDK, then loads the ad as show does. */
    public static <T extends FiveAdInterface> T loadShown(Activity activity, Events events, Function<Activity, T> make)
            throws Exception {
        startSdk(activity);
        return show(activity, events, make);
    }

    /**
     * Puts the ad made by make in a host container of the activity and loads it; a fresh SDK
     * fetches the bulk response on its first load, so loads that end in an error while the ad and
     * its image are being stored are tried again with a new ad, for up to 15 s.
     */
    public static <T extends FiveAdInterface> T show(Activity activity, Events events, Function<Activity, T> make)
            throws Exception {
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            host.removeAllViews();
            T ad = make.apply(activity);
            if (ad instanceof View) {
                host.addView((View) ad);
            }
            if (load(ad, events).has("load") || System.currentTimeMillis() > end) {
                assertEquals("[load]", events.toString());
                return ad;
            }
            Thread.sleep(200);
        }
    }

    private static String ad(int cid, int creativeType, String slotId, FiveAdFormat format, String res, int durationMs,
                             String content) {
        boolean w300 = format == FiveAdFormat.W300_H250;
        int w = w300 ? 300 : 320;
        int h = w300 ? 250 : 180;
        String[] parts = {"im", "vd", "ht", "tx", "bt", "ic", "mi", "mv"};
        String region = "{\"l\":0,\"t\":0,\"w\":" + w + ",\"h\":" + h + "}";
        String layout = "{\"w\":" + w + ",\"h\":" + h + ",\"it\":[{\"c\":" + content + ",\"x\":0,\"y\":0,\"w\":" + w
                + ",\"h\":" + h + "}],\"hit\":[{\"t\":2,\"x\":0,\"y\":0,\"w\":" + w + ",\"h\":" + h + "}]}";
        String resources = "{\"u\":\"" + res + "\"}"
                + (creativeType == 1 ? ",{\"u\":\"" + resourceUrl(cid, "png") + "\"}" : "");
        return "{\"cid\":" + cid + ",\"crid\":1,\"ct\":" + creativeType
                + ",\"sz\":{\"t\":" + (w300 ? 2 : 0) + ",\"w\":" + w + ",\"h\":" + h + "}"
                + ",\"res\":{\"u\":\"" + res + "\"},\"rs\":[" + resources + "],\"dur\":" + durationMs
                + ",\"exp\":" + (System.currentTimeMillis() + 86400000L)
                + ",\"imp\":{\"id\":1},\"vimp\":{\"id\":2,\"c\":1,\"ms\":0,\"r\":0.5}"
                + ",\"sl\":[{\"id\":\"" + slotId + "\",\"" + parts[format.ordinal()] + "\":{\"ss\":" + region + "},\"cl\":"
                + layout + "}],\"szs\":[{\"sl\":\"" + slotId + "\"}]}";
    }

    private static String html(String markup) {
        return "{\"w\":320,\"h\":180,\"html\":" + JSONObject.quote(markup) + "}";
    }
}
