/*
 * Click listener whose constructor ignores the panel and whose onClick does nothing.
 */
package app.ad;

import android.view.View;

public class BannerClickListener implements View.OnClickListener {

    public BannerClickListener(PanelAdView panelAdView) {
    }

    @Override
    public void onClick(View v) {
    }
}
