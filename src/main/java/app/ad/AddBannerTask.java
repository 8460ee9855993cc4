/*
 * Posted by switchToSubPlayer: starts the sub player's ad, then adds that view to the controller's
 * container; failures are reported by SafeTask.
 */
package app.ad;

public class AddBannerTask extends SafeTask {
    public final FullScreenAdController owner;

    public AddBannerTask(FullScreenAdController owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        FullScreenAdController.getSubPlayer(this.owner).startAd();
        FullScreenAdController.getContainer(this.owner).addView(FullScreenAdController.getSubPlayer(this.owner));
    }
}
