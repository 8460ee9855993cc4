/*
 * Releases and detaches the owning AdHolder after first reading its callback, then treats that
 * callback as AdViews and clears the video view of its main and sub players, skipping whichever is
 * null.
 */
package app.ad;

public class CleanupAction extends SafeTask {
    public final AdHolder owner;

    public CleanupAction(AdHolder owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        AdHolder.Callback callback = AdHolder.getCallback(this.owner);
        AdHolder.release(this.owner);
        AdHolder.detach(this.owner);
        AdViews views = (AdViews) callback;
        if (FullScreenAdController.getMainPlayer(views.owner) != null) {
            FullScreenAdController.getMainPlayer(views.owner).clearVideoView();
        }
        if (FullScreenAdController.getSubPlayer(views.owner) != null) {
            FullScreenAdController.getSubPlayer(views.owner).clearVideoView();
        }
    }
}
