/*
 * Click handler on the player controls: when the controller's config reports a sub-player it
 * closes the ad, otherwise it skips through the ad session. Errors are logged and never thrown.
 */
package app.ad;

import android.view.View;

public class PlayPauseClickListener implements View.OnClickListener {
    public final PlayerControlsView controller;

    public PlayPauseClickListener(PlayerControlsView controls) {
        this.controller = controls;
    }

    @Override
    public void onClick(View view) {
        try {
            if (PlayerControlsView.getConfig(this.controller).hasSubPlayer()) {
                PlayerControlsView.getConfig(this.controller).closeAd();
            } else {
                PlayerControlsView.getConfig(this.controller).adSession.skip();
            }
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
