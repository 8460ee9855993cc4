package app.ad;

/**
 * Starts the new main player and adds it to the dialog's container, after switchToMainPlayer set
 * the orientation; AddBannerTask does the same for the sub player.
 */
public class SwitchPlayerTask extends SafeTask {
    public final FullScreenAdController owner;

    public SwitchPlayerTask(FullScreenAdController owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        FullScreenAdController.getMainPlayer(this.owner).startAd();
        FullScreenAdController.getContainer(this.owner).addView(FullScreenAdController.getMainPlayer(this.owner));
    }
}
