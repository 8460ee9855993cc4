/*
 * Serves ad requests: it resolves the media config and the slot config for the request's slot,
 * then either sends the selected candidates to an ad check server or picks an ad locally. Both
 * paths wrap the chosen Ad through createAd, which registers the content with the weak registry so
 * that live ads can be counted later. The static getters let AdCheckResultHandler reach the
 * evaluator, tracker, downloader, movie cache and main handler when a check result comes back.
 * Every failure is reported to the listener as an AdErrorCode and ends that request.
 */
package app.ad;

import app.ad.error.AdConditionEvaluator;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.AdSelector;
import app.ad.error.AdSession;
import app.ad.model.SlotConfig;
import app.ad.model.MediaConfig;
import app.ad.error.model.Ad;
import app.ad.error.net.download.ResourceDownloader;
import app.cache.movie.download.MovieResourceCacheManager;
import a.b.a.a.result.Result;

import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.FiveAdFormat;

import java.util.Iterator;
import java.util.List;

public class AdDispatcher {
    private static final String TAG = AdDispatcher.class.toString();

    public final Handler mainHandler;
    public final AdConditionEvaluator store;
    public final AdSelector adStore;
    public final AdTracker config;
    public final ResourceDownloader freshHandler;
    public final MovieResourceCacheManager displayHandler;
    public final WeakAdRegistry cache;
    public final RequestFactory adapter;

    public AdDispatcher(AdTracker tracker, WeakAdRegistry registry, AdConditionEvaluator evaluator, RequestFactory itemStore, AdSelector adStore, ResourceDownloader freshHandler, MovieResourceCacheManager displayHandler) {
        this.config = tracker;
        this.cache = registry;
        this.store = evaluator;
        this.adapter = itemStore;
        this.adStore = adStore;
        this.freshHandler = freshHandler;
        this.displayHandler = displayHandler;
        // Bound to the main looper, so anything posted here runs on the UI thread no matter which
        // thread built the dispatcher.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A missing media config or slot config ends the request with an error; otherwise the slot's
     * adCheckEnabled flag chooses between the server check and local selection.
     */
    public void requestAd(EventTracker handler, AdRequest request, long timeMs, AdEventListener listener) {
        AdSession slotHolder = this.adapter.createSession(request);
        // Wall-clock time taken once here and passed to candidate selection, so every candidate is
        // judged against the same instant.
        long nowMs = System.currentTimeMillis();
        MediaConfig mediaConfig = slotHolder.mediaConfig;
        if (mediaConfig == null) {
            listener.onError(AdErrorCode.AD_CHECK_ERROR_MEDIA_CONFIG_NOT_FOUND);
            return;
        }
        String slotId = request.slotId;
        SlotConfig slotConfig = null;
        // Takes the first slot config whose slotId equals the request's; later entries with the
        // same id are never looked at.
        Iterator it = mediaConfig.slotConfigs.iterator();
        while (it.hasNext()) {
            SlotConfig option = (SlotConfig) it.next();
            if (option.slotId.equals(slotId)) {
                slotConfig = option;
                break;
            }
        }
        if (slotConfig == null) {
            listener.onError(AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
        } else if (slotConfig.adCheckEnabled) {
            // With ad check enabled, the result arrives later through AdCheckResultHandler, which
            // receives these same candidates.
            List list = slotHolder.snapshot.selectCandidates(request, this.store, nowMs);
            handler.requestAdAsync(request, list, new AdCheckResultHandler(this, listener, request, list));
        } else {
            // The local path builds its own session from the request inside fetchSelectedAd
            // instead of reusing this one.
            fetchSelectedAd(request, listener);
        }
    }

    /**
     * Selects an ad synchronously with a new session and the current time; success is wrapped and
     * handed to onAdReady on the calling thread, and failure passes on the result's error code.
     */
    public void fetchSelectedAd(AdRequest request, AdEventListener listener) {
        Result result = this.adStore.selectAd(this.adapter.createSession(request), System.currentTimeMillis());
        if (result.succeeded) {
            listener.onAdReady(createAd((Ad) result.value, request.format));
        } else {
            listener.onError(result.error.errorCode);
        }
    }

    /**
     * Every ad this class hands out, whether fresh, cached or locally selected, is registered
     * here, so the registry's counts cover all three paths.
     */
    public final AdContent createAd(Ad ad, FiveAdFormat format) {
        AdContent content = new AdContent(ad, format);
        this.cache.register(content);
        return content;
    }

    /**
     * Static bridge used by AdCheckResultHandler; it only forwards to createAd.
     */
    public static AdContent createAdHolder(AdDispatcher dispatcher, Ad ad, FiveAdFormat format) {
        return dispatcher.createAd(ad, format);
    }

    public static Handler getMainHandler(AdDispatcher dispatcher) {
        return dispatcher.mainHandler;
    }

    public static AdConditionEvaluator getStore(AdDispatcher dispatcher) {
        return dispatcher.store;
    }

    public static AdTracker getConfig(AdDispatcher dispatcher) {
        return dispatcher.config;
    }

    public static ResourceDownloader getFreshHandler(AdDispatcher dispatcher) {
        return dispatcher.freshHandler;
    }

    public static MovieResourceCacheManager getDisplayHandler(AdDispatcher dispatcher) {
        return dispatcher.displayHandler;
    }
}
