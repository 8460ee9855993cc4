/*
 * Seek-bar listener for PlayerControlsView. User drags on a seekable bar mark the controls as
 * seeking and buffer the value, and the start of a touch cancels any running animation on the
 * controls. Releasing the touch clears the seeking flag and hands the final position to the
 * ProgressSeekListener. AdContainerView.updateProgress leaves the bar alone while the flag is set.
 */
package app.ad;

import android.view.animation.Animation;
import android.widget.SeekBar;

import app.ad.core.config.ControlsSpec;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerControlsView controls;
    public final ControlsSpec seekSpec;
    public final PlayerControlsView.PlayerListener listener;
    public int pendingProgress;

    public SeekBarListener(PlayerControlsView controls, ControlsSpec seekSpec, PlayerControlsView.PlayerListener listener) {
        this.controls = controls;
        this.seekSpec = seekSpec;
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // Only user changes on a seekable spec count; setProgress calls from updateProgress
            // arrive with fromUser false and are ignored.
            if (this.seekSpec.seekable && fromUser) {
                PlayerControlsView.setSeeking(controls, true);
                pendingProgress = progress;
            }
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        try {
            PlayerControlsView control = controls;
            Animation currentAnimation = control.getAnimation();
            if (currentAnimation != null) {
                // Clearing the listener first keeps cancel from notifying it.
                currentAnimation.setAnimationListener(null);
                currentAnimation.cancel();
            }
            control.clearAnimation();
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress;
        boolean fromUser;
        PlayerControlsView.PlayerListener callback;
        try {
            // Without a pending drag the bar's own value is sent. fromUser is read before the flag
            // is cleared, so it tells the listener whether a drag actually happened.
            if (!PlayerControlsView.isSeeking(controls)) {
                progress = seekBar.getProgress();
            } else {
                progress = pendingProgress;
            }
            fromUser = PlayerControlsView.isSeeking(controls);
            PlayerControlsView.setSeeking(controls, false);
            callback = this.listener;
        } catch (Throwable e) {
            Logger.reportException(e);
            return;
        }
        ProgressSeekListener seekListener = (ProgressSeekListener) callback;
        try {
            seekListener.onProgressChanged(seekBar, progress, fromUser);
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
