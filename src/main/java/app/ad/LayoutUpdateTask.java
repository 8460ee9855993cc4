/*
 * Polls the full-screen controller while its dialog is showing. Each run reads the host's progress
 * and the device's screen width and height, tells both players about a layout change only when
 * that pair differs from the stored one, and pushes the progress to each player that exists.
 */
package app.ad;

public class LayoutUpdateTask extends SafeTask {
    public final FullScreenAdController owner;

    public LayoutUpdateTask(FullScreenAdController controller) {
        this.owner = controller;
    }

    @Override
    public void execute() {
        // Once the dialog stops showing nothing is reposted, which ends the polling loop.
        if (FullScreenAdController.getDialog(this.owner).isShowing()) {
            int currentTime = this.owner.adHost.getProgress();
            int orientation = ((AndroidDeviceInfo) this.owner.deviceInfo).getScreenWidth();
            int uiVisibility = ((AndroidDeviceInfo) this.owner.deviceInfo).getScreenHeight();
            // A change in either value triggers onLayoutChanged; the stored pair is updated first
            // so the next run sees no change until the screen changes again.
            if (!(orientation == this.owner.pendingOrientation && uiVisibility == this.owner.pendingUiVisibility)) {
                this.owner.pendingOrientation = orientation;
                this.owner.pendingUiVisibility = uiVisibility;
                if (this.owner.mainPlayer != null) {
                    this.owner.mainPlayer.onLayoutChanged(orientation, uiVisibility);
                }
                if (this.owner.subPlayer != null) {
                    this.owner.subPlayer.onLayoutChanged(orientation, uiVisibility);
                }
            }
            if (this.owner.mainPlayer != null) {
                this.owner.mainPlayer.updateProgress(currentTime);
            }
            if (this.owner.subPlayer != null) {
                this.owner.subPlayer.updateProgress(currentTime);
            }
            // Runs again every 200 ms while the dialog is showing.
            FullScreenAdController.getHandler(this.owner).postDelayed(this, 200);
        }
    }
}
