/*
 * Maps a tapped button's action type to a call on the layout view's settings: switch to the main
 * player, toggle sound, or close the ad.
 */
package app.ad;

import android.view.View;

import app.ad.error.model.ButtonAction;

public class ButtonClickListener implements View.OnClickListener {
    public final AdLayoutView layoutView;
    public final ButtonAction action;

    public ButtonClickListener(AdLayoutView layoutView, ButtonAction action) {
        this.layoutView = layoutView;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        try {
            // Cases follow the action type's enum ordinals, so reordering its constants changes
            // which call runs; any other ordinal does nothing.
            switch (this.action.type.ordinal()) {
                case 0:
                    AdLayoutView.getSettings(this.layoutView).switchToMainPlayer();
                    break;
                case 1:
                    // Sound is set to the inverse of the layout's enabled flag.
                    AdLayoutView.getSettings(this.layoutView).adSession.setSoundEnabled(!AdLayoutView.getAdLayout(this.layoutView).enabled.booleanValue());
                    break;
                case 2:
                    AdLayoutView.getSettings(this.layoutView).closeAd();
            }
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }

    }
}
