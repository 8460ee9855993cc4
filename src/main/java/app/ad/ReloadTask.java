/*
 * SafeTask that, when executed, runs LayoutController.initTrackerFor with the controller and ad
 * content captured at construction.
 */
package app.ad;

import app.ad.error.AdContent;

public class ReloadTask extends SafeTask {
    public final LayoutController owner;
    public final AdContent request;

    public ReloadTask(LayoutController controller, AdContent content) {
        this.owner = controller;
        this.request = content;
    }

    @Override
    public void execute() throws Exception {
        LayoutController.initTrackerFor(owner, request);
    }
}
