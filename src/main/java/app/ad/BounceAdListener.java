/*
 * Shows an ad on its FiveAdBounce as soon as loading completes by passing the loaded content to
 * FiveAdBounce.showAd.
 */
package app.ad;

import app.ad.error.AdContent;

import com.five_corp.ad.FiveAdBounce;

public class BounceAdListener implements AdRequestCallback {

    public final FiveAdBounce bounce;

    public BounceAdListener(FiveAdBounce bounce) {
        this.bounce = bounce;
    }

    @Override
    public void onAdLoaded(AdContent content) {
        FiveAdBounce.showAd(this.bounce, content);
    }
}
