/*
 * Time-event listener that records a viewable impression on its controller at the reported time.
 * It ignores which trigger fired, so every event it receives counts.
 */
package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

public class VisibilityStopListener implements TimeEventListener {

    public final LayoutController controller;

    public VisibilityStopListener(LayoutController controller) {
        this.controller = controller;
    }

    @Override
    public void onTimeEvent(long currentTimeMs, BeaconTrigger event) {
        LayoutController.onViewableImpression(controller, currentTimeMs);
    }
}
