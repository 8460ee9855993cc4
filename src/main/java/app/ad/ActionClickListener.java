/*
 * Click handler for an ad's action button: it closes the container's player controller and reports
 * any thrown error instead of letting it propagate.
 */
package app.ad;

import android.view.View;

public class ActionClickListener implements View.OnClickListener {

    public final AdContainerView parent;

    public ActionClickListener(AdContainerView parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(final View view) {
        try {
            AdContainerView.getPlayerController(parent).close();
        } catch (Throwable t) {
            ErrorReporter.reportException(t);
        }
    }
}
