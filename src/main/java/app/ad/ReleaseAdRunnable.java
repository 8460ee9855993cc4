package app.ad;

/**
 * Releases the controller's ad (player and container) whenever it is posted.
 */
public class ReleaseAdRunnable implements Runnable {

    public final LegacyAdController owner;

    public ReleaseAdRunnable(LegacyAdController adController) {
        owner = adController;
    }

    @Override
    public void run() {
        LegacyAdController.dispatchRelease(owner);
    }
}
