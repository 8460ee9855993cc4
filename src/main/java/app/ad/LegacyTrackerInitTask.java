/*
 * SafeTask that has the legacy controller set up tracking for one ad response by calling
 * initTrackerFor when executed.
 */
package app.ad;

import app.ad.error.AdContent;

public class LegacyTrackerInitTask extends SafeTask {
    public final LegacyAdController host;
    public final AdContent response;

    public LegacyTrackerInitTask(LegacyAdController host, AdContent response) {
        this.host = host;
        this.response = response;
    }

    @Override
    public void execute() throws Exception {
        LegacyAdController.initTrackerFor(host, response);
    }
}
