package app.ad;

import app.ad.error.media.event.TimeCallback;
import app.ad.error.model.content.Ad;

/**
 * Passes each progress time and its ad content to the controller's handleProgress.
 */
public class VisibilityStartListener implements TimeCallback {

    public final AdController owner;

    @Override
    public void onProgress(long time, Ad content) {
        AdController.handleProgress(owner, time, content);
        return;
    }

    public VisibilityStartListener(AdController adController) {
        owner = adController;
    }
}
