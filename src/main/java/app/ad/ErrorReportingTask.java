/*
 * When run through the tracking bridge, this action stops the host's tracker. Any error passed to
 * onError goes to ErrorReporter.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;

public class ErrorReportingTask implements MoatBridge.MoatAction {
   public final LayoutController host;

   public ErrorReportingTask(LayoutController host) {
      this.host = host;
   }

   @Override
   public void run() throws MoatException {
      LayoutController.getTracker(this.host).stopTracking();
   }

   @Override
   public void onError(Throwable e) {
      ErrorReporter.reportException(e);
   }
}
