package app.ad.error.response;

import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;

/**
 * The ad-check answer for one slot: a fresh ad to show, a stored item to show, or none.
 */
public class AdResponse {
    public final Type type;
    /** Set when type is FRESH. */
    public final Ad freshAd;
    /** Set when type is CACHED. */
    public final AdItem cachedItem;

    public enum Type {
        FRESH,
        CACHED,
        NONE
    }

    public AdResponse(Type type, Ad freshAd, AdItem cachedItem) {
        this.type = type;
        this.freshAd = freshAd;
        this.cachedItem = cachedItem;
    }
}
