package app.ad;

import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;

/**
 * Pushes the value to the controller's tracker. Any error handed to onError is reported, not
 * rethrown.
 */
public class TrackerValueTask implements MoatBridge.Task {

    public final AdController owner;
    public final Double value;

    public TrackerValueTask(AdController adController, Double number) {
        owner = adController;
        value = number;
    }

    @Override
    public void onError(Throwable e) {
        ErrorReporter.reportException(e);
    }

    @Override
    public void run() throws MoatException {
        AdController.getTracker(owner).update(value);
    }
}
