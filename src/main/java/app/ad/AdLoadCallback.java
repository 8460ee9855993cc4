/*
 * Connects ad-fetch results to a LayoutController. Errors are wrapped in ErrorInfo and sent to the
 * host. A ready ad is stored on the host first, and only then are the request listener and the
 * host's loaded notification told, with isBeacon passed through.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

public class AdLoadCallback implements AdEventListener {

    public final LayoutController host;

    public final AdRequestCallback listener;

    public final boolean isBeacon;

    public AdLoadCallback(LayoutController host, AdRequestCallback listener, boolean isBeacon) {
        this.host = host;
        this.listener = listener;
        this.isBeacon = isBeacon;
    }

    @Override
    public void onError(AdErrorCode err) {
        host.onError(new ErrorInfo(err), 0);
    }

    @Override
    public void onAdReady(AdContent response) {

        // Storing the ad first means it is already set on the host when onAdLoaded and
        // notifyAdLoaded run.
        LayoutController.setLoadedAd(host, response);

        listener.onAdLoaded(response);

        LayoutController.notifyAdLoaded(host, response, isBeacon);
    }
}
