/*
 * Forwards a timed beacon event to the controller as a viewable impression and narrows the time to
 * an int. The trigger argument is ignored.
 */
package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

public class IntCallback implements TimeEventListener {

    public final LegacyAdController target;

    @Override
    public void onTimeEvent(long time, BeaconTrigger content) {
        LegacyAdController.sendViewableImpression(target, (int) time);
    }

    public IntCallback(LegacyAdController adController) {
        target = adController;
    }
}
