/*
 * Click handler for the mute button: it tells the container's player controller it was dismissed,
 * passing the ad config's dismissable flag, and reports any thrown error.
 */
package app.ad;

import android.view.View;

public class MuteClickListener implements View.OnClickListener {
    public final AdContainerView parent;

    public MuteClickListener(AdContainerView parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // A null dismissable throws on unboxing; the catch reports it.
        try {
            AdContainerView.getPlayerController(parent).onDismissed(AdContainerView.getAdConfig(parent).dismissable.booleanValue());
        } catch (Throwable t) {
            ErrorReporter.reportException(t);
        }
    }
}
