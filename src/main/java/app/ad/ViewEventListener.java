/*
 * Forwards events from a web ad view to the renderer that AdViewController.getRenderer returns for
 * the host, one renderer call per event. Close reports the player's progress, or 0 when its
 * reference is empty. Errors are wrapped as CUSTOM_LAYOUT_CONTROLLER_HTML_ERROR and, like progress
 * answers, use this listener's adView progress.
 */
package app.ad;

import app.ad.error.ErrorInfo;
import app.ad.error.AdErrorCode;

public class ViewEventListener implements WebAdView.WebAdListener {
    public final AdViewController host;
    public final AdContentView adView;

    public ViewEventListener(AdViewController host, AdContentView adView) {
        this.host = host;
        this.adView = adView;
    }

    @Override
    public void onClose() {
        LayoutController controller = AdViewController.getRenderer(this.host);
        AdContentView view = controller.player.get();
        controller.close(view != null ? view.getProgress() : 0);
    }

    @Override
    public void onError(Throwable e) {
        AdViewController.getRenderer(this.host).onError(new ErrorInfo(AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_HTML_ERROR, null, e), this.adView.getProgress());
    }

    @Override
    public void onClick() {
        AdViewController.getRenderer(this.host).onClick(false);
    }

    @Override
    public void onProgress(int progress) {
        AdViewController.getRenderer(this.host).sendQuestionnaireAnswer(this.adView.getProgress(), progress);
    }
}
