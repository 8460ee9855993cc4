/*
 * Turns the ad check server's verdict for one request into either a ready ad or an error on the
 * listener. The dispatcher builds it with the request and the same candidate list it sent for
 * checking, and onResponse branches on the response type. A fresh ad is size-checked, wrapped,
 * recorded with the tracker, and queued on both the resource downloader's and the movie cache's
 * handlers before it is shown. A cached choice is matched against the candidates by item. Each
 * ready ad reaches the listener through scheduleShow, which posts to the dispatcher's main-thread
 * handler.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.CachedAd;
import app.ad.error.response.AdResponseCallback;
import app.ad.error.response.AdResponse;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.net.download.ResourceDownloader;
import app.ad.error.resource.display.DisplayLoadRunnable;
import app.cache.movie.download.LoadMovieTask;
import app.cache.movie.download.MovieResourceCacheManager;

import java.util.List;

public class AdCheckResultHandler implements AdResponseCallback {
    public final AdDispatcher loader;
    public final AdEventListener errorListener;
    public final AdRequest request;
    /**
     * The candidates sent with the request, held as a raw list and read as CachedAd elements when
     * the server picks a cached item.
     */
    public final List ads;

    public void onResponse(AdResponse result) {
        AdContent holder;
        // Branches on the enum's declaration order, so reordering the response type constants
        // changes which case runs; any other ordinal falls to default and reports nothing at all.
        switch (result.type.ordinal()) {
            case 0:
                // A fresh ad was selected by the ad check server.
                Ad ad = result.freshAd;
                // The ad must pass the evaluator's size check for this slot and format before any
                // resource work is queued or the tracker is told about it.
                if (AdDispatcher.getStore(loader).isSizeValid(ad, request.slotId, request.format)) {
                    holder = AdDispatcher.createAdHolder(loader, ad, request.format);
                    AdDispatcher.getConfig(loader).addEntry(ad);
                    ResourceDownloader freshHandler = AdDispatcher.getFreshHandler(loader);
                    // Loading work for the new holder is posted to the downloader's own handler
                    // rather than run here, so this callback returns without waiting for it.
                    freshHandler.handler.post(new DisplayLoadRunnable(freshHandler, holder));
                    MovieResourceCacheManager displayHandler = AdDispatcher.getDisplayHandler(loader);
                    displayHandler.handler.post(new LoadMovieTask(displayHandler, holder));
                    // The show is scheduled right after both loads are queued; nothing in this
                    // method waits for those loads to finish first.
                    scheduleShow(holder);
                    return;
                }
                errorListener.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED);
                return;
            case 1:
                // One of the cached candidates was selected.
                AdItem item = result.cachedItem;
                Ad selectedAd = null;
                // Linear scan by item equality; the first match wins, so duplicate items in the
                // list resolve to the earliest candidate.
                for (CachedAd cached : (List<CachedAd>) this.ads) {
                    if (item.equals(cached.ad.item)) {
                        selectedAd = cached.ad;
                        break;
                    }
                }
                // A server choice that is not among the candidates sent with the request is
                // reported as an error rather than loaded some other way.
                if (selectedAd == null) {
                    errorListener.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND);
                    return;
                } else if (AdDispatcher.getStore(loader).isSizeValid(selectedAd, request.slotId, request.format)) {
                    scheduleShow(AdDispatcher.createAdHolder(loader, selectedAd, request.format));
                    return;
                } else {
                    errorListener.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED);
                    return;
                }
            case 2:
                errorListener.onError(AdErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD);
                return;
            default:
                return;
        }
    }

    public AdCheckResultHandler(AdDispatcher dispatcher, AdEventListener listener, AdRequest adRequest, List candidates) {
        this.loader = dispatcher;
        this.errorListener = listener;
        this.request = adRequest;
        this.ads = candidates;
    }

    public final void scheduleShow(AdContent content) {
        // Posting instead of calling directly makes the AdReadyNotifier run on the main looper,
        // whichever thread delivered the response.
        AdDispatcher.getMainHandler(this.loader).post(new AdReadyNotifier(this, content));
    }
}
