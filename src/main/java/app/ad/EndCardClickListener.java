/*
 * Toggles sound for the owner's ad: each click reads the player controller's current sound state
 * and sets the ad session to the opposite.
 */
package app.ad;

import android.view.View;

public class EndCardClickListener implements View.OnClickListener {
    public final AdContainerView owner;

    public EndCardClickListener(final AdContainerView adPlayerWrapper) {
        this.owner = adPlayerWrapper;
    }

    @Override
    public void onClick(final View v) {
        // Flips the sound setting. Failures are logged, not thrown.
        try {
            // Each click flips the setting once, so two clicks bring back the first state.
            AdContainerView.getPlayerController(owner).adSession.setSoundEnabled(!AdContainerView.getPlayerController(owner).isSoundEnabled());
        } catch (final Throwable ex) {
            Logger.reportException(ex);
        }
    }
}
