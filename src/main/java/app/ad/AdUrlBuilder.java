package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdRequest;
import app.ad.error.AdvertisingId;
import app.ad.error.CachedAd;
import app.ad.error.ErrorInfo;
import app.ad.error.beacon.ShowRequest;
import app.ad.error.model.AdItem;
import app.ad.error.params.AdRequestParams;
import a.b.a.a.result.Clock;

import android.net.Uri;
import android.os.Looper;

import com.adkit.sdk.core.net.EndpointConfig;
import com.five_corp.ad.FiveAdConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the ad-server URLs, all on the base URL of EndpointConfig:
 * <ul>
 * <li>v1/ads: the bulk ad request, with the items already stored ("items");</li>
 * <li>v1/ad: the ad check for one slot, with the stored candidates ("items");</li>
 * <li>v1/error: the error report (its body comes from the ErrorInfo);</li>
 * <li>v1/beacon: beacons of shown ads, clicks included (the server redirects a click).</li>
 * </ul>
 * Every URL carries the app, device and time parameters of {@link #commonParams()}.
 */
public class AdUrlBuilder {
    public final AdRequestParams requestParams;
    public final String packageName;
    public final FiveAdConfig config;
    public final DeviceInfo deviceInfo;
    public final Clock clock;
    public final EndpointConfig endpoint;

    public AdUrlBuilder(AdRequestParams requestParams, String packageName, FiveAdConfig config, DeviceInfo deviceInfo,
            Clock clock) {
        this.requestParams = requestParams;
        this.packageName = packageName;
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.clock = clock;
        this.endpoint = new EndpointConfig();
    }

    public String buildAdRequestUrl(Collection<AdItem> items) {
        Map<String, String> params = commonParams();
        params.put("items", joinItems(items));
        return url("ads", params);
    }

    /** candidates holds the stored ads (CachedAd) the server may choose from for the slot. */
    public String buildFetchUrl(AdRequest request, List candidates) {
        Map<String, String> params = commonParams();
        putRequest(params, request);
        StringBuilder items = new StringBuilder();
        for (Object candidate : candidates) {
            if (items.length() > 0) {
                items.append(',');
            }
            items.append(((CachedAd) candidate).ad.item.asString());
        }
        params.put("items", items.toString());
        return url("ad", params);
    }

    /** auto is null when unknown; playedMs is the movie position when the error happened. */
    public String buildReportUrl(AdRequest request, ErrorInfo error, AdContent content, Boolean auto, int playedMs) {
        Map<String, String> params = commonParams();
        putRequest(params, request);
        params.put("code", String.valueOf(error.errorCode.code));
        if (content != null) {
            params.put("item", content.ad.item.asString());
        }
        if (auto != null) {
            params.put("auto", auto ? "1" : "0");
        }
        params.put("pt", String.valueOf(playedMs));
        return url("error", params);
    }

    public String buildBeaconUrl(ShowRequest beacon) {
        Map<String, String> params = commonParams();
        putRequest(params, beacon.request);
        params.put("bt", String.valueOf(beacon.type.code));
        params.put("item", beacon.content.ad.item.asString());
        params.put("mode", beacon.mode.name());
        params.put("sound", beacon.soundEnabled ? "1" : "0");
        params.put("pt", String.valueOf(beacon.playTime));
        params.put("vr", String.valueOf(beacon.viewability));
        params.put("imp", String.valueOf(beacon.content.impressionTime));
        if (beacon.target != null) {
            params.put("trigger", String.valueOf(beacon.target.id));
        }
        if (beacon.params != null) {
            params.putAll(beacon.params);
        }
        return url("beacon", params);
    }

    /** Form encoding, also the body of the exception report: k1=v1&k2=v2 with UTF-8 escapes. */
    public String buildQuery(Map params) {
        StringBuilder sb = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(String.valueOf(entry.getKey()))).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return sb.toString();
    }

    /** The app, SDK and device values every URL carries. */
    private Map<String, String> commonParams() {
        Map<String, String> params = new LinkedHashMap<>();
        AndroidDeviceInfo device = (AndroidDeviceInfo) deviceInfo;
        params.put("app", config.appId);
        params.put("pkg", packageName);
        params.put("appver", device.getAppVersion());
        params.put("sdkver", requestParams.sdkVersion);
        params.put("proto", String.valueOf(requestParams.protocolVersion));
        params.put("os", "android");
        params.put("osver", device.getOsVersion());
        params.put("model", device.getDeviceModel());
        params.put("maker", device.getManufacturer());
        params.put("locale", device.getLocale());
        params.put("net", device.getNetworkType());
        params.put("sw", String.valueOf(device.getScreenWidth()));
        params.put("sh", String.valueOf(device.getScreenHeight()));
        params.put("density", String.valueOf(device.getDensity()));
        params.put("vol", String.valueOf(device.getVolumeRatio()));
        // The lookup blocks and may not run on the main thread; there the cached id is used.
        AdvertisingId adId = Looper.myLooper() == Looper.getMainLooper()
                ? device.adIdHolder.get() : device.getAdvertisingId();
        if (adId != null) {
            params.put("adid", adId.id);
            params.put("lat", adId.limitAdTracking ? "1" : "0");
        }
        params.put("ts", String.valueOf(clock.now()));
        return params;
    }

    private static void putRequest(Map<String, String> params, AdRequest request) {
        if (request == null) {
            return;
        }
        params.put("slot", request.slotId);
        if (request.format != null) {
            params.put("af", String.valueOf(request.format.value));
        }
        params.put("ldr", request.loaderId);
        params.put("test", request.isTest ? "1" : "0");
    }

    private static String joinItems(Collection<AdItem> items) {
        StringBuilder sb = new StringBuilder();
        for (AdItem item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.asString());
        }
        return sb.toString();
    }

    private String url(String path, Map<String, String> params) {
        Uri.Builder builder = endpoint.baseUriBuilder().appendEncodedPath("v1").appendEncodedPath(path);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there.
            throw new RuntimeException(e);
        }
    }
}
