/*
 * Forwards a timed beacon event's time to the controller's dispatchImpression as a long. The
 * trigger argument is not used.
 */
package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

public class ProgressCallback implements TimeEventListener {

    public final LegacyAdController target;

    public ProgressCallback(LegacyAdController adController) {
        target = adController;
    }

    @Override
    public void onTimeEvent(long time, BeaconTrigger content) {
        LegacyAdController.dispatchImpression(target, time);
        return;
    }
}
