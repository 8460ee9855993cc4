package app.ad;

/**
 * Moves the player back from the closed full-screen dialog into the inline layout view and lets it
 * play on there.
 */
public class ExitFullScreenTask extends SafeTask {
    public final LayoutController controller;
    public final AdContentView player;

    public ExitFullScreenTask(LayoutController controller, AdContentView player) {
        this.controller = controller;
        this.player = player;
    }

    @Override
    public void execute() {
        if (controller.adContainer != null) {
            controller.viewabilityTracker.setAd(controller.adContainer);
        }
        player.refresh();
    }
}
