package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

/**
 * Sends the play-time beacon of a reached trigger through the controller.
 */
public class EventCallback implements TimeEventListener {

    public final LayoutController controller;

    public EventCallback(LayoutController controller) {
        this.controller = controller;
    }

    @Override
    public void onTimeEvent(long currentTimeMs, BeaconTrigger trigger) {
        LayoutController.onPlayTimeBeacon(controller, currentTimeMs, trigger);
    }
}
