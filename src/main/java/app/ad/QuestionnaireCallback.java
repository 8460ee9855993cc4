/*
 * Handles the web ad's listener events for a WebAdView by reading its LegacyAdController and the
 * current player position and passing them on. Click and close go straight to the controller,
 * errors are wrapped as an HTML content error, and an answer is sent as a questionnaire beacon.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.beacon.ShowRequest;

import java.util.HashMap;
import java.util.Map;

public class QuestionnaireCallback implements WebAdView.WebAdListener {
    public final WebAdView owner;

    public QuestionnaireCallback(final WebAdView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(final int position) {
        // The top-left view is removed and cleared before the ad check, so it goes away even when
        // the answer then fails.
        ViewUtils.removeFromParent(WebAdView.getTopLeftView(this.owner));
        WebAdView.setTopLeftView(this.owner, null);
        LegacyAdController state = WebAdView.getAdState(this.owner);
        int adPlayPosition = WebAdView.getTheme(this.owner).player.getPosition();

        AdContent ad = state.loadedAd.get();
        // Without a loaded ad there is nothing to attach the beacon to, so the answer is reported
        // as an error at the current position instead.
        if (ad == null) {
            ErrorInfo errorInfo = new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER);
            state.onError(errorInfo, adPlayPosition);
            return;
        }
        Map<String, String> feedback = new HashMap<String, String>();
        // The answer travels as parameter ch, so position 2 becomes "2"; this map replaces
        // whatever params the request held.
        feedback.put("ch", "" + position);
        ShowRequest request = state.createBeaconRequest(BeaconType.QUESTIONNAIRE, adPlayPosition);
        request.params = feedback;
        state.eventTracker.enqueueAdBeacon(request);
    }

    @Override
    public void onClose() {
        LegacyAdController state = WebAdView.getAdState(this.owner);
        int adPlayPosition = WebAdView.getTheme(this.owner).player.getPosition();
        state.onClose(adPlayPosition);
    }

    @Override
    public void onClick() {
        LegacyAdController state = WebAdView.getAdState(this.owner);
        int adPlayPosition = WebAdView.getTheme(this.owner).player.getPosition();
        state.onClick(adPlayPosition);
    }

    @Override
    public void onError(final Throwable q) {
        LegacyAdController state = WebAdView.getAdState(this.owner);
        ErrorInfo errorInfo = new ErrorInfo(AdErrorCode.HTML_CONTENT_ERROR, null, q);
        int adPlayPosition = WebAdView.getTheme(this.owner).player.getPosition();
        state.onError(errorInfo, adPlayPosition);
    }
}
