package app.ad.error;

import app.ad.error.model.Ad;
import app.ad.model.MediaConfig;

import com.five_corp.ad.FiveAdFormat;

/**
 * Decides whether an ad may be shown: for a time, for a slot and format, and whether the slot
 * itself is configured.
 */
public interface AdConditionEvaluator {
    boolean isAdAvailable(Ad ad, long now);

    boolean isSizeValid(Ad ad, String slotId, FiveAdFormat format);

    AdErrorCode checkSlot(String slotId, FiveAdFormat format, MediaConfig slot);
}
