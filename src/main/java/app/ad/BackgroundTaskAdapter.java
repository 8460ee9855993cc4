/*
 * MoatBridge action that stops tracking on the host controller's Moat tracker; any throwable
 * reported back to it goes to ErrorReporter.reportException.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;

public class BackgroundTaskAdapter implements MoatBridge.MoatAction {

    public final LegacyAdController host;

    public BackgroundTaskAdapter(LegacyAdController host) {
        this.host = host;
    }

    @Override
    public void run() throws MoatException {
        LegacyAdController.getMoatTracker(host).stopTracking();
    }

    @Override
    public void onError(Throwable error) {
        ErrorReporter.reportException(error);
    }
}
