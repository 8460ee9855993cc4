/*
 * A queued task that, when it runs, forwards one tracker event type and an optional page index to
 * the controller's dispatchTrackerEvent.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;

public class TrackerEventTask extends SafeTask {

    public final LayoutController owner;
    public final MoatBridge.MoatAdEventType request;
    public final Integer pageIndex;

    public TrackerEventTask(LayoutController adController, MoatBridge.MoatAdEventType adEntry, Integer num) {
       owner = adController;
       request = adEntry;
       pageIndex = num;
    }

    @Override
    public void execute() {
        LayoutController.dispatchTrackerEvent(owner, request, pageIndex);
        return;
    }
}
