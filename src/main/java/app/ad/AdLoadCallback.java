package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.PlaybackError;

public class AdLoadCallback implements AdEventListener {

    public final LayoutController host;

    public final AdRequestCallback listener;

    public final boolean isBeacon;

    public AdLoadCallback(LayoutController host, AdRequestCallback listener, boolean isBeacon) {
        this.host = host;
        this.listener = listener;
        this.isBeacon = isBeacon;
    }

    /**
     * Player errors are routed to the host's onError with 0.
     */
    @Override
    public void onPlayerEvent(AdErrorCode err) {
        host.onError(new PlaybackError(err), 0);
    }

    @Override
    public void onAdEvent(AdContent response) {

        // The host is set up for the loaded ad before the listener is told, and post-load handling
        // comes last.
        LayoutController.initLoadedAd(host, response);

        listener.onAdLoaded(response);

        LayoutController.onAdLoadedFor(host, response, isBeacon);
    }
}
