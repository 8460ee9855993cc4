package app.ad;

import android.view.View;

public class ReloadClickListener implements View.OnClickListener {
    public final AdLayoutView layoutView;

    public ReloadClickListener(AdLayoutView layoutView) {
        this.layoutView = layoutView;
    }

    @Override
    public void onClick(View view) {
        // closeAd reloads (main player rebuilt, then replayed); errors are reported, not thrown.
        try {
            AdLayoutView.getSettings(this.layoutView).closeAd();
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }

    }
}
