package app.ad;

import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.data.event.TimeEvent;

/**
 * Reports an impression to the controller at the event's time. The event object itself is not
 * used.
 */
public class VisibilityStartListener implements TimeEventListener {

    public final LayoutController controller;

    public VisibilityStartListener(LayoutController controller) {
        this.controller = controller;
    }

    @Override
    public void onTimeEvent(long currentTimeMs, TimeEvent event) {
        LayoutController.impressionAt(controller, currentTimeMs);
    }
}
