/*
 * Passes each timing event, with its time and trigger, to LegacyAdController.sendPlayTimeBeacon
 * for the controller given at construction.
 */
package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

public class PlayTimeBeaconCallback implements TimeEventListener {

    public final LegacyAdController owner;

    public PlayTimeBeaconCallback(LegacyAdController controller) { this.owner = controller; }

    @Override
    public void onTimeEvent(long currentTime, BeaconTrigger loaded) {
        LegacyAdController.sendPlayTimeBeacon(owner, currentTime, loaded);
    }
}
