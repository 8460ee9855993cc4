package app.ad.error;

import app.ad.error.data.AdTag;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.resource.AdResourceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An unchanging copy of the stored ads: the ads, the time from which each pinned item may play
 * again, and the entries per slot. RequestFactory replaces it whole on every update.
 */
public class AdSnapshot {
    public final List<Ad> ads;
    public final Map<AdItem, Long> pinned;
    public final Map<String, List<AdTag>> tags;

    public AdSnapshot(List<Ad> ads, Map<AdItem, Long> pinned, Map<String, List<AdTag>> tags, AdResourceStore config) {
        this.ads = Collections.unmodifiableList(ads);
        this.pinned = Collections.unmodifiableMap(pinned);
        this.tags = Collections.unmodifiableMap(tags);
    }

    /**
     * The ads that may be shown for the request now: not pinned past now, available, and valid for
     * the request's slot and format.
     */
    public List<CachedAd> selectCandidates(AdRequest request, AdConditionEvaluator evaluator, long now) {
        List<CachedAd> candidates = new ArrayList<>();
        for (Ad ad : ads) {
            Long playableFrom = pinned.get(ad.item);
            if (playableFrom != null && playableFrom.longValue() > now) {
                continue;
            }
            if (evaluator.isAdAvailable(ad, now) && evaluator.isSizeValid(ad, request.slotId, request.format)) {
                candidates.add(new CachedAd(ad));
            }
        }
        return candidates;
    }
}
