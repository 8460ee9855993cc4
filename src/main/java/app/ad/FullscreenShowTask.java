/*
 * Shows the full-screen ad dialog: it stops the ad host, saves the device's current screen width
 * and height into the controller, shows the dialog, and then stretches its window to fill the
 * screen.
 */
package app.ad;

import android.view.WindowManager;

public class FullscreenShowTask extends SafeTask {

    public FullscreenShowTask(FullScreenAdController controller) {
        this.owner = controller;
    }

    @Override
    public void execute() {
        FullScreenAdController.getAdHost(this.owner).stop();
        FullScreenAdController.setSavedOrientation(this.owner, ((AndroidDeviceInfo) FullScreenAdController.getInternalView(this.owner)).getScreenWidth());
        FullScreenAdController.setSavedUiVisibility(this.owner, ((AndroidDeviceInfo) FullScreenAdController.getInternalView(this.owner)).getScreenHeight());
        // The window is shown not focusable, then made focusable again.
        FullScreenAdController.getDialog(this.owner).getWindow().addFlags(8);
        FullScreenAdController.getDialog(this.owner).show();
        FullScreenAdController.getDialog(this.owner).getWindow().clearFlags(8);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(FullScreenAdController.getDialog(this.owner).getWindow().getAttributes());
        // -1 is MATCH_PARENT for both sides; the current attributes are copied first so the
        // window's other settings survive setAttributes.
        layoutParams.width = -1;
        layoutParams.height = -1;
        FullScreenAdController.getDialog(this.owner).getWindow().setAttributes(layoutParams);
    }

    public final FullScreenAdController owner;
}
