package app.ad;

import app.ad.error.media.event.TimeCallback;
import app.ad.error.model.content.Ad;

/**
 * Forwards each progress time to the controller's updateTime. The Ad argument is not used.
 */
public class ProgressCallback implements TimeCallback {

    public final LegacyAdController target;

    public ProgressCallback(LegacyAdController adController) {
        target = adController;
    }

    @Override
    public void onProgress(long time, Ad content) {
        LegacyAdController.updateTime(target, time);
        return;
    }
}
