/*
 * Forwards events from a web ad view to its LayoutController: errors become HTML_CONTENT_ERROR
 * reports, and clicks, progress answers and close requests are passed on.
 */
package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

public class HtmlContentCallback implements WebAdView.WebAdListener {

    public final LayoutController renderer;
    public final AdContentView session;

    public HtmlContentCallback(LayoutController controller, AdContentView page) {
        this.renderer = controller;
        this.session = page;
    }

    @Override
    public void onError(final Throwable throwable) {
        // Falls back to 0 when the controller's player reference is empty, so the error is still
        // reported.
        int playbackStateMillis = 0;
        if (LayoutController.getPlayerRef(renderer).get() != null) {
            playbackStateMillis = ((AdContentView) LayoutController.getPlayerRef(renderer).get()).getState();
        }
        renderer.onError(new ErrorInfo(AdErrorCode.HTML_CONTENT_ERROR, null, throwable), playbackStateMillis);
    }

    @Override
    public void onClick() {
        renderer.onClick(false);
    }

    @Override
    public void onProgress(int current) {
        // Sends the state of the page given at construction, not of the controller's current
        // player, together with the reported progress.
        renderer.sendQuestionnaireAnswer(session.getState(), current);
    }

    @Override
    public void onClose() {
        final AdContentView player = renderer.player.get();
        // Closes with the current player's state, or 0 when no player remains.
        renderer.close(player != null ? player.getState() : 0);
    }
}
