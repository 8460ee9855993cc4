package app.ad;

import android.view.View;

public class SoundClickListener implements View.OnClickListener {
    public final PlayerControlsView controller;

    public SoundClickListener(PlayerControlsView controls) {
        this.controller = controls;
    }

    @Override
    public void onClick(View view) {
        try {
            FullScreenAdController config = PlayerControlsView.getConfig(this.controller);
            // isFinished reports the sound state, so isMuted is the current mute state; the click
            // flips it.
            boolean isMuted = !PlayerControlsView.getConfig(this.controller).isFinished();
            config.adSession.setSoundEnabled(isMuted);
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
