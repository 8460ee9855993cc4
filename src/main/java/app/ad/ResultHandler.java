/*
 * Passes a load result back to the controller. For a ready ad it first sets up the beacon timers,
 * then notifies the request callback, then has the controller dispatch the load with the stored
 * flag. An error code is wrapped in ErrorInfo and passed to the controller's onError with 0.
 */
package app.ad;

import app.ad.error.ErrorInfo;
import app.ad.error.AdErrorCode;
import app.ad.error.AdContent;

public class ResultHandler implements AdEventListener {

    public final LegacyAdController owner;
    public final AdRequestCallback delegate;
    public final boolean flag;

    public ResultHandler(LegacyAdController adController, AdRequestCallback requestCallback, boolean value) {
        owner = adController;
        delegate = requestCallback;
        flag = value;
    }

    @Override
    public void onAdReady(AdContent content) {
        LegacyAdController.setupBeaconTimers(owner, content);
        delegate.onAdLoaded(content);
        LegacyAdController.dispatchLoaded(owner, content, flag);
    }

    @Override
    public void onError(AdErrorCode errorCode) {
        owner.onError(new ErrorInfo(errorCode), 0);
    }
}
