/*
 * Touch callback that accepts every object and, on an action, detaches the main player's video
 * view and then empties the controller's container, skipping either step when that part is null.
 */
package app.ad;

import android.view.View;

public class CloseDialogCallback implements AdHolder.TouchCallback {

    public final FullScreenAdController owner;

    public CloseDialogCallback(FullScreenAdController controller) {
        this.owner = controller;
    }

    @Override
    public boolean accept(Object obj) {
        return true;
    }

    @Override
    public void onViewAction(View v, Object obj) {
        if (FullScreenAdController.getMainPlayer(this.owner) != null) {
            FullScreenAdController.getMainPlayer(this.owner).clearVideoView();
        }
        if (FullScreenAdController.getContainer(this.owner) != null) {
            FullScreenAdController.getContainer(this.owner).removeAllViews();
        }
    }
}
