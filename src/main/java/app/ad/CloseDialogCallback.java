package app.ad;

import android.view.View;

public class CloseDialogCallback implements ActionView.Callback {

    public final FullScreenAdController owner;

    public CloseDialogCallback(FullScreenAdController controller) {
        this.owner = controller;
    }

    @Override
    public boolean accept(Object obj) {
        return true;
    }

    /**
     * Releases the main content, then the container, skipping either when null. Since accept
     * always returns true, every action releases.
     */
    @Override
    public void onViewAction(View v, Object obj) {
        if (FullScreenAdController.getMainContent(this.owner) != null) {
            FullScreenAdController.getMainContent(this.owner).release();
        }
        if (FullScreenAdController.getContainer(this.owner) != null) {
            FullScreenAdController.getContainer(this.owner).release();
        }
    }
}
