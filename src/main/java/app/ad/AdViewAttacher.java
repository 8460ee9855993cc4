/*
 * Moves one shared AdContentView into whichever layout view is current, under a lock so that
 * concurrent setAd calls cannot attach it twice; after attaching, it also tracks the host and,
 * when the host has a layout spec, sets the crop and lays out the items.
 */
package app.ad;

import app.ad.spec.layout.LayoutSpec;

/**
 * AdContentViewを表示先のLayoutableに付け替えるクラス。
 * 同じ表示先が渡された場合は何もしない。
 */
public class AdViewAttacher {
    public final AdContentView view;
    public final Object lock = new Object();
    public Layoutable currentAd;

    public AdViewAttacher(AdContentView view) {
        this.view = view;
    }

    public void setAd(Layoutable ad) {
        synchronized (this.lock) {
            if (this.currentAd == ad) {
                return;
            }

            this.currentAd = ad;
            // A view can have only one parent, so it is detached from the previous host before
            // addView.
            ViewUtils.removeFromParent(this.view);

            AdContentView view = this.view;
            // Every Layoutable passed here must be an CustomLayoutView, or the cast throws.
            CustomLayoutView adView = (CustomLayoutView) ad;
            adView.addView(view);
            view.trackView(adView);

            LayoutSpec spec = adView.layout;
            if (spec != null) {
                view.setCrop(adView.findMovieConfig(spec));
                adView.layoutItems(view.getState(), adView.getWidth(), adView.getHeight());
            }
        }
    }
}
