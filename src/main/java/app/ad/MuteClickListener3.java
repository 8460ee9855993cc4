package app.ad;

import android.view.View;

public class MuteClickListener3 implements View.OnClickListener {
    public final PlayerControlsView controller;

    public MuteClickListener3(PlayerControlsView controls) {
        this.controller = controls;
    }

    @Override
    public void onClick(View view) {
        try {
            FullScreenAdController config = PlayerControlsView.getConfig(this.controller);
            // Mutes while playback is unfinished and unmutes once it has finished. The current
            // mute state is not consulted.
            boolean isMuted = !PlayerControlsView.getConfig(this.controller).isFinished();
            config.adSession.setSoundEnabled(!isMuted);
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
