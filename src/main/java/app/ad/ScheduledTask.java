/*
 * SafeTask that, when executed, passes an ad event type and its index to LegacyAdController's
 * static event dispatch for the controller given at construction.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;

public class ScheduledTask extends SafeTask {

    public final MoatBridge.MoatAdEventType event;
    public final Integer id;
    public final LegacyAdController owner;

    public ScheduledTask(LegacyAdController controller, MoatBridge.MoatAdEventType eventType, Integer index) {
        this.owner = controller;
        this.event = eventType;
        this.id = index;
    }

    @Override
    public void execute() {
        LegacyAdController.dispatchMoatEvent(owner, event, id);
    }
}
