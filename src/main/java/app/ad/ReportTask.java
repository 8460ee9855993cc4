package app.ad;

import app.ad.error.AdContent;

/**
 * Starts the controller's ad session for this response when the task runs.
 */
public class ReportTask extends SafeTask {
    public final LegacyAdController host;
    public final AdContent response;

    public ReportTask(LegacyAdController host, AdContent response) {
        this.host = host;
        this.response = response;
    }

    @Override
    public void execute() throws Exception {
        LegacyAdController.initTrackerFor(host, response);
    }
}
