package app.ad;

import app.ad.error.media.event.TimeCallback;
import app.ad.error.model.content.Ad;

/**
 * Narrows the long time to int. Values above Integer.MAX_VALUE wrap around to negative.
 */
public class IntCallback implements TimeCallback {

    public final LegacyAdController target;

    @Override
    public void onProgress(long time, Ad content) {
        LegacyAdController.updateIntTime(target, (int) time);
    }

    public IntCallback(LegacyAdController adController) {
        target = adController;
    }
}
