package app.ad.error;

import app.ad.error.data.AdTag;
import app.ad.error.model.Ad;

import a.b.a.a.result.Result;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Chooses a stored ad for a session without asking the server. A pending SDK error (errorRef) is
 * reported instead when nothing can be chosen.
 */
public class AdSelector {
    public final AdConditionEvaluator evaluator;
    public final Random random;
    public final AtomicReference<AdErrorCode> errorRef;

    public AdSelector(AdConditionEvaluator evaluator, Random random, AtomicReference<AdErrorCode> errorRef) {
        this.evaluator = evaluator;
        this.random = random;
        this.errorRef = errorRef;
    }

    /**
     * One of the session's candidates, chosen by the weights of the slot's entries ("ss"); a
     * candidate without an entry weighs 0 and is never chosen. Each candidate is equally likely
     * where the slot has no entries.
     */
    public Result<Ad> selectAd(AdSession session, long now) {
        AdErrorCode slotError = evaluator.checkSlot(session.request.slotId, session.request.format, session.mediaConfig);
        if (slotError != null) {
            return Result.failure(slotError);
        }
        List<CachedAd> candidates = session.snapshot.selectCandidates(session.request, evaluator, now);
        List<AdTag> entries = session.snapshot.tags.get(session.request.slotId);
        CachedAd chosen = null;
        if (entries == null || entries.isEmpty()) {
            if (!candidates.isEmpty()) {
                chosen = candidates.get(random.nextInt(candidates.size()));
            }
        } else {
            double total = 0;
            for (CachedAd candidate : candidates) {
                double weight = 0;
                for (AdTag entry : entries) {
                    if (entry.item.equals(candidate.ad.item)) {
                        weight = entry.weight;
                    }
                }
                total += weight;
                // Replaces the one chosen so far with the chance weight / total, so each candidate
                // ends up chosen with the chance of its weight over the sum of all weights.
                if (weight > 0 && random.nextDouble() * total < weight) {
                    chosen = candidate;
                }
            }
        }
        if (chosen == null) {
            AdErrorCode pending = errorRef.get();
            return Result.failure(pending != null ? pending : AdErrorCode.NO_CACHED_AD);
        }
        return Result.success(chosen.ad);
    }
}
