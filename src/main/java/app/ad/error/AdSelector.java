package app.ad.error;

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

    /** One of the session's candidates, each equally likely. */
    public Result<Ad> selectAd(AdSession session, long now) {
        AdErrorCode slotError = evaluator.checkSlot(session.request.slotId, session.request.format, session.mediaConfig);
        if (slotError != null) {
            return Result.failure(slotError);
        }
        List<CachedAd> candidates = session.snapshot.selectCandidates(session.request, evaluator, now);
        if (candidates.isEmpty()) {
            AdErrorCode pending = errorRef.get();
            return Result.failure(pending != null ? pending : AdErrorCode.NO_CACHED_AD);
        }
        return Result.success(candidates.get(random.nextInt(candidates.size())).ad);
    }
}
