/*
 * Tap listener for custom layout items. The tapped item's type picks an action on the
 * AdContentView or on the AdViewController's LayoutController, and the int argument is passed on
 * to fullscreen and close.
 */
package app.ad;

import com.adkit.sdk.core.model.Hits.HitItem;

public class ControllerEventListener implements CustomLayoutView.OnItemTapListener {
    public final AdViewController owner;
    public final AdContentView controller;

    public ControllerEventListener(AdViewController adViewController, AdContentView contentView) {
        this.owner = adViewController;
        this.controller = contentView;
    }

    @Override
    public void onItemClick(HitItem item, int i) {
        // Dispatches on the ordinal of the tapped item's type.
        switch (item.type.ordinal()) {
            // Ordinal 0 does nothing and ordinal 1 only resets the content view; each later known
            // ordinal acts on the LayoutController.
            case 0:
                break;
            case 1:
                controller.reset();
                break;
            case 2:
                AdViewController.getRenderer(owner).onClick(false);
                return;
            case 3: {
                LayoutController renderer = AdViewController.getRenderer(owner);
                // Fullscreen opens only when no fullscreen dialog exists, so a repeated tap does
                // nothing.
                if (renderer.fullScreenDialog == null) {
                    renderer.enterFullScreen(i);
                }
                return;
            }
            case 4:
                // Saves the opposite of the current sound setting, so each tap flips it.
                AdViewController.getRenderer(owner).saveSoundSetting(!AdViewController.getRenderer(owner).soundEnabled.get());
                return;
            case 5:
                AdViewController.getRenderer(owner).replay();
                return;
            case 6:
                AdViewController.getRenderer(owner).close(i);
                return;
            case 7:
                // A link item without a URL is ignored.
                if (item.url == null) {
                    return;
                }
                AdViewController.getRenderer(owner).openUrl(item.url);
                return;
            default:
                return;
        }
    }
}
