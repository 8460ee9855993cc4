/*
 * SafeTask that, when executed, runs LegacyAdController.initTrackerFor with the controller and ad
 * content captured at construction.
 */
package app.ad;

import app.ad.error.AdContent;

public class DeferredUpdateTask extends SafeTask {
    public final LegacyAdController owner;
    public final AdContent request;

    public DeferredUpdateTask(LegacyAdController controller, AdContent content) {
        this.owner = controller;
        this.request = content;
    }

    @Override
    public void execute() throws Exception {
        LegacyAdController.initTrackerFor(owner, request);
    }
}
