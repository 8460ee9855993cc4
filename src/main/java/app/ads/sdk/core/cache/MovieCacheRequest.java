package app.ads.sdk.core.cache;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;

/**
 * A request to cache the movie of an ad: either a stored ad (preloading) or a loaded ad entry,
 * which keeps the request alive only while the entry is active.
 */
public class MovieCacheRequest {
    public final Ad ad;
    public final AdContent entry;
    public final Priority priority;

    public MovieCacheRequest(Ad ad, AdContent entry, Priority priority) {
        this.ad = ad;
        this.entry = entry;
        this.priority = priority;
    }

    public Ad getAd() {
        return entry != null ? entry.ad : ad;
    }

    public boolean isValid() {
        return entry == null || entry.isActive();
    }
}
