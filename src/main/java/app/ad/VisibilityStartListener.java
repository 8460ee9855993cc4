package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.beacon.BeaconTrigger;

/**
 * Reports an impression to the controller at the event's time. The trigger itself is not used.
 */
public class VisibilityStartListener implements TimeEventListener {

    public final LayoutController owner;

    @Override
    public void onTimeEvent(long time, BeaconTrigger content) {
        LayoutController.notifyImpression(owner, time);
        return;
    }

    public VisibilityStartListener(LayoutController adController) {
        owner = adController;
    }
}
