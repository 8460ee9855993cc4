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
            // isMuted is the current mute state; the click flips the sound setting to it.
            boolean isMuted = !PlayerControlsView.getConfig(this.controller).isSoundEnabled();
            config.adSession.setSoundEnabled(isMuted);
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
