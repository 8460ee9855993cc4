package app.ad.error;

import app.ad.error.model.Ad;

/**
 * A stored ad that may be shown for a request: a candidate sent to the ad-check server and chosen
 * from locally.
 */
public class CachedAd {
    public final Ad ad;

    public CachedAd(Ad ad) {
        this.ad = ad;
    }
}
