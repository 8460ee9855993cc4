/*
 * Sends a tap on the panel's click area to the panel's controller, passing the duration read from
 * the panel's player view. Any exception is reported rather than thrown.
 */
package app.ad;

import android.view.View;

public class ClickTrackListener implements View.OnClickListener {
    public final PanelAdView panel;

    public ClickTrackListener(PanelAdView panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        try {
            PanelAdView.getAdState(panel).onClick(PanelAdView.getTheme(panel).getDuration());
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }
}
