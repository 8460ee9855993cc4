/*
 * Lets JavaScript ads running inside an app's WebViews talk to the native ad SDK by intercepting
 * their resource requests. On API 21 and above, attachWebView configures a WebView and either
 * installs a client around one lazily created RequestInterceptor or hands that interceptor to the
 * caller. The interceptor serves the ad script. For URLs carrying the _/_fivewv_/_ marker it
 * decodes a URL-encoded JSON message, dispatches on its "_" code and answers with JSON, an empty
 * body, an image or a cached file. Ads chosen for an ad request are stored in the shared ads map
 * under a fresh instance id; beacon and resource messages look them up there, and a release
 * message removes them.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.Charsets;
import app.util.text.StringUtil;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.model.AdResource;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.report.ShowMode;
import app.ad.error.beacon.ShowRequest;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;
import app.ad.error.exception.WebViewException;
import app.ad.error.net.HttpClient;
import app.ad.error.net.HttpResponse;
import a.b.a.a.result.Result;
import app.ad.model.MediaConfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.WebViewRequestInterceptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects WebViews to the ad SDK. The ads map is handed to the single shared interceptor, so
 * every attached WebView resolves instance ids from the same map; it is a concurrent map, as the
 * WebViews' requests arrive on several threads.
 */
public class WebViewAdBridge {
    public static final String TAG = "a.b.a.Pc";
    public final AdUrlBuilder adUrlSource;
    public final AdDispatcher adDispatcher;
    /**
     * HTTP client that the interceptor uses only to fetch the ad script it serves in place of the
     * page's script URL.
     */
    public final HttpClient adRegistry;
    public final Context context;
    public final Handler handler;
    /**
     * Created on the first attach that reaches API 21 and then reused for every later WebView, so
     * all of them share one instance and one ads map.
     */
    public WebViewRequestInterceptor interceptor = null;
    public final Map<String, Ad> ads = new ConcurrentHashMap<>();
    public final RequestFactory requestFactory;
    public final AdResourceStore resourceStore;
    public final EventTracker tracker;

    public WebViewAdBridge(AdResourceStore adResourceStore, Context context, RequestFactory itemStore, AdDispatcher aDLoader, EventTracker adRequestHandler, AdUrlBuilder adUrlSource, HttpClient adRegistry) {
        this.context = context;
        this.resourceStore = adResourceStore;
        this.requestFactory = itemStore;
        this.adDispatcher = aDLoader;
        this.tracker = adRequestHandler;
        this.adUrlSource = adUrlSource;
        this.adRegistry = adRegistry;
        // Bound to the main looper, so tasks posted through it run on the UI thread whichever
        // thread built the bridge.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null when no WebView is given, when the platform is below API 21, or when the bridge
     * installs its own client (installClient true). Only with installClient false is the
     * interceptor returned, and the caller must route requests to it.
     */
    public WebViewRequestInterceptor attachWebView(WebView webView, boolean installClient) {
        if (webView == null) {
            return null;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets ad media
        // start without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // The shouldInterceptRequest overload taking a WebResourceRequest arrives with API 21, so
        // below it no interception is set up.
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }
        if (this.interceptor == null) {
            this.interceptor = new RequestInterceptor(this.context, this.resourceStore, this.requestFactory, this.adDispatcher, this.tracker, this.adUrlSource, this.adRegistry, this.ads, null);
        }
        WebViewRequestInterceptor requestInterceptor = this.interceptor;
        // A viewability checker is posted to the main thread for each WebView passed in, also when
        // the caller routes requests itself.
        this.handler.post(new DocumentViewabilityChecker(this, webView));
        if (installClient) {
            webView.setWebViewClient(new InterceptingWebViewClient(this, requestInterceptor));
        } else {
            return requestInterceptor;
        }
        return null;
    }

    /**
     * Holds no per-WebView state apart from the shared ads map, so the one instance serves
     * requests from every attached WebView.
     */
    static class RequestInterceptor implements WebViewRequestInterceptor {
        public final Map<String, Ad> ads;
        public final Context context;
        public final AdDispatcher adDispatcher;
        public final HttpClient registry;
        public final AdResourceStore resourceStore;
        public final RequestFactory requestFactory;
        public final EventTracker tracker;
        public final AdUrlBuilder urlSource;

        public RequestInterceptor(Context context, AdResourceStore adResourceStore, RequestFactory itemStore, AdDispatcher aDLoader, EventTracker adRequestHandler, AdUrlBuilder adUrlSource, HttpClient adRegistry, Map<String, Ad> ads, DocumentViewabilityChecker unused) {
            this.context = context;
            this.resourceStore = adResourceStore;
            this.requestFactory = itemStore;
            this.adDispatcher = aDLoader;
            this.tracker = adRequestHandler;
            this.urlSource = adUrlSource;
            this.registry = adRegistry;
            this.ads = ads;
            UserAgentProvider userAgentProvider = ServiceLocator.getInstance().userAgentProvider;
        }

        /**
         * Answers an ad request message. "af" and "sl" are required, the optional "ldr" goes into
         * the AdRequest, and an ad is selected for the current time in milliseconds. On success
         * the reply is {iid, ad, rs}, where "ad" is the ad's raw response parsed again as JSON and
         * "rs" describes each resource. On failure an error beacon is queued and the reply carries
         * only the error code.
         */
        public final WebResourceResponse handleAdRequest(JSONObject jSONObject) {
            FiveAdFormat fiveAdFormat;
            try {
                fiveAdFormat = FiveAdFormat.get(jSONObject.getInt("af"));
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            String slotId = null;
            try {
                slotId = jSONObject.getString("sl");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            AdRequest createAdRequest = createAdRequest(jSONObject, slotId, fiveAdFormat);
            AdDispatcher adLoader = this.adDispatcher;
            Result result = adLoader.adStore.selectAd(adLoader.adapter.createSession(createAdRequest), System.currentTimeMillis());
            if (!result.succeeded) {
                String tag = WebViewAdBridge.TAG;
                StringUtil.newBuilder("No ad to show: ").append(result.error.errorCode).toString();
                this.tracker.enqueueErrorBeacon(createAdRequest, result.error, null, null, 0);
                return errorResponse(result.error.errorCode);
            }
            Ad ad = (Ad) result.value;
            // Each request gets its own id even for the same ad (prefix plus a random UUID), so
            // two slots showing one ad keep separate entries; an entry stays until a release-ad
            // message removes it.
            String instanceId = ad.idPrefix + UUID.randomUUID().toString();
            this.ads.put(instanceId, ad);
            try {
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("iid", instanceId);
                jSONObject2.put("ad", new JSONObject(ad.rawResponse));
                JSONArray jSONArray = new JSONArray();
                for (AdResource adResource : ad.resources) {
                    jSONArray.put(createResourceJson(instanceId, adResource));
                }
                jSONObject2.put("rs", jSONArray);
                return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(jSONObject2.toString().getBytes(Charsets.UTF_8)));
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_RESPONSE);
            }
        }

        // Describes a resource so the JS side can load its cached copy through an SDK-specified message URL.
        public final JSONObject createResourceJson(String instanceId, AdResource adResource) throws JSONException {
            JSONObject jSONObject = new JSONObject();
            // The cached copy supplies the local path. The result has the shape {key: url, s:
            // {src: local message URL}, r: {src: url}}, giving the JS side both the cached and the
            // remote source.
            CachedResource cachedResource = this.resourceStore.getResource(adResource);
            jSONObject.put("key", adResource.url);
            JSONObject source = new JSONObject();
            JSONObject message = new JSONObject();
            message.put("_", WebViewMessageType.SDK_SPECIFIED.code);
            message.put("__", ResourceType.STREAM_SHARED_RESOURCE.code);
            message.put("iid", instanceId);
            message.put("lp", cachedResource.getLocalPath());
            String src;
            try {
                // URLEncoder turns every '/' in the JSON into %2F, so the last '/' in the full URL
                // is the one before the final "_", which shouldInterceptRequest relies on to cut
                // the message out.
                src = "/_/_fivewv_/_" + URLEncoder.encode(message.toString(), "UTF-8");
            } catch (Throwable th) {
                // UTF-8 must be supported by every Java platform, so this is not expected to run;
                // it only turns the checked exception into an unchecked one.
                throw new RuntimeException(th);
            }
            source.put("src", src);
            jSONObject.put("s", source);
            JSONObject remote = new JSONObject();
            remote.put("src", adResource.url);
            jSONObject.put("r", remote);
            return jSONObject;
        }

        /**
         * Every field "t", "sl", "af", "iid", "v", "its" and "pt" is required; the first missing
         * or mistyped one ends the call with WEBVIEW_INVALID_REQUEST before anything is sent or
         * queued.
         */
        public final WebResourceResponse handleBeacon(JSONObject jSONObject) {
            BeaconType beaconType;
            try {
                beaconType = BeaconType.fromCode(jSONObject.getInt("t"));
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            String slotId = null;
            try {
                slotId = jSONObject.getString("sl");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            FiveAdFormat fiveAdFormat = null;
            try {
                fiveAdFormat = FiveAdFormat.get(jSONObject.getInt("af"));
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            AdRequest createAdRequest = createAdRequest(jSONObject, slotId, fiveAdFormat);
            String instanceId = null;
            try {
                instanceId = jSONObject.getString("iid");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            int i = 0;
            try {
                i = jSONObject.getInt("v");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            // Only v == 1 means sound on; 0, 2 or any other value is treated as muted.
            boolean soundEnabled = i == 1;
            long impressionTime = 0;
            try {
                impressionTime = jSONObject.getLong("its");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            int playTime = 0;
            try {
                playTime = jSONObject.getInt("pt");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            // The instance id must still be in the map, so beacons sent after the ad was released
            // are rejected.
            Ad ad = this.ads.get(instanceId);
            if (ad == null) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            } else if (beaconType == BeaconType.REDIRECT) {
                // The redirect is built and opened on a separate thread, while this request
                // returns its empty body at once.
                new Thread(new RedirectLaunchTask(this, ad, fiveAdFormat, createAdRequest, slotId, impressionTime, soundEnabled, playTime)).start();
                return emptyResponse();
            } else {
                AdContent adContent = new AdContent(ad, fiveAdFormat);
                adContent.setTimestamp(impressionTime);
                this.tracker.enqueueAdBeacon(new ShowRequest(adContent, createAdRequest, beaconType, ShowMode.NORMAL, soundEnabled, playTime, -1.0d));
                // Impression, VIMP and view-through beacons flush the queue immediately; every
                // other type is only enqueued.
                if (beaconType == BeaconType.IMPRESSION || beaconType == BeaconType.VIMP || beaconType == BeaconType.VIEW_THROUGH) {
                    this.tracker.flushQueue();
                }
                return emptyResponse();
            }
        }

        /**
         * Ignores the message body and returns {adRequest, webViewMediaIds}. adRequest is built
         * from an empty item list, and webViewMediaIds lists the slot indexes of the current media
         * config, or [] when there is no snapshot or no list.
         */
        public final WebResourceResponse handleEnvRequest(JSONObject jSONObject) {
            Map<String, Object> map = new HashMap<>();
            AdUrlBuilder adUrlSource = this.urlSource;
            ArrayList<AdItem> items = new ArrayList<>();
            map.put("adRequest", adUrlSource.buildAdRequestUrl(items));
            JSONArray jSONArray;
            MediaConfig adSlot = this.requestFactory.snapshot;
            List<Integer> list = adSlot == null ? null : adSlot.slotIndexes;
            if (list != null) {
                jSONArray = new JSONArray(list);
            } else {
                jSONArray = new JSONArray();
            }
            map.put("webViewMediaIds", jSONArray);
            JSONObject jSONObject2 = new JSONObject(map);
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(jSONObject2.toString().getBytes(Charsets.UTF_8)));
        }

        /**
         * Serves a cached file for an SDK-specified message of the kind createResourceJson builds.
         * The "__" code selects the resource type, and "iid" and "lp" must name a live ad and one
         * of its cached local paths.
         */
        public final WebResourceResponse handleSdkMessage(JSONObject jSONObject) {
            ResourceType resourceType;
            int i = 0;
            try {
                i = jSONObject.getInt("__");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            try {
                resourceType = null;
                // Linear search by code; an unmatched code throws, and the catch below turns that
                // into WEBVIEW_INVALID_REQUEST.
                ResourceType[] values = ResourceType.values();
                int length = values.length;
                int i2 = 0;
                while (true) {
                    if (i2 >= length) {
                        break;
                    }
                    ResourceType resourceType2 = values[i2];
                    if (resourceType2.code == i) {
                        resourceType = resourceType2;
                        break;
                    }
                    i2++;
                }
                if (resourceType == null) {
                    throw new WebViewException(AdErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, i);
                }
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                String str8 = "unknown message type: " + i;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            int ordinal = resourceType.ordinal();
            // Only the first two declared ResourceType constants serve files; any other known type
            // is acknowledged with an empty body, so reordering that enum changes which types load
            // files.
            if (ordinal != 0 && ordinal != 1) {
                return emptyResponse();
            }
            String str2;
            String string;
            try {
                str2 = jSONObject.getString("iid");
                string = jSONObject.getString("lp");
            } catch (Throwable th) {
                String tag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            Ad ad = this.ads.get(str2);
            if (ad == null) {
                String tag = WebViewAdBridge.TAG;
                String str3 = "ad is not found for instanceId: " + str2;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            if (string == null) {
                String tag = WebViewAdBridge.TAG;
                String str4 = "given localPath is null " + str2;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            // Only files that belong to this ad's cached resources are served.
            for (CachedResource cachedResource : this.resourceStore.getResources(ad)) {
                if (string.equals(cachedResource.getLocalPath())) {
                    WebResourceResponse response;
                    try {
                        // The MIME type comes from the path's extension, e.g. "/cache/x.png" gives
                        // "png" and then "image/png"; an unknown extension yields null. A file
                        // that cannot be opened is answered with STORAGE_ERROR.
                        response = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(string)), "binary", new FileInputStream(new File(string)));
                    } catch (Throwable th) {
                        String tag = WebViewAdBridge.TAG;
                        String str5 = "Failed to load file: " + string;
                        response = errorResponse(AdErrorCode.STORAGE_ERROR);
                    }
                    return response;
                }
            }
            String tag = WebViewAdBridge.TAG;
            String str7 = "resource not found for localPath: " + string;
            return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
        }

        /**
         * Reply to ping messages: a fixed image body taken from the embedded byte array.
         */
        public final WebResourceResponse transparentGif() {
            return new WebResourceResponse("image/gif", "binary", new ByteArrayInputStream(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 4, 0, 0, 0, -75, 28, 12, 2, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, -6, -49, 0, 0, 2, 7, 1, 2, -102, 28, 49, 113, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}));
        }

        /**
         * Error replies are ordinary JSON bodies {"errorCode": n} with the numeric code mapped
         * from the AdErrorCode, so the JS side must read the body to detect a failure.
         */
        public final WebResourceResponse errorResponse(AdErrorCode adErrorCode) {
            Map<String, Object> map = new HashMap<>();
            map.put("errorCode", AdErrorCode.getErrorCode(adErrorCode).toInt());
            JSONObject jSONObject = new JSONObject(map);
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(jSONObject.toString().getBytes(Charsets.UTF_8)));
        }

        /**
         * Zero-length body used as a plain acknowledgement.
         */
        public final WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        /**
         * A missing "ldr" falls back to AdRequest.emptyLoader with an empty string instead of
         * failing the message, so "ldr" is optional wherever this is used.
         */
        public final AdRequest createAdRequest(JSONObject jSONObject, String str, FiveAdFormat fiveAdFormat) {
            try {
                return new AdRequest(jSONObject.getString("ldr"), str, fiveAdFormat, false);
            } catch (JSONException e) {
                return AdRequest.emptyLoader("", str, fiveAdFormat, false);
            }
        }

        @Override // com.five_corp.ad.WebViewRequestInterceptor
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            try {
                return shouldInterceptRequest(webView, webResourceRequest.getUrl().toString());
            } catch (Throwable th) {
                Logger.reportException(th);
                String tag = WebViewAdBridge.TAG;
                return null;
            }
        }

        /**
         * Builds a REDIRECT ShowRequest whose beacon URL becomes the target of an ACTION_VIEW
         * intent. Retry and persistence are switched off for this request, which is turned into a
         * URL here rather than enqueued.
         */
        public final void launchRedirect(Ad ad, FiveAdFormat fiveAdFormat, AdRequest adRequest, String slotId, long impressionTime, boolean soundEnabled, int playTime) {
            AdContent adContent = new AdContent(ad, fiveAdFormat);
            adContent.setTimestamp(impressionTime);
            ShowRequest showRequest = new ShowRequest(adContent, adRequest, BeaconType.REDIRECT, ShowMode.NORMAL, soundEnabled, playTime, -1.0d);
            showRequest.retryOnFailure = false;
            showRequest.persistOnFailure = false;
            Uri parse = Uri.parse(this.urlSource.buildBeaconUrl(showRequest));
            Intent intent = new Intent(Intent.ACTION_VIEW, parse);
            // A new task is needed because the intent may be started from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opening is posted to the main looper because this method runs on the thread started
            // by handleBeacon.
            new Handler(Looper.getMainLooper()).post(new OpenRedirectRunnable(this, ad, intent, showRequest));
        }

        // Serves the ad script and answers the messages that the JS side encodes in request URLs.
        @Override // com.five_corp.ad.WebViewRequestInterceptor
        public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
            String tag = WebViewAdBridge.TAG;
            String message = "shouldInterceptRequest   " + str;
            // Requests for the ad script URL get the script fetched by GET from the fixed address,
            // preferring the raw body and falling back to the text encoded as UTF-8.
            boolean contains = str.contains("//cdn.adnetwork.example/ads.js");
            byte[] bytes = null;
            if (contains) {
                HttpResponse httpResponse = this.registry.request("https://cdn.adnetwork.example/adswv.js", "GET", null);
                byte[] body = httpResponse.body;
                if (body != null) {
                    bytes = body;
                } else {
                    String text = httpResponse.text;
                    if (text != null) {
                        bytes = text.getBytes(Charsets.UTF_8);
                    }
                }
                return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
            }
            // Any other URL without the message marker returns null, so the WebView fetches it
            // normally.
            if (!str.contains("_/_fivewv_/_")) {
                return null;
            }
            // Cuts after the last '/' plus one more character. For example
            // ".../_/_fivewv_/_%7B%22_%22%3A5%7D" yields "%7B%22_%22%3A5%7D", which decodes to
            // {"_":5}.
            String encoded = str.substring(str.lastIndexOf('/') + 2);
            String decoded;
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (Throwable th) {
                String logTag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            String jsMessage = "Message from JS: " + decoded;
            JSONObject jSONObject;
            try {
                jSONObject = new JSONObject(decoded);
            } catch (Throwable th) {
                String logTag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            try {
                // The "_" code picks the message type; unknown codes throw and end in the outer
                // catch.
                int code = jSONObject.getInt("_");
                WebViewMessageType messageType = null;
                for (WebViewMessageType value : WebViewMessageType.values()) {
                    if (value.code == code) {
                        messageType = value;
                        break;
                    }
                }
                if (messageType == null) {
                    throw new WebViewException(AdErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, code);
                }
                // Cases follow WebViewMessageType declaration order: env, a message-only kind, ad,
                // beacon, another message-only kind, ping, SDK-specified and release. Reordering
                // the enum changes the dispatch.
                switch (messageType.ordinal()) {
                    case 0: {
                        String logMessage = "respond to env request: " + jSONObject.toString();
                        return handleEnvRequest(jSONObject);
                    }
                    case 1: {
                        String logMessage = "" + jSONObject.optString("msg");
                        return emptyResponse();
                    }
                    case 2: {
                        String logMessage = "respond to ad request: " + jSONObject.toString();
                        return handleAdRequest(jSONObject);
                    }
                    case 3: {
                        String logMessage = "respond to beacon: " + jSONObject.toString();
                        return handleBeacon(jSONObject);
                    }
                    case 4: {
                        String logMessage = "" + jSONObject.optString("msg");
                        return emptyResponse();
                    }
                    case 5: {
                        String logMessage = "respond to ping: " + jSONObject.toString();
                        return transparentGif();
                    }
                    case 6: {
                        String logMessage = "respond to sdk specified: " + jSONObject.toString();
                        return handleSdkMessage(jSONObject);
                    }
                    case 7: {
                        String logMessage = "respond to release ad: " + jSONObject.toString();
                        String instanceId;
                        try {
                            instanceId = jSONObject.getString("iid");
                        } catch (Throwable th) {
                            String logTag = WebViewAdBridge.TAG;
                            return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                        }
                        // Later beacons or resource loads with this id get
                        // WEBVIEW_INVALID_REQUEST; removing an id that is not present does nothing
                        // and still returns an empty body.
                        this.ads.remove(instanceId);
                        return emptyResponse();
                    }
                    default: {
                        String logMessage = "Unknown messageType: " + messageType;
                        return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                    }
                }
            } catch (Throwable th) {
                String logTag = WebViewAdBridge.TAG;
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
        }
    }

    /**
     * Gives other classes the bridge's main-looper handler.
     */
    public static Handler getHandler(WebViewAdBridge webViewAdBridge) {
        return webViewAdBridge.handler;
    }
}
