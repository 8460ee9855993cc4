package app.ad;

import app.ad.error.AdRequest;
import app.ad.error.model.Ad;

import com.five_corp.ad.FiveAdFormat;

/**
 * Holds one load request's arguments so it can run later as a SafeTask. execute passes them
 * unchanged to launchRedirect.
 */
public class AdLoadTask extends SafeTask {
    public final WebViewAdBridge.RequestInterceptor loadCallback;
    public final Ad adRequest;
    public final FiveAdFormat adFormat;
    public final AdRequest adPlacement;
    public final String adId;
    public final long timeoutMillis;
    public final boolean allowCache;
    public final int retryCount;

    public AdLoadTask(WebViewAdBridge.RequestInterceptor loadCallback, Ad adRequest, FiveAdFormat adFormat, AdRequest adPlacement, String adId, long timeoutMillis, boolean allowCache, int retryCount) {
        this.loadCallback = loadCallback;
        this.adRequest = adRequest;
        this.adFormat = adFormat;
        this.adPlacement = adPlacement;
        this.adId = adId;
        this.timeoutMillis = timeoutMillis;
        this.allowCache = allowCache;
        this.retryCount = retryCount;
    }

    @Override
    public void execute() {
        loadCallback.launchRedirect(adRequest, adFormat, adPlacement, adId, timeoutMillis, allowCache, retryCount);
    }
}
