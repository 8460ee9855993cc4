/*
 * When run, sets the controller's tracker player volume to the stored value. Any throwable handed
 * to onError is sent on to ErrorReporter.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;

public class TrackerValueTask implements MoatBridge.MoatAction {

    public final LayoutController owner;
    public final Double value;

    public TrackerValueTask(LayoutController adController, Double number) {
        owner = adController;
        value = number;
    }

    @Override
    public void onError(Throwable e) {
        ErrorReporter.reportException(e);
    }

    @Override
    public void run() throws MoatException {
        LayoutController.getTracker(owner).setPlayerVolume(value);
    }
}
