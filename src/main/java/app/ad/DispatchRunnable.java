package app.ad;

/**
 * Runs the controller's dispatch step whenever it is posted.
 */
public class DispatchRunnable implements Runnable {

    public final LegacyAdController owner;

    public DispatchRunnable(LegacyAdController adController) {
        owner = adController;
    }

    @Override
    public void run() {
        LegacyAdController.dispatchRelease(owner);
    }
}
