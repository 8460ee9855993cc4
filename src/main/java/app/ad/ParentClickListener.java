/*
 * Click handler for the container itself: it forwards each tap to the container's
 * onPlayStateChanged and reports any error thrown there.
 */
package app.ad;

import android.view.View;

public class ParentClickListener implements View.OnClickListener {
    public final AdContainerView parent;

    public ParentClickListener(AdContainerView parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        try {
            this.parent.onPlayStateChanged();
        } catch (Throwable t) {
            ErrorReporter.reportException(t);
        }
    }
}
