package app.ad;

import android.view.View;

/**
 * Turns the ad's sound on or off. Errors are logged, never thrown.
 */
public class SoundClickListener implements View.OnClickListener {
    public final PlayerControlsView controller;

    public SoundClickListener(PlayerControlsView controls) {
        this.controller = controls;
    }

    @Override
    public void onClick(View view) {
        try {
            FullScreenAdController config = PlayerControlsView.getConfig(this.controller);
            // The full-screen controller reports the sound state as isFinished.
            config.adSession.setSoundEnabled(!config.isFinished());
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
